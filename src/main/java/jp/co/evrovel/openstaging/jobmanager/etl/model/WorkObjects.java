package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.ArrayList;

/**
 * Names of script files and tables plus the work object list for one job. Every String field is
 * null until set.
 */
public class WorkObjects {
	
	/**
	 * workObjectType
	 * String
	 */
	String workObjectType = null;
	
	/**
	 * workType
	 * String
	 */
	String workType = null;
	
	/**
	 * selectScriptFile
	 * String
	 */
	String selectScriptFile = null;
	
	/**
	 * createScriptFile
	 * String
	 */
	String createScriptFile = null;
	
	/**
	 * tempTableName
	 * String
	 */
	String tempTableName = null;
	
	/**
	 * insertScriptFile
	 * String
	 */
	String insertScriptFile = null;
	
	/**
	 * createIndexFile
	 * String
	 */
	String createIndexFile = null;
	
	/**
	 * checkRecordSequenceName
	 * String
	 */
	String checkRecordSequenceName = null;
	
	/**
	 * checkRecordSequenceFile
	 * String
	 */
	String checkRecordSequenceFile = null;
	
	/**
	 * executeScriptFile
	 * String
	 */
	String executeScriptFile = null;
	
	/**
	 * executeScriptName
	 * String
	 */
	String executeScriptName = null;
		
	/**
	 * loadErrorRecordTableName
	 * String
	 */
	String loadErrorRecordTableName = null;
	
	/**
	 * loadErrorRecordTableFile
	 * String
	 */
	String loadErrorRecordTableFile = null;
	
	/**
	 * lookupLogTableName
	 * String
	 */
	String lookupLogTableName = null;
	
	/**
	 * createLookupLogTableScriptFile
	 * String
	 */
	String createLookupLogTableScriptFile = null;
	
	/**
	 * customScriptFile
	 * String
	 */
	String customScriptFile = null;
	
	/**
	 * connectObjectId
	 * String
	 * 接続オブジェクトID
	 */
	String connectObjectId = null;
	
	/**
	 * addColumnScriptFile
	 * String
	 */
	String addColumnScriptFile = null;
	
	/**
	 * dropColumnScriptFile
	 * String
	 */
	String dropColumnScriptFile = null;
	
	/**
	 * createNbtViewScriptFile
	 * String
	 */
	String createNbtViewScriptFile = null;
	
	/**
	 * createNbtTableScriptFile
	 * String
	 */
	String createNbtTableScriptFile = null;
	
	/**
	 * nbtViewName
	 * String
	 */
	String nbtViewName = null;
	
	/**
	 * nbtTableName
	 * String
	 */
	String nbtTableName = null;
	
	
	/**
	 * workObjectList
	 * ワークオブジェクトリスト
	 */
	ArrayList<WorkObject> workObjectList = new ArrayList<WorkObject>();
	
	/**
	 * Fields are package-private, so code in this package may set them directly instead of through
	 * setters.
	 */
	public WorkObjects(){
		
	}
	
	/**
	 * getWorkObjectType
	 * @return String 
	 */
	public String getWorkObjectType(){
		return this.workObjectType;
	}
	
	/**
	 * getWorkType
	 * @return String
	 */
	public String getWorkType(){
		return this.workType;
	}
	
	/**
	 * getSelectScriptFile
	 * @return String 
	 */
	public String getSelectScriptFile(){
		return this.selectScriptFile;
	}
	
	/**
	 * getCreateScriptFile
	 * @return String
	 */
	public String getCreateScriptFile(){
		return this.createScriptFile;
	}
	
	/**
	 * getTempTableName
	 * @return String
	 */
	public String getTempTableName(){
		return this.tempTableName;
	}
	
	
	/**
	 * getConnectObjectId
	 * @return String
	 */
	public String getConnectObjectId(){
		return this.connectObjectId;
	}
	
	/**
	 * getExecuteScriptFile
	 * @return String
	 */
	public String getExecuteScriptFile(){
		return this.executeScriptFile;
	}
	
	/**
	 * getExecuteScriptName
	 * @return String
	 */
	public String getExecuteScriptName(){
		return this.executeScriptName;
	}
	
	/**
	 * getWorkObjectList
	 * @return ArrayList<WorkObject>
	 */
	public ArrayList<WorkObject> getWorkObjectList(){
		// Returns the internal list itself, so changes by the caller change this object.
		return this.workObjectList;
	}
	
	/**
	 * getLookupLogTableName
	 * @return String
	 */
	public String getLookupLogTableName() {
		return lookupLogTableName;
	}
	
	/**
	 * getLoadErrorRecordTableFile
	 * @return String
	 */
	public String getLoadErrorRecordTableFile() {
		return loadErrorRecordTableFile;
	}

	/**
	 * getLoadErrorRecordTableName
	 * @return String
	 */
	public String getLoadErrorRecordTableName() {
		return loadErrorRecordTableName;
	}

	/**
	 * getInsertScriptFile
	 * @return String
	 */
	public String getInsertScriptFile() {
		return insertScriptFile;
	}

	/**
	 * getCreateIndexFile
	 * @return String
	 */
	public String getCreateIndexFile() {
		return createIndexFile;
	}
	
	/**
	 * getCreateLookupLogTableScriptFile
	 * @return String
	 */
	public String getCreateLookupLogTableScriptFile() {
		return createLookupLogTableScriptFile;
	}
	
	/**
	 * customScriptFile
	 * @return String
	 */
	public String getCustomScriptFile(){
		return this.customScriptFile; 
	}
	
	/**
	 * setWrokObjectType
	 * @param wrokObjectType
	 */
	public void setWrokObjectType(String wrokObjectType){
		// Spelled "Wrok", unlike getWorkObjectType. Callers must use this name to set
		// workObjectType.
		this.workObjectType = wrokObjectType;
	}
	
	/**
	 * setWorkType
	 * @param workType
	 */
	public void setWorkType(String workType){
		this.workType = workType;
	}
	
	/**
	 * setSelectScriptFile
	 * @param selectScriptFile
	 */
	public void setSelectScriptFile(String selectScriptFile){
		this.selectScriptFile = selectScriptFile;
	}
	
	/**
	 * setCreateScriptFile
	 * @param createScriptFile
	 */
	public void setCreateScriptFile(String createScriptFile){
		this.createScriptFile = createScriptFile;
	}
	
	/**
	 * setTempTableName
	 * @param tempTableName
	 */
	public void setTempTableName(String tempTableName){
		this.tempTableName = tempTableName;
	}
	
	/**
	 * setConnectObjectId
	 * @param connectObjectId
	 */
	public void setConnectObjectId(String connectObjectId){
		this.connectObjectId = connectObjectId;
	}
	
	/**
	 * setExecuteScriptFile
	 * @param executeScriptFile
	 */
	public void setExecuteScriptFile(String executeScriptFile){
		this.executeScriptFile = executeScriptFile;
	}
	
	/**
	 * setExecuteScriptName
	 * @param executeScriptName
	 */
	public void setExecuteScriptName(String executeScriptName){
		this.executeScriptName = executeScriptName;
	}
	
	/**
	 * addWorkObject
	 * @param workObject
	 */
	public void addWorkObject(WorkObject workObject){
		// Appended in call order, with no duplicate or null check.
		this.workObjectList.add(workObject);
	}

	/**
	 * setCreateLookupLogTableScriptFile
	 * @param createLookupLogTableScriptFile createLookupLogTableScriptFile to be set
	 */
	public void setCreateLookupLogTableScriptFile(String createLookupLogTableScriptFile) {
		this.createLookupLogTableScriptFile = createLookupLogTableScriptFile;
	}
	
	/**
	 * setLookupLogTableName
	 * @param lookupLogTableName
	 */
	public void setLookupLogTableName(String lookupLogTableName){
		this.lookupLogTableName = lookupLogTableName;
	}
	
	/**
	 * setCreateIndexFile
	 * @param createIndexFile
	 */
	public void setCreateIndexFile(String createIndexFile){
		this.createIndexFile = createIndexFile;
	}

	/**
	 * setLoadErrorRecordTableFile
	 * @param loadErrorRecordTableFile
	 */
	public void setLoadErrorRecordTableFile(String loadErrorRecordTableFile) {
		this.loadErrorRecordTableFile = loadErrorRecordTableFile;
	}
	
	/**
	 * setLoadErrorRecordTableName
	 * @param loadErrorRecordTableName
	 */
	public void setLoadErrorRecordTableName(String loadErrorRecordTableName) {
		this.loadErrorRecordTableName = loadErrorRecordTableName;
	}

	/**
	 * setInsertScriptFile
	 * @param insertScriptFile
	 */
	public void setInsertScriptFile(String insertScriptFile) {
		this.insertScriptFile = insertScriptFile;
	}

	/**
	 * setCustomScriptFile
	 * @param customScriptFile
	 */
	public void setCustomScriptFile(String customScriptFile){
		this.customScriptFile = customScriptFile; 
	}
	
	/**
	 * getCheckRecordSequenceFile
	 * @return String
	 */
    public String getCheckRecordSequenceFile() {
        return checkRecordSequenceFile;
    }
    
    /**
     * setCheckRecordSequenceFile
     * @param checkRecordSequenceFile 
     */
    public void setCheckRecordSequenceFile(String checkRecordSequenceFile) {
        this.checkRecordSequenceFile = checkRecordSequenceFile;
    }
    
    /**
     * getCheckRecordSequenceName
     * @return String
     */
    public String getCheckRecordSequenceName() {
        return checkRecordSequenceName;
    }

    /**
     * setCheckRecordSequenceName
     * @param checkRecordSequenceName
     */
    public void setCheckRecordSequenceName(String checkRecordSequenceName) {
        this.checkRecordSequenceName = checkRecordSequenceName;
    }
    
    /**
     * getAddColumnScriptFile
     * @return String
     */
    public String getAddColumnScriptFile() {
        return addColumnScriptFile;
    }

    /**
     * setAddColumnScriptFile
     * @param addColumnScriptFile
     */
    public void setAddColumnScriptFile(String addColumnScriptFile) {
        this.addColumnScriptFile = addColumnScriptFile;
    }

    /**
     * getDropColumnScriptFile
     * @return String
     */
    public String getDropColumnScriptFile() {
        return dropColumnScriptFile;
    }

    /**
     * setDropColumnScriptFile
     * @param dropColumnScriptFile
     */
    public void setDropColumnScriptFile(String dropColumnScriptFile) {
        this.dropColumnScriptFile = dropColumnScriptFile;
    }

    /**
     * getCreateNbtTableScriptFile
     * @return String
     */
    public String getCreateNbtTableScriptFile() {
        return createNbtTableScriptFile;
    }

    /**
     * setCreateNbtTableScriptFile
     * @param createNbtTableScriptFile
     */
    public void setCreateNbtTableScriptFile(String createNbtTableScriptFile) {
        this.createNbtTableScriptFile = createNbtTableScriptFile;
    }

    /**
     * getCreateNbtViewScriptFile
     * @return String
     */
    public String getCreateNbtViewScriptFile() {
        return createNbtViewScriptFile;
    }

    /**
     * setCreateNbtViewScriptFile
     * @param createNbtViewScriptFile
     */
    public void setCreateNbtViewScriptFile(String createNbtViewScriptFile) {
        this.createNbtViewScriptFile = createNbtViewScriptFile;
    }

    /**
     * getNbtTableName
     * @return String
     */
    public String getNbtTableName() {
        return nbtTableName;
    }

    /**
     * setNbtTableName
     * @param nbtTableName
     */
    public void setNbtTableName(String nbtTableName) {
        this.nbtTableName = nbtTableName;
    }

    /**
     * getNbtViewName
     * @return String
     */
    public String getNbtViewName() {
        return nbtViewName;
    }

    /**
     * setNbtViewName
     * @param nbtViewName
     */
    public void setNbtViewName(String nbtViewName) {
        this.nbtViewName = nbtViewName;
    }
}
