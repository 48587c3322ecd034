package jp.co.evrovel.openstaging.scheduler.trigger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.evrovel.openstaging.scheduler.additionalprocessing.AdditionalProcessing;

/**
 * Starts the schedule depending on whether a file exists, and checks the file anew on each call.
 */
public class FileExistenceTrigger implements Trigger {
	/** true  : schedule start when the file exists
	 *  false : schedule start when the file does not exist
	 */
	private boolean onExisting = true;

	private String filePath = null;

	private List<AdditionalProcessing> beforeList  = null;
	private List<AdditionalProcessing> afterList  = null;


	@Override
	public boolean isTimeToStart() {
		// filePath starts as null, so setFilePath must be called first; new File(null) throws
		// NullPointerException.
		File triggerFile = new File(this.filePath);
		// Fires when existence matches onExisting. With true it fires while the file is present;
		// with false, while it is absent.
		if(triggerFile.exists() == this.onExisting){
			return true;
		}
		return false;
	}

	/**
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @param filePath the filePath to set
	 */
	public void setFilePath(String filePath) {
		// Null and empty paths are rejected with an IllegalArgumentException that carries no
		// message.
		if(filePath == null || filePath.equals("")){
			throw new IllegalArgumentException();
		}
		this.filePath = filePath;
	}


	/**
	 * @return the startOnExisting : true  start schedule when the file exists
	 *                               false start schedule when the file do not exist
	 */
	public boolean isOnExisting() {
		return onExisting;
	}
	/**
	 * @param startOnExisting the startOnExisting true  : start schedule when the file exists
	 *                                            false : start schedule when the file do not exist
	 */
	public void setOnExisting(boolean startOnExisting) {
		this.onExisting = startOnExisting;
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
