/*
 * Makes a trigger whose start test is always true. The constructor queues a
 * DeleteAtOnceTriggerFileProcess for the given schedule id as the only before-processing step, and
 * the after list starts empty.
 */
package jp.co.evrovel.openstaging.scheduler.trigger;

import java.util.ArrayList;
import java.util.List;

import jp.co.evrovel.openstaging.scheduler.additionalprocessing.AdditionalProcessing;
import jp.co.evrovel.openstaging.scheduler.additionalprocessing.DeleteAtOnceTriggerFileProcess;

public class AtOnceTrigger implements Trigger{
	private AtOnceTrigger() {}

	public AtOnceTrigger(int scheduleId) {
		this.scheduleId = scheduleId;
		// The delete step receives the id as a plain int, so a later setScheduleId changes this
		// field but not the id held by the queued step.
		this.beforeList.add(new DeleteAtOnceTriggerFileProcess(scheduleId));
	}


	private int scheduleId;

	private List<AdditionalProcessing> beforeList  = new ArrayList<>();
	private List<AdditionalProcessing> afterList  = new ArrayList<>();

	@Override
	public boolean isTimeToStart() {
		//Return always true.
		//Schedule is started soon
		return true;
	}

	@Override
	public List<AdditionalProcessing> getBeforeProcessingList() {
		// Returns the live list, so callers that add to it change this trigger's steps.
		return this.beforeList;
	}

	@Override
	public List<AdditionalProcessing> getAfterProcessingList() {
		return this.afterList;
	}

	public int getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(int scheduleId) {
		this.scheduleId = scheduleId;
	}


}
