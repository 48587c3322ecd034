package jp.co.evrovel.openstaging.scheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.co.evrovel.openstaging.common.Messages;
import jp.co.evrovel.openstaging.jobmanager.JobExecuter;

/**
 * 逐次ジョブを管理します。
 */
public class SequencialJob implements Job {
	
	/** ジョブID */
	private String jobId;

	/** ジョブ名 */
	private String jobName;

	/** ジョブタイプ */
	private String jobType;

	/** ジョブステータス */
	private JobStatusEnum jobStatus = JobStatusEnum.NOT_STARTED;

	/** ステータス値 */
	private int statusValue = 0;
	
	/**
	 * ジョブを実行します。
	 */
	public void run() throws Exception {
		
		// The job runs in a separate JVM with JobExecuter as the main class and the job type and
		// id as arguments; the command and classpath come from Messages.
		String javaCommand = Messages.getString("JobExecuter.javaCommand");
		String classPath = Messages.getString("JobExecuter.classPath");
		
		String className = JobExecuter.class.getName();
		
		ProcessBuilder builder = new ProcessBuilder(javaCommand, "-classpath", classPath, className, getJobType(), getJobId());
		builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		// Set before start(), so if start() throws the status stays RUNNING and getStatusValue()
		// keeps throwing.
		jobStatus = JobStatusEnum.RUNNING;
		Process process = builder.start();
		BufferedReader std = getStandardReader(process);
		BufferedReader err = getErrorReader(process);
		// Standard output is discarded; error output is copied to this process's error stream
		// while the child runs, so a full pipe never blocks it.
		String line = std.readLine();
		while (line != null) {
			line = std.readLine();
		}
		
		line = err.readLine();
		while (line != null) {
			System.err.println(line);
			line = err.readLine();
		}
		std.close();
		err.close();
		// Blocks until the child exits; its exit code becomes the status value.
		statusValue = process.waitFor();
		
		jobStatus = JobStatusEnum.EXIT;
	}
	
	/**
	 * プロセスの出力ストリームからジョブ実行コマンドの標準出力を読み込むリーダを作成します。
	 * @param process ジョブ実行結果処理
	 * @return 標準出力リーダ
	 */
	private static BufferedReader getStandardReader(final Process process) {
		return new BufferedReader(new InputStreamReader(process.getInputStream()));
	}
	
	/**
	 * プロセスの出力ストリームからジョブ実行コマンドのエラー出力を読み込むリーダを作成します。
	 * @param process ジョブ実行結果処理
	 * @return エラー出力リーダ
	 */
	private static BufferedReader getErrorReader(final Process process) {
		return new BufferedReader(new InputStreamReader(process.getErrorStream()));
	}

	/**
	 * ジョブIDを取得します。
	 * @return ジョブID
	 */
	public String getJobId() {
		return jobId;
	}

	/**
	 * ジョブIDを設定します。
	 * @param jobId ジョブID
	 */
	public void setJobId(final String jobId) {
		this.jobId = jobId;
	}

	/**
	 * ジョブステータスを取得します。
	 * @return ジョブステータス
	 */
	public JobStatusEnum getJobStatus() {
		return jobStatus;
	}

	/**
	 * ステータス値を取得します。
	 * @return ステータス値
	 * @throws UnfinishedProcessException ジョブが未終了の場合にスローされます。
	 */
	public int getStatusValue() throws UnfinishedProcessException {
		// Any status other than EXIT, including NOT_STARTED, means no exit code has been stored
		// yet.
		if (getJobStatus() != JobStatusEnum.EXIT) {
			throw new UnfinishedProcessException();
		}
		return statusValue;
	}

	/**
	 * ジョブタイプを取得します。
	 * @return ジョブタイプ
	 */
	public String getJobType() {
		return jobType;
	}

	/**
	 * ジョブタイプを設定します。
	 * @param jobType ジョブタイプ
	 */
	public void setJobType(final String jobType) {
		this.jobType = jobType;
	}

	/**
	 * ジョブ名を取得します。
	 * @return ジョブ名
	 */
	public String getJobName() {
		return jobName;
	}

	/**
	 * ジョブ名を設定します。
	 * @param jobName ジョブ名
	 */
	public void setJobName(final String jobName) {
		this.jobName = jobName;
	}
	
	/**
	 * メインメソッドです。
	 * @param args コマンドライン引数
	 */
	public static void main(final String[] args) {
		// Unlike run(), this starts JobExecuter with no job type or id and neither waits for nor
		// records the exit code.
		ProcessBuilder builder = new ProcessBuilder(Messages.getString("JobExecuter.javaCommand"), 
				"-classpath", 
				Messages.getString("JobExecuter.classPath"), 
				JobExecuter.class.getName());
		builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		
		try {
			Process process = builder.start();
			BufferedReader std = getStandardReader(process);
			BufferedReader err = getErrorReader(process);
			String line = std.readLine();
			while (line != null) {
				line = std.readLine();
			}
			
			line = err.readLine();
			while (line != null) {
				System.err.println(line);
				line = err.readLine();
			}
			std.close();
			err.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
