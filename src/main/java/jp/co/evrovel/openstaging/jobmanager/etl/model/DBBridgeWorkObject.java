/*
 * Extract work object that adds fetch and commit record counts; both start at -1, and the setters
 * store any value without checking it.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import org.xml.sax.Attributes;

public class DBBridgeWorkObject extends ExtractWorkObject {
	public int fetchRecordCount = -1;
	public int commitRecordCount = -1;

	public DBBridgeWorkObject(Attributes attrs) {
		super(attrs);
	}
	
	public void setCommitRecordCount(int commitRecordCount)
	{
		this.commitRecordCount = commitRecordCount;
	}	
	
	public void setFetchRecordCount(int fetchRecordCount)
	{
		this.fetchRecordCount = fetchRecordCount;
	}	

}
