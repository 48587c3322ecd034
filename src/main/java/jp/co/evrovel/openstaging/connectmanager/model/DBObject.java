/*
 * Models a database object: id, type, name, a hash set of columns and a hash set of indexes.
 * Columns and indexes are found by exact id or by name through linear scans. The list getters
 * return new lists sorted by column number or numeric index id. equals compares these sorted lists
 * pair by pair, so two objects match only when their columns and indexes line up in the same
 * order.
 */
package jp.co.evrovel.openstaging.connectmanager.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * DBオブジェクトのモデルを表すクラス 
 */
public class DBObject {
	private class DBColumnComparator implements Comparator<DBColumn>{
		DBColumnComparator(){
		}
		public int compare(DBColumn o1, DBColumn o2) {
			// Sorts by dbColumnNo in ascending order. Collections.sort is stable, so columns with
			// equal numbers keep the order in which the hash set returned them.
			return o1.dbColumnNo - o2.dbColumnNo;
		}

	}

	private class DBIndexComparator implements Comparator<DBIndex>{
		DBIndexComparator(){
		}
		public int compare(DBIndex o1, DBIndex o2) {
			// Index ids must be numeric text, otherwise getIndexList and equals throw
			// NumberFormatException.
			int id1 = Integer.parseInt(o1.dbIndexId);
			int id2 = Integer.parseInt(o2.dbIndexId);
			return id1 - id2;
		}

	}


	public String dbObjectId = "";
	public String dbObjectType = "";
	public String dbObjectName = "";

	/**
	 * Duplicates are judged by DBColumn.equals, which compares every field. Two columns with the
	 * same id that differ in type are both kept, and getColumn returns whichever the scan reaches
	 * first.
	 */
	protected Set<DBColumn> columnSet = new HashSet<DBColumn>();
	/**
	 * An index's hash includes its column set. ConnectObjectDAO calls addIndex at the index
	 * element's end, after its DBIndexColumn entries have been added.
	 */
	protected Set<DBIndex> indexSet = new HashSet<DBIndex>();


	public DBObject(){
	}

	public DBObject(Attributes attrs){
		this.dbObjectId = attrs.getValue("dbObjectId");
		this.dbObjectType = attrs.getValue("dbObjectType");
		this.dbObjectName = attrs.getValue("dbObjectName");
	}

	public DBObject(String dbObjectId, String dbObjectType, String dbObjectName){
		this.dbObjectId = dbObjectId;
		this.dbObjectType = dbObjectType;
		this.dbObjectName = dbObjectName;
	}

	public boolean addColumn(DBColumn column){
		if(column == null){
			throw new IllegalArgumentException();
		}
		return columnSet.add(column);
	}

	public DBColumn getColumn(String columnId){
		if(columnId == null){
			return null;
		}

		// A linear scan with an exact, case-sensitive id match. A null id returns null.
		for(Iterator<DBColumn> iterator = columnSet.iterator(); iterator.hasNext();){
			DBColumn column = iterator.next();
			if(columnId.equals(column.dbColumnId)){
				return column;
			}
		}
		return null;
	}

	public boolean removeColumn(String columnId){
		DBColumn column = this.getColumn(columnId);
		if(column==null){
			return false;
		}
		// Removes the same instance found by the scan, which the hash set locates through its
		// hashCode and equals.
		return columnSet.remove(column);
	}

	public DBColumn findColumn(String columnName){
		if(columnName == null){
			return null;
		}

		for(Iterator<DBColumn> iterator = columnSet.iterator(); iterator.hasNext();){
			DBColumn dbColumn = iterator.next();
			// The name match ignores case. When several names match, the first one in hash-set
			// iteration order is returned.
			if(dbColumn.dbColumnName.equalsIgnoreCase(columnName)){
				return dbColumn;
			}
		}
		return null;
	}

	/**
	 * カラムリストを取得する。カラムNoの小さいカラムの配列が先頭になります。
	 */
	public List<DBColumn> getColumnList(){
		List<DBColumn> retList = new ArrayList<DBColumn>(columnSet);
		Collections.sort(retList,new DBColumnComparator());
		return retList;
	}

	public boolean addIndex(DBIndex index){
		if(index == null){
			throw new IllegalArgumentException();
		}
		return indexSet.add(index);
	}

	public DBIndex getIndex(String indexId){
		if(indexId == null){
			return null;
		}

		for(Iterator<DBIndex> iterator = indexSet.iterator(); iterator.hasNext();){
			DBIndex index = iterator.next();
			if(indexId.equals(index.dbIndexId)){
				return index;
			}
		}
		return null;
	}

	public DBIndex findIndex(String indexName){
		if(indexName == null){
			return null;
		}

		for(Iterator<DBIndex> iterator = indexSet.iterator(); iterator.hasNext();){
			DBIndex dbIndex = iterator.next();
			if(indexName.equalsIgnoreCase(dbIndex.dbIndexName)){
				return dbIndex;
			}
		}
		return null;
	}


	public DBIndex removeIndex(String indexId){
		if(indexId == null){
			throw new IllegalArgumentException();
		}

		for(Iterator<DBIndex> iterator = indexSet.iterator(); iterator.hasNext();){
			DBIndex index = iterator.next();
			if(indexId.equals(index.dbIndexId)){
				// Removing from the set while iterating it only works because the method returns
				// at once. Continuing the loop would risk ConcurrentModificationException.
				indexSet.remove(index);
				return index;
			}
		}
		return null;
	}

	public DBIndex removeIndexByName(String indexName){
		if(indexName == null){
			throw new IllegalArgumentException();
		}

		for(Iterator<DBIndex> iterator = indexSet.iterator(); iterator.hasNext();){
			DBIndex index = iterator.next();
			// Unlike findIndex, this name match is case-sensitive, so "IDX_A" does not remove
			// "idx_a".
			if(indexName.equals(index.dbIndexName)){
				indexSet.remove(index);
				return index;
			}
		}
		return null;
	}

	public List<DBIndex> getIndexList(){
		List<DBIndex> retList = new ArrayList<DBIndex>(indexSet);
		// Returns a new list sorted by numeric index id, so "2" comes before "10".
		Collections.sort(retList,new DBIndexComparator());
		return retList;
	}

	public boolean equals(Object object) {
		if (object == null || !(object instanceof DBObject)) {
			return false;
		}

		DBObject dbObject = (DBObject) object;

		if (dbObjectId == null ? dbObject.dbObjectId != null : ! dbObjectId.equals(dbObject.dbObjectId)) {
			return false;
		}
		if (dbObjectName == null ? dbObject.dbObjectName != null : ! dbObjectName.equalsIgnoreCase(dbObject.dbObjectName)) {
			return false;
		}
		if (dbObjectType == null ? dbObject.dbObjectType != null : ! dbObjectType.equalsIgnoreCase(dbObject.dbObjectType)) {
			return false;
		}

		//dbColumn
		int columnSize = columnSet.size();
		if( columnSize != dbObject.columnSet.size()){
			return false;
		}
		
		//List matching
		List<DBColumn> colList1 = this.getColumnList();
		List<DBColumn> colList2 = dbObject.getColumnList();
		for(int i = 0 ;i < columnSize; i++){
			DBColumn column1 = colList1.get(i);
			DBColumn column2 = colList2.get(i);
			// Both lists are sorted by column number, so the column numbered 1 here is compared
			// with the column numbered 1 there, using every field of DBColumn.equals.
			if(column1 == null ? column2 != null : ! column1.equals(column2)){
				return false;
			}
			
		}
		
		
		int idxSize = indexSet.size();
		if( idxSize != dbObject.indexSet.size()){
			return false;
		}
		
		//List matching
		List<DBIndex> idxList1 = this.getIndexList();
		List<DBIndex> idxList2 = dbObject.getIndexList();
		for(int i = 0 ;i < idxSize; i++){
			DBIndex idx1 = idxList1.get(i);
			DBIndex idx2 = idxList2.get(i);
			// Each pair is compared with DBIndex.equals, which identifies the owning objects only
			// by id.
			if(idx1 == null ? idx2 != null : ! idx1.equals(idx2)){
				return false;
			}
		}

		return true;
	}

	/**
	 * Uses only name and type, upper-cased to agree with the case-insensitive comparison in equals;
	 * ids and columns are changed while the object is held in hash sets.
	 */
	public int hashCode(){
		int hashCode = dbObjectName == null ? 0 : dbObjectName.toUpperCase().hashCode();
		hashCode += dbObjectType == null ? 0 : dbObjectType.toUpperCase().hashCode();
		return hashCode;
	}

}
