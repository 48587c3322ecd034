package jp.co.evrovel.openstaging.scheduler.trigger;

/**
 * The declared order runs Sunday to Saturday, and it sets the iteration order of the TreeSet in
 * WeeklyRepeatTrigger.
 */
public enum DayOfWeekEnum {
	/** Sunday */
	SUNDAY,
	/** Monday */
	MONDAY,
	/** Tuesday */
	TUESDAY,
	/** Wednesday */
	WEDNESDAY,
	/** Thursday */
	THURSDAY,
	/** Friday */
	FRIDAY,
	/** Saturday */
	SATURDAY
}
