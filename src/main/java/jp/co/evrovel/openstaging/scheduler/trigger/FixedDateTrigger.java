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
 * timer that starts on a fixed date
 *
 */
public class FixedDateTrigger implements Trigger {

	/**
	 * Five-minute window (300000 ms) after the start time, within which the boot time counts as on
	 * time.
	 */
	private long THRESHOLD_MILLISEC = 5 * 60 * 1000;

	private List<AdditionalProcessing>	beforeList	= null;
	private List<AdditionalProcessing>	afterList	= null;

	/** year to start */
	private int							year		= 0;
	/** month to start */
	private int							month		= 1;
	/** date to start */
	private int							date		= 1;
	/** hour to start */
	private int							hourOfDay	= 0;
	/** minute to start */
	private int							minute		= 0;
	/** behavior when exceeded date */
	private OverDateModeEnum			overDateMode	= OverDateModeEnum.ADVANCE;

	/**
	 * A null stored by setOverDateMode is replaced here, so callers always see ADVANCE instead of
	 * null.
	 */
	public OverDateModeEnum getOverDateMode() {
		if(overDateMode == null) {
			overDateMode = OverDateModeEnum.ADVANCE;
		}
		return overDateMode;
	}

	public void setOverDateMode(OverDateModeEnum overDateMode) {
		this.overDateMode = overDateMode;
	}

	/**
	 * constructor.
	 */
	public FixedDateTrigger() {
	}

	/**
	 * constructor.
	 * @param year year to start
	 * @param month month to start
	 * @param date date to start
	 * @param hourOfDay hour to start
	 * @param minute minute to start
	 */
	public FixedDateTrigger(int year, int month, int date, int hourOfDay, int minute) {
		// The year is not range-checked. The month is 1-based and is converted to Calendar's
		// 0-based month when the start time is built.
		CommonUtils.checkMonth(month);
		CommonUtils.checkDate(date);
		CommonUtils.checkHourOfDay(hourOfDay);
		CommonUtils.checkMinute(minute);

		this.year = year;
		this.month = month;
		this.date = date;
		this.hourOfDay = hourOfDay;
		this.minute = minute;
	}

	/**
	 * Fires only when the boot time falls within five minutes after the exact configured date and
	 * time.
	 */
	@Override
	public boolean isTimeToStart() {
		long currMillis = Scheduler.SCHEDULER_BOOT_TIME;
		Date startTime = getStartTimeDate();
		long startMillis = startTime.getTime();

		//start the scheduled time is behind during threshold
		long margin = currMillis - startMillis;
		if(margin >= 0 && margin < THRESHOLD_MILLISEC){
			return true;
		}
		return false;
	}

	/**
	 * return the specified time that will be started.
	 * @return the start time, or the epoch when the date is suspended
	 */
	private Date getStartTimeDate() {
		Calendar cal = GregorianCalendar.getInstance();
		// Today's date could overflow the target month, so the day is set to 1 before the month.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.YEAR, this.getYear());
		// Calendar months are 0-based, so a month of 2 is set as 1.
		cal.set(Calendar.MONTH, this.getMonth() - 1);
		int maxDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// A configured date longer than the target month, such as 31 in a 30-day month, is
		// resolved by overDateMode.
		if(this.getDate() > maxDate) {
			if(this.getOverDateMode() == OverDateModeEnum.POSTPONE) {
				// getMonth() is 1-based, so as Calendar's 0-based MONTH it means the following
				// month; with day 1 this starts on the 1st of the next month. December rolls into
				// January of the next year.
				cal.set(Calendar.MONTH, this.getMonth());
				cal.set(Calendar.DAY_OF_MONTH, 1);
			}else if(this.getOverDateMode() == OverDateModeEnum.SUSPEND) {
				// The epoch start puts any boot time after 1970 far outside the window, so the
				// trigger never fires.
				return new Date(0);
			}else {
				// ADVANCE clamps to the month's last day, so 31 in a 30-day month starts on the
				// 30th.
				cal.set(Calendar.DAY_OF_MONTH, maxDate);
			}
		}else {
			cal.set(Calendar.DAY_OF_MONTH, this.getDate());
		}
		cal.set(Calendar.HOUR_OF_DAY, this.getHourOfDay());
		cal.set(Calendar.MINUTE, this.getMinute());
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		return cal.getTime();
	}

	public int getDate() {
		return date;
	}

	public void setDate(int date) {
		CommonUtils.checkDate(date);
		this.date = date;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		CommonUtils.checkMonth(month);
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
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
