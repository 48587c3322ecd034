package jp.co.evrovel.openstaging.scheduler.trigger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.evrovel.openstaging.scheduler.additionalprocessing.AdditionalProcessing;
import jp.co.evrovel.openstaging.scheduler.scheduler.Scheduler;

public class WeeklyRepeatTrigger implements Trigger {

	private long THRESHOLD_MILLISEC = 5 * 60 * 1000;
	/**
	 * Maps Calendar DAY_OF_WEEK numbers (SUNDAY 1 through SATURDAY 7) to DayOfWeekEnum. It is
	 * filled once at class load and shared by all instances.
	 */
	private static final TreeMap<Integer, DayOfWeekEnum> WEEK_CALENDAR_MAP  = new TreeMap<>();
	static {
		//Calendar.MONDAY : 2
		//Calendar.SUNDAY : 1
		WEEK_CALENDAR_MAP.put(Calendar.SUNDAY, DayOfWeekEnum.SUNDAY);
		WEEK_CALENDAR_MAP.put(Calendar.MONDAY, DayOfWeekEnum.MONDAY);
		WEEK_CALENDAR_MAP.put(Calendar.TUESDAY, DayOfWeekEnum.TUESDAY);
		WEEK_CALENDAR_MAP.put(Calendar.WEDNESDAY, DayOfWeekEnum.WEDNESDAY);
		WEEK_CALENDAR_MAP.put(Calendar.THURSDAY, DayOfWeekEnum.THURSDAY);
		WEEK_CALENDAR_MAP.put(Calendar.FRIDAY, DayOfWeekEnum.FRIDAY);
		WEEK_CALENDAR_MAP.put(Calendar.SATURDAY, DayOfWeekEnum.SATURDAY);
	}

	private List<AdditionalProcessing>	beforeList	= null;
	private List<AdditionalProcessing>	afterList	= null;


	/** days of week set */
	private Set<DayOfWeekEnum> dayOfWeekSet = new TreeSet<>();

	/** hour to start */
	private int							hourOfDay;
	/** minute to start */
	private int							minute;

	/**
	 * No days are set and hour and minute are 0, so it never fires until a day is added.
	 */
	public WeeklyRepeatTrigger() {
	}

	@Override
    public boolean isTimeToStart() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(Scheduler.SCHEDULER_BOOT_TIME);
		// The lookup always finds a value, because the map covers all seven Calendar day numbers.
		DayOfWeekEnum dayOfWeek = WEEK_CALENDAR_MAP.get(cal.get(Calendar.DAY_OF_WEEK));
		if(!this.dayOfWeekSet.contains(dayOfWeek)) {
			return false;
		}

		// This is the boot time itself, compared with the start time on the same day.
		long currMillis = cal.getTimeInMillis();
		GregorianCalendar startCal = (GregorianCalendar) cal.clone();
		startCal.set(Calendar.HOUR_OF_DAY, this.hourOfDay);
		startCal.set(Calendar.MINUTE, this.minute);
		startCal.clear(Calendar.SECOND);
		startCal.clear(Calendar.MILLISECOND);
		long startMillis = startCal.getTimeInMillis();

		//start the scheduled time is behind during threshold
		long margin = currMillis - startMillis;
		// Same half-open five-minute window: a start of 08:30 fires for boots from 08:30:00 to
		// 08:34:59.
		if(margin >= 0 && margin < THRESHOLD_MILLISEC){
			return true;
		}
		return false;
    }

	public int getHourOfDay() {
		return hourOfDay;
	}

	public void setHourOfDay(int hourOfDay) {
		this.hourOfDay = hourOfDay;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	/**
	 * add the day of week that will be started.
	 *
	 * @param dayOfWeek day of week (Monday - Sunday)
	 */
	public void addDayOfWeek(DayOfWeekEnum dayOfWeek) {
		// A null argument is ignored, since a TreeSet of enums throws on a null element.
		if(dayOfWeek == null) {
			return;
		}
		this.dayOfWeekSet.add(dayOfWeek);
	}

	/**
	 * add the days of week that will be started.
	 *
	 * @param c Collection of days of week (Monday - Sunday)
	 */
	public void addDayOfWeeks(Collection<DayOfWeekEnum> c) {
		if(c == null) {
			return;
		}
		// Only a null collection is ignored; null elements inside c are not filtered out.
		this.dayOfWeekSet.addAll(c);
	}

	/**
	 * remove the specified day of week from the list.
	 *
	 * @param dayOfWeek day of week (Monday - Sunday)
	 * @return return true if the day of week is found and removed.
	 *         return false otherwise.
	 */
	public boolean removeDayOfWeek(DayOfWeekEnum dayOfWeek) {
		return dayOfWeekSet.remove(dayOfWeek);
	}

	/**
	 * return the number of elements in this list.
	 *
	 * @return the number of elements in this list
	 */
	public int size() {
		return dayOfWeekSet.size();
	}

	/**
	 * return the list of the days of week that will be started.
	 * @return the list of the days of week of which this WeeklyRepeatTrigger instance has.
	 */
	public List<DayOfWeekEnum> getDayOfWeekList(){
		// Returns a copy in Sunday-to-Saturday order, so changes to it do not affect this trigger.
		return new ArrayList<DayOfWeekEnum>(dayOfWeekSet);
	}

	@Override
	public List<AdditionalProcessing> getBeforeProcessingList() {
		if(this.beforeList == null){
			return new ArrayList<AdditionalProcessing>();
		}
		return this.beforeList;
	}

	@Override
	public List<AdditionalProcessing> getAfterProcessingList() {
		if(this.afterList == null){
			return new ArrayList<>();
		}
		return this.afterList;
	}

	public void setAfterProcessingList(List<AdditionalProcessing> afterList) {
		this.afterList = afterList;
	}

	public void setBeforeProcessingList(List<AdditionalProcessing> beforeList) {
		this.beforeList = beforeList;
	}

}
