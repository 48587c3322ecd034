/*
 * Two lookup kinds with lower-case constant names, so valueOf needs exact lower-case text.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

/**
 * ルックアップの種別（check:存在チェックのみ、convert:キー変換）。
 */
public enum LookupTypeEnum {
	check,
	convert
}
