/*
 * One target column of a load item, with flags that are read from XML attributes or left at their
 * defaults by the direct constructor.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import org.xml.sax.Attributes;

public class LoadItemTarget {
	public String dbObjectId = "";
	public String dbColumnId = "";
	public boolean dimensionCodeFlg = false;
	public boolean historyManagementFlg = false;
	public boolean dateColumnFlg = false;
	public boolean surrogateKeyFlg = false;
	public String dimensionJobId = null;

	public LoadItemTarget(Attributes attrs) {
		super();
		// dbObjectId and dbColumnId become null when their attributes are absent.
		dbObjectId = attrs.getValue("dbObjectId");
		dbColumnId = attrs.getValue("dbColumnId");
		// Each flag becomes true only for a case-insensitive "true"; an absent attribute or any
		// other text leaves it false.
		String value = attrs.getValue("dimensionCodeFlg");
		if (null != value){
			if (value.equalsIgnoreCase("true")){
				dimensionCodeFlg = true;
			}
		}
		value = attrs.getValue("historyManagementFlg");
		if (null != value){
			if (value.equalsIgnoreCase("true")){
				historyManagementFlg = true;
			}
		}
		value = attrs.getValue("dateColumnFlg");
		if (null != value){
			if (value.equalsIgnoreCase("true")){
				dateColumnFlg = true;
			}
		}
		value = attrs.getValue("surrogateKeyFlg");
		if (null != value){
			if (value.equalsIgnoreCase("true")){
				surrogateKeyFlg = true;
			}
		}
		dimensionJobId = attrs.getValue("dimensionJobId");
	}
	
	/**
	 * コンストラクタ
	 * 本クラスを直接利用する場合に利用
	 * @param dbObjectId テーブル物理名
	 * @param dbColumnId カラム物理名
	 */
	public LoadItemTarget(String dbObjectId, String dbColumnId){
		// All four flags stay false and dimensionJobId stays null.
		this.dbObjectId = dbObjectId;
		this.dbColumnId = dbColumnId;
	}
}
