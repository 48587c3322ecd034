package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * ワークオブジェクト
 *
 */
public abstract class WorkObject {
	/**
	 * 先行ワークオブジェクトのリスト
	 */
	protected List<WorkObject> previousObjects = new ArrayList<WorkObject>();
	
	/**
	 * nextObject
	 * WorkObject
	 * 次ワークオブジェクト
	 */
	protected WorkObject nextObject = null;
	
	
	/**
	 * workObjectId
	 * String
	 * ワークアクションID
	 */
	public String workObjectId = null;
	
	/**
	 * type
	 * String
	 * 
	 */
	public String type = null;
	
	/**
	 * taskType
	 * String
	 * タスク種別
	 */
	public String taskType = null;
	
	/**
	 * workObject
	 * String
	 * ワークオブジェクト
	 */
	protected String workObject = null;
	
	/**
	 * lookupLogTableName
	 * String
	 * 参照ログテーブル名
	 */
	private String lookupLogTableName = null;
	
	/**
	 * createLookupLogScriptFile
	 * String
	 * 参照ログ作成スクリプトファイル名
	 */
	private String createLookupLogScriptFile = null;
	
	/**
	 * コンストラクタ
	 * 
	 * @param attrs
	 */
	protected WorkObject(Attributes attrs){
		// The attribute "workType" fills taskType and "WorkObject" fills workObject. Missing
		// attributes leave null.
		this.workObjectId = attrs.getValue("workObjectId");
		this.type = attrs.getValue("type");
		this.taskType = attrs.getValue("workType");
		this.workObject = attrs.getValue("WorkObject");		
	}
	
	/**
	 * コンストラクタ
	 */
	protected WorkObject(){
		
	}
		
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj){
		// Equality uses workObjectId only, across all subclasses. Two different subclasses with
		// the same id are equal.
		if(obj instanceof WorkObject){
			return this.workObjectId.equals(((WorkObject)obj).workObjectId);
		}
		else{
			// Object.equals is identity, so a non-WorkObject argument always gives false.
			return super.equals(obj);
		}
	}
	
	/**
	 * 次ワークオブジェクトを返す。
	 * @return ワークオブジェクト
	 */
	public WorkObject getNextObject() {
		// null until setNextWorkObject is called. A work object has one successor but may have
		// many predecessors.
		return nextObject;
	}

	/**
	 * @return Returns the previousObjects.
	 */
	public List<WorkObject> getPreviousObjects() {
		// Returns the internal list itself, so changes by the caller change this object.
		return previousObjects;
	}

	/**
	 * タスク種別を返す
	 * @return String
	 */
	public String getTaskType() {
		return this.taskType;
	}

	/**
	 * ワークオブジェクトタイプを返す
	 * @return String
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * ワークオブジェクトを返す。
	 * @return String
	 */
	public String getWorkObject() {
		return workObject;
	}

	/**
	 * ワークオブジェクトIDを返す
	 * @return String
	 */
	public String getWorkObjectId() {
		return workObjectId;
	}
	
	/**
	 * 次ワークオブジェクトを設定する
	 * @param nextObject  WorkObject
	 */
	public void setNextWorkObject(WorkObject nextObject) {
		this.nextObject = nextObject;
	}

	/**
	 * taskTypeを設定する
	 * @param taskType
	 */
	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	/**
	 * workObjectTypeを設定する
	 * @param workObjectType
	 */
	public void setType(String workObjectType) {
		this.type = workObjectType;
	}

	/**
	 * ワークオブジェクトを設定する
	 * @param workObject
	 */
	public void setWorkObject(String workObject) {
		this.workObject = workObject;
	}

	/**
	 * ワークオブジェクトIDを設定する
	 * @param workObjectId
	 */
	public void setWorkObjectId(String workObjectId) {
		this.workObjectId = workObjectId;
	}
	
	/**
	 * 先行ワークオブジェクトを追加する
	 * @param obj
	 */
	public void addPreviouseWorkObject(WorkObject obj){
		// Appended in call order with no duplicate check.
		this.previousObjects.add(obj);
	}

	/**
	 * createLookupLogScriptFileを返す
	 * @return createLookupLogScriptFile
	 */
	public String getCreateLookupLogScriptFile() {
		return createLookupLogScriptFile;
	}

	/**
	 * createLookupLogScriptFileを設定する
	 * @param createLookupLogScriptFile createLookupLogScriptFile
	 */
	public void setCreateLookupLogScriptFile(String createLookupLogScriptFile) {
		this.createLookupLogScriptFile = createLookupLogScriptFile;
	}

	/**
	 * @return Returns the lookupLogTableName.
	 */
	public String getLookupLogTableName() {
		return lookupLogTableName;
	}

	/**
	 * @param lookupLogTableName lookupLogTableName to be set.
	 */
	public void setLookupLogTableName(String lookupLogTableName) {
		this.lookupLogTableName = lookupLogTableName;
	}
}
