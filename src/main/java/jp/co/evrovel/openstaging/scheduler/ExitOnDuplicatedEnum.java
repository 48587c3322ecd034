package jp.co.evrovel.openstaging.scheduler;

/**
 * 多重起動時にスケジュールの実行を止める条件です。toString() の値がスケジュール定義の exitOnDuplicated 属性の値です。
 */
public enum ExitOnDuplicatedEnum {
	/** 同じスケジュールが実行中なら止める */
	EXIT_ON_DUPLICATED_SCHEDULE,
	/** スケジュールのジョブのどれかが実行中なら止める */
	EXIT_ON_DUPLICATED_JOB
}
