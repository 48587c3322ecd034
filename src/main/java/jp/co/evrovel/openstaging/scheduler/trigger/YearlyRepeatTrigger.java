/*
 * Decides whether a yearly start month, day and time falls just before the scheduler's boot time.
 * isTimeToStart reads the month, the day and the month length from the boot instant. It matches
 * the date under the ADVANCE, POSTPONE or SUSPEND rule for a short month. It then fires only if
 * the boot time is zero to five minutes past the configured hour and minute on the boot day. The
 * setters validate through CommonUtils, and a null over-date mode is stored as ADVANCE.
 */
package jp.co.evrovel.openstaging.scheduler.trigger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.evrovel.openstaging.common.CommonUtils;
import jp.co.evrovel.openstaging.scheduler.additionalprocessing.AdditionalProcessing;
import jp.co.evrovel.openstaging.scheduler.scheduler.Scheduler;

public class YearlyRepeatTrigger implements Trigger{

	private long THRESHOLD_MILLISEC = 5 * 60 * 1000;
	private List<AdditionalProcessing>	beforeList	= null;
	private List<AdditionalProcessing>	afterList	= null;
	/** month to start */
	private int							month;
	/** date to start */
	private int							date;
	/** hour to start */
	private int							hourOfDay;
	/** minute to start */
	private int							minute;

	/** behavior when exceeded date */
	private OverDateModeEnum overDateMode = OverDateModeEnum.ADVANCE;

	public YearlyRepeatTrigger() {
	}

	@Override
	public boolean isTimeToStart() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(Scheduler.SCHEDULER_BOOT_TIME);
		// Calendar.MONTH is zero-based, so one is added to compare with a month from 1 to 12.
		int currMonth = cal.get(Calendar.MONTH) + 1;
		int currDate = cal.get(Calendar.DAY_OF_MONTH);
		int currMaxDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		boolean matchDate = false;
		// Within the configured month, an exact day matches. Under ADVANCE the last day also
		// stands in for a day the month lacks: month 2 with date 30 fires on 29 February in a leap
		// year.
		if(currMonth == this.month) {
			if(currDate == this.date) {
				matchDate = true;
			}else if(currDate == currMaxDate && this.date > currMaxDate && this.overDateMode == OverDateModeEnum.ADVANCE) {
				matchDate = true;
			}
		}else if(currDate == 1 && this.overDateMode == OverDateModeEnum.POSTPONE) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
			int prevMonth = cal.get(Calendar.MONTH) + 1;
			if(prevMonth != this.month) {
				// If yesterday is in a different month, the configured month did not just end, so
				// there is no postponed start today.
				return false;
			}
			int prevDate = cal.get(Calendar.DAY_OF_MONTH);
			if(this.date > prevDate) {
				matchDate = true;
			}
			// Moves the calendar back to the boot day so the start time is built on today rather
			// than yesterday.
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		// SUSPEND has no branch of its own, so it fires only on an exact day in the configured
		// month.
		if(!matchDate) {
			return false;
		}

		long currMillis = cal.getTimeInMillis();
		// The start instant is the boot day at the configured hour and minute with seconds
		// cleared.
		GregorianCalendar startCal = (GregorianCalendar) cal.clone();
		startCal.set(Calendar.HOUR_OF_DAY, this.hourOfDay);
		startCal.set(Calendar.MINUTE, this.minute);
		startCal.clear(Calendar.SECOND);
		startCal.clear(Calendar.MILLISECOND);
		long startMillis = startCal.getTimeInMillis();

		//start the scheduled time is behind during threshold
		long margin = currMillis - startMillis;
		// Example: a start of 00:00 on 1 May with a boot at 00:03 gives a margin of 180000, which
		// is under 300000, so it fires.
		if(margin >= 0 && margin < THRESHOLD_MILLISEC) {
			return true;
		}
		return false;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		CommonUtils.checkMonth(month);
		this.month = month;
	}

	public int getDate() {
		return date;
	}

	public void setDate(int date) {
		CommonUtils.checkDate(date);
		this.date = date;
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

	public OverDateModeEnum getOverDateMode() {
		if(overDateMode == null) {
			overDateMode = OverDateModeEnum.ADVANCE;
		}
		return overDateMode;
	}

	public void setOverDateMode(OverDateModeEnum overDateMode) {
		// A null becomes ADVANCE, so the direct field comparisons in isTimeToStart always see a
		// real mode.
		if(overDateMode == null) {
			this.overDateMode = OverDateModeEnum.ADVANCE;
		}else {
			this.overDateMode = overDateMode;
		}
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
