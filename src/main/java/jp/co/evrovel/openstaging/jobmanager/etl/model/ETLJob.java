package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
		if (level != null && level.length() > 0) {
			logLevel = Integer.parseInt(level);
		}
	}

	/**
	 * SQL文をジョブログに出力するかどうかを返します。
	 */
	public boolean isLogLevel3Enabled() {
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
			ret[i] = getWorkObject(previous.get(i).workObjectId);
		}
		return ret;
	}
}
