package jp.co.evrovel.openstaging.scheduler;

/**
 * スケジュールのジョブノードで実行されるジョブを表します。
 */
public interface Job {

	/**
	 * ジョブを実行します。終了するまで戻りません。
	 * @throws Exception ジョブを起動できない場合
	 */
	void run() throws Exception;

	/**
	 * ジョブタイプ（ETL または ExpImp）を取得します。
	 * @return ジョブタイプ
	 */
	String getJobType();

	/**
	 * ジョブIDを取得します。
	 * @return ジョブID
	 */
	String getJobId();

	/**
	 * ジョブ名を取得します。
	 * @return ジョブ名
	 */
	String getJobName();

	/**
	 * ジョブステータスを取得します。
	 * @return ジョブステータス
	 */
	JobStatusEnum getJobStatus();

	/**
	 * ジョブの終了コードを取得します。
	 * @return 終了コード
	 * @throws UnfinishedProcessException ジョブが未終了の場合
	 */
	int getStatusValue() throws UnfinishedProcessException;
}
