/*
 * Models an index on a DBObject: id, type, name, a reference to the owning DBObject, and its
 * member columns kept in a set sorted by numeric column id. Adding a column by id looks it up in
 * the owning DBObject, so the owner must be set first. ConnectObjectDAO does this when the index
 * element begins. Lookups scan the set, and equals and hashCode identify the owner only by its id.
 */
package jp.co.evrovel.openstaging.connectmanager.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.xml.sax.Attributes;

public class DBIndex {

	/** DBColumnIdの数値順に並べるComparator(nullは末尾) */
	private class DBColumnComparator implements Comparator<DBColumn>{
		DBColumnComparator(){
		}
		/**
		 * Nulls sort last. Ids are parsed as ints, so "10" comes after "9" rather than before it,
		 * and a non-numeric id throws NumberFormatException.
		 */
		public int compare(DBColumn o1, DBColumn o2) {
			if(o1 == null){
				if(o2 == null){
					return 0;
				}
				return 1;
			}
			if(o2 == null){
				return -1;
			}
			return Integer.parseInt(o1.dbColumnId) - Integer.parseInt(o2.dbColumnId);
		}

	}

	public String dbIndexId = "";
	public String dbIndexType = "";
	public String dbIndexName = "";


	protected DBObject dbObject = null;
	/**
	 * A TreeSet decides duplicates with the comparator, not DBColumn.equals, so a second column
	 * with the same id is rejected and add returns false.
	 */
	protected Set<DBColumn> columnSet = new TreeSet<DBColumn>(new DBColumnComparator());


	public DBIndex(Attributes atts) {
		dbIndexId = atts.getValue("dbIndexId");
		dbIndexName = atts.getValue("dbIndexName");
		dbIndexType = atts.getValue("dbIndexType");
	}

	public DBIndex(String id,String type,String name,DBObject dbObject){
		dbIndexId = id;
		dbIndexType = type;
		dbIndexName = name;
		this.dbObject = dbObject;
	}



	public void addColumn(String dbColumnId){
		if(dbColumnId == null){
			throw new IllegalArgumentException();
		}

		// Throws NullPointerException if no owning DBObject is set. An id unknown to the owner
		// yields null, which the other overload rejects with IllegalArgumentException.
		DBColumn column = dbObject.getColumn(dbColumnId);
		this.addColumn(column);
	}

	public boolean addColumn(DBColumn column){
		if(column == null){
			throw new IllegalArgumentException();
		}
		return columnSet.add(column);
	}


	/**
	 * インデックスにあるDBColumnを検索する。
	 *
	 * @param columnId
	 * @return 存在するカラム
	 */
	public DBColumn getColumn(String columnId){
		if(columnId == null){
			return null;
		}

		// A linear scan that compares ids exactly as strings. A null id returns null.
		for(Iterator<DBColumn> iterator = columnSet.iterator(); iterator.hasNext();){
			DBColumn column = iterator.next();
			if(columnId.equals(column.dbColumnId)){
				return column;
			}
		}
		return null;
	}
	
	/**
	 * カラム名(大文字小文字を区別しない)でDBColumnを取得
	 * @param columnName カラム名
	 * @return DBColumn
	 */
	public DBColumn findColumn(String columnName){
		if(columnName == null){
			return null;
		}

		for(Iterator<DBColumn> iterator = columnSet.iterator(); iterator.hasNext();){
			DBColumn column = iterator.next();
			if(column.dbColumnName.equalsIgnoreCase(columnName)){
				return column;
			}
		}
		return null;
	}
	public List<DBColumn> getColumnList(){
		// Returns a new list in numeric id order, so changing it leaves the index unchanged.
		return new ArrayList<DBColumn>(columnSet);
	}

	public boolean removeDBColumn(String dbColumnId){
		DBColumn column = this.getColumn(dbColumnId);
		if(column == null){
			return false;
		}
		// TreeSet.remove also goes through the comparator, so removal matches by column id.
		return columnSet.remove(column);
	}

	public DBObject getDBObject() {
		return dbObject;
	}

	public void setDBObject(DBObject dbObject) {
		this.dbObject = dbObject;
	}


	/**
	 * equals
	 * @param object
	 * @return equals
	 */
	public boolean equals(Object object){
		if(object == null || ! (object instanceof DBIndex)){
			return false;
		}

		DBIndex dbIndex = (DBIndex) object; 
		if(dbIndexId == null ? dbIndex.dbIndexId != null : ! dbIndexId.equals(dbIndex.dbIndexId)){
			return false;
		}

		if(dbIndexName == null ? dbIndex.dbIndexName != null : ! dbIndexName.equalsIgnoreCase(dbIndex.dbIndexName)){
			return false;
		}

		if(dbIndexType == null ? dbIndex.dbIndexType != null : ! dbIndexType.equalsIgnoreCase(dbIndex.dbIndexType)){
			return false;
		}

		//DBObject
		String dbObjectId1 = dbObject == null ? null : dbObject.dbObjectId;
		String dbObjectId2 = dbIndex.dbObject == null ? null : dbIndex.dbObject.dbObjectId;
		// Owners are compared by id only. Comparing whole DBObjects would call DBObject.equals,
		// which compares its indexes and would lead back here.
		if(dbObjectId1 == null ? dbObjectId2 != null : ! dbObjectId1.equals(dbObjectId2)){
			return false;
		}

		//columnList
		if(columnSet.size()!=dbIndex.columnSet.size()){
			return false;
		}
		// Set equality checks containment through this set's comparator, so member columns are
		// matched by id only and their other fields are not compared.
		if(! columnSet.equals(dbIndex.columnSet)){
			return false;
		}


		return true;
	}


	public int hashCode(){
		//plus operation
		int hashCode = dbIndexId == null ? 0 : dbIndexId.hashCode();
		hashCode+= dbIndexName == null ? 0 : dbIndexName.toUpperCase().hashCode();
		hashCode+= dbIndexType == null ? 0 : dbIndexType.toUpperCase().hashCode();

		String dbObjectId = dbObject == null ? null : dbObject.dbObjectId;
		hashCode+= dbObjectId == null ? 0 : dbObjectId.hashCode();

		// A set's hash is the sum of its members' DBColumn hash codes, which come from id and
		// name.
		hashCode+= columnSet.hashCode();
		return hashCode;
	}
}
