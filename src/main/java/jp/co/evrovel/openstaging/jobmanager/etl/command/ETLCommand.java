/*
 * Runs the ETL step of a job on a single connection. It builds the supporting tables, columns,
 * views, indexes and sequence from generated scripts, registers the generated procedure, calls it
 * with the job's processing date, and then removes the delta-update columns. Every script is read
 * through the customized-copy lookup, and SQL text is echoed to the job log only at log level 3 or
 * higher. Both a nonzero return value from the procedure and any SQLException reach the caller as
 * ETLSQLExecuteException.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.DBUtilManager;
import jp.co.evrovel.openstaging.common.FileUtil;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.exception.ETLSQLExecuteException;
import jp.co.evrovel.openstaging.jobmanager.etl.dao.UtilDAO;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;
import jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObjects;
import jp.co.evrovel.openstaging.sqlmanager.dao.CommandCreatorDAO;
import jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO;
import jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorTemplates;

import org.apache.log4j.Logger;

/**
 * ETLコマンド。抽出→変換→参照→ロードを一つの接続上のプロシージャで実行する。
 */
public class ETLCommand extends Command {

	/**
	 * エラーログ・参照ログのテーブル、差分更新の列、NBTテーブル・ビュー、一時テーブルの索引、
	 * チェックレコードのシーケンスを作成し、プロシージャを登録して呼び出す（差分更新の列は呼出し後に削除する）。
	 * @throws ETLSQLExecuteException SQLの実行に失敗した場合、またはプロシージャがエラーを返した場合
	 */
	public void execute(ETLJob job, Logger jobLogger) throws Exception {
		WorkObjects execute = getExecuteWorkObjects();
		ConnectObject co = job.getConnectObject(execute.getConnectObjectId());
		SQLCreatorDAO dao = DBUtilManager.getSQLCreatorDAO(co.getDb());
		SQLCreatorTemplates templates = DBUtilManager.getSQLCreatorTemplates(co.getDb());
		// A null logger turns off SQL echoing in the private execute helper; progress messages
		// still go to jobLogger.
		Logger sqlLogger = job.isLogLevel3Enabled() ? jobLogger : null;
		Connection conn = DBUtilManager.getConnection(co);
		try {
			Statement stmt = conn.createStatement();
			for (WorkObject wo : execute.getWorkObjectList()) {
				// Only work objects that have a lookup-log script get a table. recreateTable
				// receives the table name together with the script text.
				if (wo.getCreateLookupLogScriptFile() != null) {
					UtilDAO.recreateTable(wo.getLookupLogTableName(), readScript(wo.getCreateLookupLogScriptFile()),
						conn, co, sqlLogger);
				}
			}
			UtilDAO.recreateTable(execute.getLoadErrorRecordTableName(),
				readScript(execute.getLoadErrorRecordTableFile()), conn, co, sqlLogger);
			// 差分更新の列、NBTテーブル・ビュー、一時テーブルの索引、チェックレコード用シーケンス（WorkObjectsの順）
			for (String file : new String[] {execute.getAddColumnScriptFile(), execute.getCreateNbtTableScriptFile(),
					execute.getCreateNbtViewScriptFile(), execute.getCreateIndexFile(), execute.getCheckRecordSequenceFile()}) {
				runScript(stmt, file, sqlLogger);
			}
			// The procedure log table has a fixed name and is created only when it is missing,
			// unlike the per-job tables above, which are rebuilt on every run.
			if (!DBUtilManager.isTableExist(Constants.ETL_PROCEDURE_LOG_TABLE_NAME, conn, co)) {
				execute(stmt, dao.generateCreateETLProcedureLogTableSQL(templates), sqlLogger);
			}
			jobLogger.info("プロシージャ登録 " + execute.getExecuteScriptName() + " : " + execute.getExecuteScriptFile());
			// The procedure is registered before the call text is built. The dialect DAO produces
			// that text with one placeholder, which is bound to the processing date next.
			CommandCreatorDAO.registProcedure(co, execute.getExecuteScriptName(), execute.getExecuteScriptFile());
			String call = dao.generateCallProcedureSQL(execute.getExecuteScriptName(), new String[] {"?"}, templates);
			jobLogger.info("プロシージャ実行 SQL: " + call + " 処理日付: " + job.getProcessDate());
			// 戻り値を返すプロシージャ（関数）は0以外をエラーとする
			PreparedStatement ps = conn.prepareStatement(call);
			ps.setString(1, job.getProcessDate());
			// execute returns true only when the first result is a result set; the first column of
			// its first row is then taken as the procedure's return value. A procedure that yields
			// no result set, or no rows, counts as 0, meaning success.
			ResultSet rs = ps.execute() ? ps.getResultSet() : null;
			int result = rs != null && rs.next() ? rs.getInt(1) : 0;
			ps.close();
			// The drop-column script runs before the return value is checked, so the columns are
			// removed even when the procedure reports an error. An earlier SQLException skips this
			// step.
			runScript(stmt, execute.getDropColumnScriptFile(), sqlLogger);
			stmt.close();
			if (result != 0) {
				throw new ETLSQLExecuteException("プロシージャ " + execute.getExecuteScriptName()
					+ " がエラーを返しました（" + result + "）。エラーレコードはテーブル "
					+ execute.getLoadErrorRecordTableName() + " にあります", null);
			}
		} catch (SQLException e) {
			throw new ETLSQLExecuteException("ETLコマンドのSQL実行で例外が発生しました", e);
		} finally {
			// Closing in finally covers the normal path and every exception thrown above.
			conn.close();
		}
	}

	/** スクリプトファイル（カスタマイズしたファイルがあればそちら）を読み込む */
	private static String readScript(String path) throws Exception {
		return FileUtil.readCustomFile(path, Constants.CUSTOMIZED_FILE_SUFFIX);
	}

	/** スクリプトファイル（指定された場合のみ、1行1文）を実行する */
	private static void runScript(Statement stmt, String path, Logger sqlLogger) throws Exception {
		// A null path means no script was generated, and nothing runs. Each non-blank line is
		// executed as one statement, so a statement must not span lines.
		for (String sql : path == null ? new String[0] : readScript(path).split("\n")) {
			if (sql.trim().length() > 0) {
				execute(stmt, sql, sqlLogger);
			}
		}
	}

	private static void execute(Statement stmt, String sql, Logger sqlLogger) throws SQLException {
		if (sqlLogger != null) {
			sqlLogger.info("SQL: " + sql);
		}
		stmt.execute(sql);
	}
}
