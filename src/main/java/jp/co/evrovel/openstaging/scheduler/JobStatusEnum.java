package jp.co.evrovel.openstaging.scheduler;

/**
 * ジョブの実行状態です。
 */
public enum JobStatusEnum {
	/** 未実行 */
	NOT_STARTED,
	/** 実行中 */
	RUNNING,
	/** 終了 */
	EXIT
}
