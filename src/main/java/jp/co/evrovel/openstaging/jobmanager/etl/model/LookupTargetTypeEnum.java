/*
 * Three comparison kinds used when matching a lookup target column.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

/**
 * ルックアップ対象カラムとの比較の種別（EQUAL:一致、MIN:範囲の下限、MAX:範囲の上限）。
 */
public enum LookupTargetTypeEnum {
	EQUAL,
	MIN,
	MAX
}
