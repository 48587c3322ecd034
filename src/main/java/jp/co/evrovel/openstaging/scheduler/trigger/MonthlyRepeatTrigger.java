package jp.co.evrovel.openstaging.scheduler.trigger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.evrovel.openstaging.common.CommonUtils;
import jp.co.evrovel.openstaging.scheduler.additionalprocessing.AdditionalProcessing;
import jp.co.evrovel.openstaging.scheduler.scheduler.Scheduler;

public class MonthlyRepeatTrigger implements Trigger {

	private long THRESHOLD_MILLISEC = 5 * 60 * 1000;
	private List<AdditionalProcessing>	beforeList	= null;
	private List<AdditionalProcessing>	afterList	= null;

	public MonthlyRepeatTrigger() {
	}

	/** date to start */
	private int							date;
	/** hour to start */
	private int							hourOfDay;
	/** minute to start */
	private int							minute;

	/** behavior when exceeded date */
	private OverDateModeEnum overDateMode = OverDateModeEnum.ADVANCE;

	@Override
    public boolean isTimeToStart() {
		// The calendar is positioned at the boot instant, so the day, the month length and the
		// start time below all come from it.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(Scheduler.SCHEDULER_BOOT_TIME);
		int currDate = cal.get(Calendar.DAY_OF_MONTH);
		int currMaxDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		boolean matchDate = false;
		if(currDate == this.date) {
			matchDate = true;
		}else if(currDate == 1 && this.overDateMode == OverDateModeEnum.POSTPONE) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
			int prevDate = cal.get(Calendar.DAY_OF_MONTH);
			if(this.date > prevDate) {
				matchDate = true;
			}
			// Moves the calendar back to the boot day so the start time is built on today rather
			// than yesterday.
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}else if(currDate == currMaxDate && this.date > currMaxDate && this.overDateMode == OverDateModeEnum.ADVANCE) {
			matchDate = true;
		}
		if(!matchDate) {
			return false;
		}

		long currMillis = cal.getTimeInMillis();
		// The start instant is the boot day at the configured hour and minute with seconds and
		// milliseconds cleared.
		GregorianCalendar startCal = (GregorianCalendar) cal.clone();
		startCal.set(Calendar.HOUR_OF_DAY, this.hourOfDay);
		startCal.set(Calendar.MINUTE, this.minute);
		startCal.clear(Calendar.SECOND);
		startCal.clear(Calendar.MILLISECOND);
		long startMillis = startCal.getTimeInMillis();

		//start the scheduled time is behind during threshold
		long margin = currMillis - startMillis;
		if(margin >= 0 && margin < THRESHOLD_MILLISEC) {
			return true;
		}
		return false;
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
		// A null is stored as ADVANCE, so isTimeToStart, which reads the field directly, never
		// sees null.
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
