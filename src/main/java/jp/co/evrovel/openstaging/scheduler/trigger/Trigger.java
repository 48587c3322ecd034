/*
 * Contract for a schedule start condition: a start test plus steps to run before and after.
 */
package jp.co.evrovel.openstaging.scheduler.trigger;

import java.util.List;

import jp.co.evrovel.openstaging.scheduler.additionalprocessing.AdditionalProcessing;

public interface Trigger {
	boolean isTimeToStart();

	List<AdditionalProcessing> getBeforeProcessingList();
	List<AdditionalProcessing> getAfterProcessingList();

}
