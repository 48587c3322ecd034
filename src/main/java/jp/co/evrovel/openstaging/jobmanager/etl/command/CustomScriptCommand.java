/*
 * Runs a user script either as a shell command or as SQL on one of the job's connections. execute
 * finds the script file through the execute group, prefers a customized copy if one exists, and
 * then calls run. ETLJob also calls run directly when a failed load has an error-handling script.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.command;

import java.sql.Connection;
import java.sql.Statement;

import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.DBUtilManager;
import jp.co.evrovel.openstaging.common.FileUtil;
import jp.co.evrovel.openstaging.jobmanager.etl.model.CustomScriptWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;

import org.apache.log4j.Logger;

/**
 * カスタムスクリプトコマンド。スクリプトファイル（カスタマイズしたファイルがあればそちら）を実行する。
 */
public class CustomScriptCommand extends Command {

	public void execute(ETLJob job, Logger jobLogger) throws Exception {
		// The ID of the first execute work object selects the job's script work object, which
		// supplies the script type and the connection number.
		CustomScriptWorkObject wo = (CustomScriptWorkObject)job.getWorkObject(
			getExecuteWorkObjects().getWorkObjectList().get(0).getWorkObjectId());
		run(job, wo, FileUtil.readCustomFile(getExecuteWorkObjects().getCustomScriptFile(),
			Constants.CUSTOMIZED_FILE_SUFFIX), jobLogger);
	}

	/**
	 * スクリプトを実行する。scriptTypeがShellの場合はシェル（sh -c）で実行し、終了コードが0以外なら失敗とする。
	 * それ以外（SQL）はワークオブジェクトのconnectNoの接続で、行末の「;」で区切った文を順に実行する。
	 * @throws Exception 実行に失敗した場合
	 */
	public static void run(ETLJob job, CustomScriptWorkObject wo, String script, Logger jobLogger)
			throws Exception {
		jobLogger.info("カスタムスクリプト実行 workObjectId:" + wo.getWorkObjectId() + " " + wo.getScriptType()
			+ ":\n" + script);
		if (CustomScriptWorkObject.scriptTypeValue_Shell.equals(wo.getScriptType())) {
			Process process = new ProcessBuilder("sh", "-c", script).redirectErrorStream(true).start();
			// Output is read to the end before waitFor, so a script that writes a lot cannot stall
			// on a full pipe. Because stderr is merged in, both streams end up in the job log.
			jobLogger.info(new String(process.getInputStream().readAllBytes()));
			int exit = process.waitFor();
			if (exit != 0) {
				throw new Exception("カスタムスクリプトが終了コード " + exit + " で終了しました");
			}
			return;
		}
		Connection conn = DBUtilManager.getConnection(job.getConnectObjectByNo(wo.getConnectNo()));
		try {
			Statement stmt = conn.createStatement();
			// A statement ends at a semicolon followed by optional spaces or tabs and then a line
			// end or the end of the script. Example: "A;\nB;  \r\nC" gives A, B and C, while "A;
			// B" on one line stays a single statement.
			for (String sql : script.split(";[ \t]*(\r?\n|$)")) {
				// Blank pieces, such as whitespace after the last separator, are skipped.
				if (sql.trim().length() > 0) {
					stmt.execute(sql);
				}
			}
			stmt.close();
		} finally {
			// The connection is closed whether or not a statement fails.
			conn.close();
		}
	}
}
