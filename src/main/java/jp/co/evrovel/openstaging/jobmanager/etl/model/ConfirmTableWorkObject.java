/*
 * Turns a view-only table into an insert-mode LoadWorkObject at run time. Each of an extract's
 * select items is mapped, position by position, onto the next column of the given DBObject, under
 * the table id held in dbObjectId.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.Iterator;

import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;

import org.xml.sax.Attributes;

/**
 * クエリの参照のみ可能とするワークオブジェクト。内部的にLoadWorkObejctと同等に取り扱う。
 * @see jp.co.evrovel.openstaging.jobmanager.etl.model.LoadWorkObject
 */
public class ConfirmTableWorkObject extends WorkObject{
	
	/**
	 * The attribute constructor sets this to null when the dbObjectId attribute is absent, because
	 * SAX getValue returns null in that case.
	 */
	public String dbObjectId = "";
	
	/**
	 * XML文字列から本クラスの情報を取得
	 * @param attrs
	 */
	public ConfirmTableWorkObject(Attributes attrs) {
		super(attrs);
		dbObjectId = attrs.getValue("dbObjectId");
	}
	
	public ConfirmTableWorkObject(){
	}
	
	/**
	 * 本クラスからLoadWorkObejctに変換する。実行時に内部的に参照される
	 * @param extract 参照対象のExtractWorkObject
	 * @param dbObject extractとマッピングするDBObject
	 * @return 本クラスから変換したLoadWorkObject
	 */
	public LoadWorkObject getLoadWorkObject(ExtractWorkObject extract, DBObject dbObject){
		LoadWorkObject load = new LoadWorkObject();
		load.dataLoad=LoadWorkObject.DATALOAD_INSERT;
		load.workObjectId = workObjectId;
		Iterator<SelectItem> itrSelectItem = extract.getItemList().iterator();
		Iterator<DBColumn> itrColumn = dbObject.getColumnList().iterator();
		// Pairs the i-th select item, in ascending index order, with the i-th column. The column
		// iterator is advanced without a hasNext check, so dbObject needs at least as many columns
		// as the extract has items. For example, items 5 and 9 map to the first and second
		// columns.
		while(itrSelectItem.hasNext()){
			SelectItem selectItem = itrSelectItem.next();
			LoadItem loadItem = new LoadItem(selectItem.index);
			DBColumn dbColumn = itrColumn.next();
			LoadItemTarget target = new LoadItemTarget(dbObjectId,dbColumn.dbColumnId);
			loadItem.addTarget(target);
			load.addItem(loadItem);
		}
		
		return load;
	}
	
}
