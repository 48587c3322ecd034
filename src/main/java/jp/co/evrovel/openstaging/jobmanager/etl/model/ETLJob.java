/*
 * Holds one ETL job as read from its job XML and runs it. Parsing fills the settings, the job's
 * connection list and its work objects through the setters and add methods. execute then opens the
 * job log, resolves every listed connection, gets the command list from CommandHandler and runs
 * the commands in order. Connections are looked up once per ID and cached in connects, so every
 * later lookup of an ID during the run returns the same ConnectObject. The return code is
 * successCode unless setup or a command fails, in which case it is errorCode.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.evrovel.openstaging.common.CommonUtils;
import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.connectmanager.ConnectObjectManager;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.exception.JobXMLParseException;
import jp.co.evrovel.openstaging.jobmanager.LoggingManager;
import jp.co.evrovel.openstaging.jobmanager.etl.command.Command;
import jp.co.evrovel.openstaging.jobmanager.etl.command.CommandHandler;
import jp.co.evrovel.openstaging.jobmanager.etl.command.CustomScriptCommand;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * ETLジョブ（ジョブXMLの&lt;Job&gt;）。
 */
public class ETLJob {

	/** SQL文をジョブログに出力するログレベル */
	private static final int LOG_LEVEL_SQL = 3;

	/** ジョブID（&lt;Job jobId&gt;） */
	private String jobId;
	/** 処理日付（yyyyMMdd、Today、Yesterday） */
	private String processDate;
	/** 正常終了時の戻り値 */
	private int successCode;
	/** 異常終了時の戻り値 */
	private int errorCode;
	/** チェックレコード件数 */
	private int checkRecordCount;
	/** ジョブログファイルのパス */
	private String logFile;
	/** ジョブログのログレベル（&lt;LogFile logLevel&gt;） */
	private int logLevel;
	/** テスト実行回数（-1:指定なし） */
	private int testExecCount = -1;
	/** テスト実行するコマンドID（null:全コマンド） */
	private int[] testCommands;
	/** ジョブで使用する接続 */
	private List<JobConnectObject> connectObjects = new ArrayList<JobConnectObject>();
	/** ワークオブジェクト */
	private List<WorkObject> workObjects = new ArrayList<WorkObject>();
	/** 読み込んだ接続（接続ID→接続） */
	private Map<String, ConnectObject> connects = new HashMap<String, ConnectObject>();

	/**
	 * Only jobId comes from the Job element's attributes; everything else is set later. logLevel
	 * stays 0, which means no SQL logging, unless a LogFile element supplies a level.
	 */
	public ETLJob(Attributes attrs) {
		jobId = attrs.getValue("jobId");
	}

	public String getJobId() {
		return jobId;
	}

	public String getProcessDate() {
		return processDate;
	}

	public void setProcessDate(String processDate) {
		this.processDate = processDate;
	}

	public int getSuccessCode() {
		return successCode;
	}

	public void setSuccessCode(int successCode) {
		this.successCode = successCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getCheckRecordCount() {
		return checkRecordCount;
	}

	public void setCheckRecordCount(int checkRecordCount) {
		this.checkRecordCount = checkRecordCount;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	/**
	 * &lt;LogFile&gt;の属性を受け取ります。
	 */
	public void addLogFile(Map<String, String> attrs) {
		String level = attrs.get("logLevel");
		// A missing or empty logLevel keeps the previous value, and non-numeric text throws
		// NumberFormatException.
		if (level != null && level.length() > 0) {
			logLevel = Integer.parseInt(level);
		}
	}

	/**
	 * SQL文をジョブログに出力するかどうかを返します。
	 */
	public boolean isLogLevel3Enabled() {
		// Example: level 3 or 4 echoes SQL; level 2 does not.
		return logLevel >= LOG_LEVEL_SQL;
	}

	public int getTestExecCount() {
		return testExecCount;
	}

	public void setTestExecCount(int testExecCount) {
		this.testExecCount = testExecCount;
	}

	public int[] getTestCommands() {
		return testCommands;
	}

	public void setTestCommands(int[] testCommands) {
		this.testCommands = testCommands;
	}

	public void addConnectObject(JobConnectObject connectObject) {
		connectObjects.add(connectObject);
	}

	public List<JobConnectObject> getConnectObjects() {
		return connectObjects;
	}

	public void addWorkObject(WorkObject workObject) {
		workObjects.add(workObject);
	}

	public List<WorkObject> getWorkObjects() {
		return workObjects;
	}

	/**
	 * ワークオブジェクトIDのワークオブジェクトを返します。見つからない場合はnullです。
	 */
	public WorkObject getWorkObject(String workObjectId) {
		for (WorkObject wo : workObjects) {
			// Searches in insertion order, so with duplicate IDs the first work object wins.
			if (wo.workObjectId.equals(workObjectId)) {
				return wo;
			}
		}
		return null;
	}

	/**
	 * ワークオブジェクトの先行ワークオブジェクト（XMLではIDのみ）をジョブのワークオブジェクトにして返します。
	 */
	public WorkObject[] getPreviousWorkObjects(WorkObject workObject) {
		List<WorkObject> previous = workObject.getPreviousObjects();
		WorkObject[] ret = new WorkObject[previous.size()];
		for (int i = 0; i < ret.length; i++) {
			// An ID with no matching work object leaves null at that position.
			ret[i] = getWorkObject(previous.get(i).workObjectId);
		}
		return ret;
	}

	/**
	 * 接続IDの接続を返します（初回にデータソースファイルから読み込み、以後は同じものを返します）。
	 */
	public ConnectObject getConnectObject(String connectObjectId) throws Exception {
		ConnectObject co = connects.get(connectObjectId);
		// Once cached, the same object is returned for the rest of this job's life, so later
		// changes to the data source file are not seen by this job.
		if (co == null) {
			co = ConnectObjectManager.getConnectObject(connectObjectId);
			connects.put(connectObjectId, co);
		}
		return co;
	}

	/**
	 * ジョブの接続番号（ワークオブジェクトのconnectNo）の接続を返します。
	 */
	public ConnectObject getConnectObjectByNo(int connectNo) throws Exception {
		for (JobConnectObject jco : connectObjects) {
			// The first connection entry with that number is used; any other number is reported as
			// a job XML error.
			if (jco.connectNo == connectNo) {
				return getConnectObject(jco.connectObjectId);
			}
		}
		throw new JobXMLParseException("connectNo[" + connectNo + "]の接続がジョブに定義されていません");
	}

	/**
	 * ジョブを実行します。コマンドを順に（testCommandsが指定された場合はそのコマンドIDのものだけ）実行し、
	 * すべて成功した場合はsuccessCode、失敗した場合はerrorCodeを返します。
	 * コマンドIDはコマンド実行リストの0からの連番です。失敗したコマンドのロードにエラー時の
	 * カスタムスクリプトがあればそれを実行し、stopJobFLG="false" の場合は後続のコマンドを続けて実行します。
	 */
	public Integer execute() throws Exception {
		// 相対パスのログファイルはルートフォルダからのパスとする
		Logger jobLogger = LoggingManager.getInitializeJobLogger(new File(logFile).isAbsolute() ? logFile
			: StringUtil.getDirPath(Constants.ROOT_PATH) + logFile);
		// Starts as success. Any failure below switches it to errorCode, and nothing switches it
		// back.
		int returnCode = successCode;
		try {
			jobLogger.info(Constants.LOG_SEPATRATE_LINE + "ジョブ開始 jobId:" + jobId + " 処理日付:" + processDate);
			for (JobConnectObject jco : connectObjects) {
				// Resolving every listed connection up front fills the cache, so a lookup failure
				// stops the job through the outer catch before any command runs.
				getConnectObject(jco.connectObjectId);
			}
			Iterable<Command> commands = CommandHandler.getCommands(this);
			int commandId = -1;
			for (Command command : commands) {
				// The ID advances for every command, selected or not, so IDs are positions in the
				// full list. Example: testCommands {0, 2} runs the first and third commands.
				commandId++;
				boolean selected = testCommands == null;
				for (int id : selected ? new int[0] : testCommands) {
					selected |= id == commandId;
				}
				if (!selected) {
					continue;
				}
				String name = command.getClass().getSimpleName() + "(コマンドID:" + commandId + ")";
				jobLogger.info(name + " 開始");
				long start = System.currentTimeMillis();
				try {
					command.execute(this, jobLogger);
					jobLogger.info(name + " 終了 処理時間:" + CommonUtils.formatTime(System.currentTimeMillis() - start));
				} catch (Exception e) {
					jobLogger.error(name + " 失敗 処理時間:" + CommonUtils.formatTime(System.currentTimeMillis() - start), e);
					returnCode = errorCode;
					// The failed command's load work object decides what happens next: whether an
					// error script runs and whether the job continues. When there is no such load,
					// the job stops.
					WorkObject load = getWorkObject(Commands.getLoadWorkObject(command));
					if (load instanceof LoadWorkObject && ((LoadWorkObject)load).errorCustomScriptWorkObjectID != null) {
						CustomScriptWorkObject script = (CustomScriptWorkObject)getWorkObject(
							((LoadWorkObject)load).errorCustomScriptWorkObjectID);
						// If the error script itself fails, its exception leaves the loop and
						// reaches the outer catch, which ends the job.
						CustomScriptCommand.run(this, script, script.getExecuteScript(), jobLogger);
					}
					// Later commands run only when the load has stopJobFLG false, and returnCode
					// stays errorCode even if they succeed.
					if (!(load instanceof LoadWorkObject) || ((LoadWorkObject)load).getStopJobFLG()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			jobLogger.error("ジョブ実行で例外が発生しました", e);
			returnCode = errorCode;
		} finally {
			jobLogger.info("ジョブ終了 jobId:" + jobId + " 戻り値:" + returnCode);
			// The end line is written and the logger finalized on every path, including after the
			// outer catch.
			LoggingManager.finalizeJobLogger(jobLogger);
		}
		return returnCode;
	}
}
