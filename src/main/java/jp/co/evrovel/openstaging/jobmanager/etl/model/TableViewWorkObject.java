/*
 * Work object naming one database object on a numbered connection, read from SAX attributes, plus
 * an object type set later. getExtract looks that object up in a ConnectObject and builds an
 * extract that selects every column in list order.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.exception.JobXMLParseException;

import org.xml.sax.Attributes;

public class TableViewWorkObject extends WorkObject{
	/**
	 * dbObjectId
	 * String
	 * DBオブジェクトID
	 */
	public String dbObjectId = "";
	/**
	 * connectNo
	 * int
	 * 接続ID
	 */
	public int connectNo = -1;
	/**
	 * objectType
	 * String
	 * オブジェクト種別
	 */
	public String objectType = "";
	
	/**
	 * コンストラクター
	 * @param attrs
	 */
	public TableViewWorkObject(Attributes attrs){
		super(attrs);
		this.dbObjectId = attrs.getValue("dbObjectId");
		try{
			// A missing or non-numeric connectNo leaves -1.
			this.connectNo = Integer.parseInt(attrs.getValue("connectNo"));
		}
		catch(Exception e){}
	}
	
	/**
	 * オブジェクト種別を設定する
	 * @param type
	 */
	public void setObjectType(String type){
		this.objectType = type;
	}
	
	/**
	 * 対象DBオブジェクトの全カラムを抽出する抽出定義を作成する
	 * @param co
	 * @return ExtractWorkObject
	 * @throws JobXMLParseException
	 */
	public ExtractWorkObject getExtract(ConnectObject co) throws JobXMLParseException{
		ExtractWorkObject ext = new ExtractWorkObject();
		DBObject dbo = co.getObject(this.dbObjectId);
		// An id unknown to the connection stops the build with JobXMLParseException.
		if(dbo == null){
			throw new JobXMLParseException("connect object id["+co.getConnectObjectId()+"]には、DBObject id["+this. dbObjectId+"]は定義されていません");
		}
		Object[] cols = dbo.getColumnList().toArray();
		for(int i=0; i < cols.length; i++){
			DBColumn col = (DBColumn)cols[i];
			SelectItem item = new SelectItem();
			item.index = i + 1;
			// Example: object T1 with column C2 at list position 1 gives index 2, clause [%T1.C2%]
			// and alias e2.
			item.selectClause = "[%"+this.dbObjectId+"."+col.dbColumnId+"%]";
			item.anotherName = "e" + item.index;
			ext.addItem(item);
		}
		return ext;
	}
	
	
}
