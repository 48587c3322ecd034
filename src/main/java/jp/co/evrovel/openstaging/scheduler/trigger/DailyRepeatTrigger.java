/*
 * Decides whether a once-a-day start time falls just before the scheduler's boot time.
 * isTimeToStart builds today's date at the configured hour and minute with seconds cleared. It
 * returns true only when the boot time is zero to five minutes past that start. Hour and minute
 * are checked by CommonUtils in both the constructor and the setters. The processing lists stay
 * null until set, and in that case a fresh empty list is returned.
 */
package jp.co.evrovel.openstaging.scheduler.trigger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.evrovel.openstaging.common.CommonUtils;
import jp.co.evrovel.openstaging.scheduler.additionalprocessing.AdditionalProcessing;
import jp.co.evrovel.openstaging.scheduler.scheduler.Scheduler;

/**
 * timer of repeat through everyday
 *
 */
public class DailyRepeatTrigger implements Trigger {
	/**
	 * Five minutes is 300000 ms, so the start window is [start, start + 300000).
	 */
	private long THRESHOLD_MILLISEC = 5 * 60 * 1000;

	private List<AdditionalProcessing> beforeList  = null;
	private List<AdditionalProcessing> afterList  = null;

	/** hour to start */
	private int hourOfDay;
	/** minute to start */
	private int minute;

	/**
	 * constructor.
	 * @param hourOfDay hour to start
	 * @param minute minute to start
	 */
	public DailyRepeatTrigger(int hourOfDay, int minute) {
		CommonUtils.checkHourOfDay(hourOfDay);
		CommonUtils.checkMinute(minute);

		this.hourOfDay = hourOfDay;
		this.minute = minute;
	}

	@Override
	public boolean isTimeToStart() {
		// The reference time is the scheduler's boot time, not the current clock, so repeated
		// calls give the same answer for one boot.
		long currMillis = Scheduler.SCHEDULER_BOOT_TIME;
		Date startTime = getStartTimeDate();
		long startMillis = startTime.getTime();

		//start the scheduled time is behind during threshold
		long margin = currMillis - startMillis;
		// Example: with a start of 09:00, a boot at 09:04:59 gives a margin of 299000 and fires. A
		// boot at 09:05:00 gives 300000 and does not, and a boot at 08:59 gives a negative margin.
		if(margin >= 0 && margin < THRESHOLD_MILLISEC){
			return true;
		}
		return false;
	}

	/**
	 * return Date time that will be started.
	 * @return today's start time
	 */
	private Date getStartTimeDate() {
		// The calendar holds the current date, so only today's occurrence is tested; a start at
		// 23:58 cannot match a boot just after midnight.
		Calendar cal = GregorianCalendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, this.getHourOfDay());
		cal.set(Calendar.MINUTE, this.getMinute());
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		return cal.getTime();
	}



	public int getHourOfDay() {
		return hourOfDay;
	}

	public void setHourOfDay(int hourOfDay) {
		CommonUtils.checkHourOfDay(hourOfDay);
		this.hourOfDay = hourOfDay;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		CommonUtils.checkMinute(minute);
		this.minute = minute;
	}


	@Override
	public List<AdditionalProcessing> getBeforeProcessingList() {
		// An unset list yields a new empty list on each call, so anything added to it is not kept.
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
