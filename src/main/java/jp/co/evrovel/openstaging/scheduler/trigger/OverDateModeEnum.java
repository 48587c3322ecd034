/*
 * Choice of action when a configured day is past a month's end.
 */
package jp.co.evrovel.openstaging.scheduler.trigger;

public enum OverDateModeEnum{
	ADVANCE,
	POSTPONE,
	SUSPEND
}
