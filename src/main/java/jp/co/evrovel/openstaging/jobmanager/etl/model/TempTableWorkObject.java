package jp.co.evrovel.openstaging.jobmanager.etl.model;

import org.xml.sax.Attributes;

/** Temporary Table Export
 */
public class TempTableWorkObject extends TableViewWorkObject{
	/**
	 * originalConnectNo
	 * int
	 * 接続NO
	 */
	public int originalConnectNo = -1;
	
	/**
	 * originalObjectId
	 * String
	 * DBオブジェクトID
	 */
	public String originalObjectId = "";
	
	/**
	 * コンストラクター
	 * @param attrs
	 */
	public TempTableWorkObject(Attributes attrs){
		// The original* fields are not read from attrs. They keep -1 and "" until their setters
		// run.
		super(attrs);
	}
	
	/**
	 * setOriginalConnectNo
	 * 接続Noを設定する
	 * @param originalConnectNo
	 */
	public void setOriginalConnectNo(String originalConnectNo){
		try{
			// A null or non-numeric value keeps the previous number, -1 initially.
			this.originalConnectNo = Integer.parseInt(originalConnectNo);
		}
		catch(Exception e){			
		}
	}
	
	/**
	 * setOriginalObjectId
	 * DBオブジェクトIDを設定する
	 * @param originalObjectId
	 */
	public void setOriginalObjectId(String originalObjectId){
		this.originalObjectId = originalObjectId;
	}
}
