/*
 * Describes the load side of a job: load items with their target columns, plus the load mode, load
 * type, commit settings and error settings. Attribute setters accept text and map it onto the int
 * constants and flags; several of them swallow parse failures and keep the previous value.
 * repairLoad regroups every item/target pair by target table, and getFirstTargetItem picks the
 * first target found.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

public class LoadWorkObject extends WorkObject {
    /**
     * These load modes are stored in dataLoad, and setDataLoad maps their text names onto these
     * values.
     */
    public static final int DATALOAD_TRUNCATE_INSERT = 0;
    public static final int DATALOAD_INSERT = 1;
    public static final int DATALOAD_INSERT_UPDATE = 2;
    
    /**
     * loadType starts at 0, which matches neither constant until setLoadType recognises a name.
     */
    public static final int LOADTYPE_DIMENSION = 1;
    public static final int LOADTYPE_FACT = 2;
    
    protected ArrayList<LoadItem> items = new ArrayList<LoadItem>();
    public int dataLoad = DATALOAD_TRUNCATE_INSERT;
    public int loadType = 0;
    public int commitRecordCount =0;
    public String triggerErrorRecordCount = "";
    public String errorCustomScriptWorkObjectID = null;
    public boolean stopJobFLG = false;
    public String dimensionSurrogateKey = "";
    
    public boolean autoCast = false;
    /**
     * 差分更新の処理方法
     *  trueの場合は、MARGE文による処理を行う
     *  falseの場合は、別のSQIによりデータをUPDATEする
     */
    public boolean differenceUpdate = false;
    
    public LoadWorkObject(Attributes attrs) {
        super(attrs);
    }

    /**
     * コンストラクタ
     * 本クラスを直接コードで操作する際に利用する。
     */
    public LoadWorkObject(){
    }
    
    
    public void addItem(LoadItem item) {
        items.add(item);
    }
    
    public List<LoadItem> getItems() {
        return items;
    }

    /**
     * Accepts "Truncate/Insert", "Insert" or "Insert/Update" in any case; any other text is parsed
     * as an int with no range check. Any exception, including one from a null argument, is
     * swallowed and the previous value kept. For example, "insert/update" gives 2, "1" gives 1,
     * and "abc" leaves the value unchanged.
     */
    public void setDataLoad(String dataLoad) {
        try
        {
            if( dataLoad.compareToIgnoreCase("Truncate/Insert") == 0 )
            {
                this.dataLoad = DATALOAD_TRUNCATE_INSERT;
            }
            else if( dataLoad.compareToIgnoreCase("Insert") == 0 )
            {
                this.dataLoad = DATALOAD_INSERT;
            }
            else if( dataLoad.compareToIgnoreCase("Insert/Update") == 0 )
            {
                this.dataLoad = DATALOAD_INSERT_UPDATE;
            }
            else  
            {
                this.dataLoad = Integer.parseInt(dataLoad);
            }
        }
        catch( Exception e )
        {
            
        }
    }


    /**
     * Null or unrecognised text leaves loadType unchanged.
     */
    public void setLoadType(String loadType) {
       if (null != loadType)
       {
          if (loadType.equalsIgnoreCase("Dimension"))
          {
             this.loadType = LOADTYPE_DIMENSION;
          }
          else if (loadType.equalsIgnoreCase("Fact"))
          {
             this.loadType = LOADTYPE_FACT;
          }
       }
    }
    
    /**
     * Null or non-numeric text is swallowed, keeping the previous count (0 by default).
     */
    public void setCommitRecordCount(String commitRecordCount){
    	try
    	{
        	this.commitRecordCount = Integer.parseInt(commitRecordCount);
    	}
    	catch( Throwable e )
    	{
    		
    	}
    }
    
    public void setTriggerErrorRecordCount(String triggerErrorRecordCount){
    	this.triggerErrorRecordCount=triggerErrorRecordCount;
    }

    /**
     * An item with several targets appears under each of their tables, and pairs keep item order
     * and then target order. For example, item 1 to T.a and U.b plus item 2 to T.c gives T:
     * [(1,a),(2,c)] and U: [(1,b)].
     */
    public HashMap<String,List<Object[]>> repairLoad() {
        // dbObjectIdごとに{LoadItem, LoadItemTarget}の組をまとめる
        HashMap<String, List<Object[]>> map = new HashMap<String, List<Object[]>>();
        Object[] loadItems = getItems().toArray();
        for (int i = 0; i < loadItems.length; i++) {
            LoadItem loadItem = (LoadItem) loadItems[i];
            Object[] loadItemTargets = loadItem.getTargets().toArray();
            for (int j = 0; j < loadItemTargets.length; j++) {
                LoadItemTarget target = (LoadItemTarget) loadItemTargets[j];
                List<Object[]> targetList = map.get(target.dbObjectId);
                if (null == targetList) {
                    targetList = new ArrayList<Object[]>();
                    map.put(target.dbObjectId, targetList);
                }
                Object[] pair = new Object[2];
                pair[0] = loadItem;
                pair[1] = target;
                targetList.add(pair);
            }
        }
        return map;
    }
    
    public String getErrorCustomScriptWorkObjectID() {
        return errorCustomScriptWorkObjectID;
    }

    public void setErrorCustomScriptWorkObjectID(String errorCustomScriptWorkObjectID) {
        this.errorCustomScriptWorkObjectID = errorCustomScriptWorkObjectID;
    }    
    
    public boolean getStopJobFLG() {
        return stopJobFLG;
    }

    /**
     * Needs a non-null argument; the result is true only for a case-insensitive "true".
     */
    public void setStopJobFLG(String stopJobFLG) {
        this.stopJobFLG = stopJobFLG.compareToIgnoreCase("true") == 0;
    }

    public void setStopJobFLG(boolean stopJobFLG) {
        this.stopJobFLG = stopJobFLG;
    }
    public void setDimensionSurrogateKey(String dimensionSurrogateKey) {
    	this.dimensionSurrogateKey = dimensionSurrogateKey;
    }
    
    
    /**
     * 一番初めのLoadItemTargetを返す
     * @return　存在しなかった場合、null
     */
    public LoadItemTarget getFirstTargetItem(){
    	// Walks the items in insertion order, skips any item with no targets, and returns the
    	// first target of the first item that has one.
    	for(Iterator<LoadItem> i = this.getItems().iterator();i.hasNext();){
    		LoadItem item = i.next();
    		if(0<item.getTargets().size()){
    			return  item.getTargets().get(0);
    		}
    	}
    	return null;
    }
    
    /**
     * Null, or anything other than a case-insensitive "true", gives false.
     */
    public void setAutoCast(String autoCast) {
    	this.autoCast = ((null != autoCast) && (autoCast.equalsIgnoreCase("true")));
    }

	/**
	 * Follows the same null-tolerant rule as setAutoCast.
	 */
	public void setDifferenceUpdate(String differenceUpdate) {
		this.differenceUpdate = ((null != differenceUpdate) && differenceUpdate.equalsIgnoreCase("true"));
	}
}
