/*
 * Holds the column-level difference for one DB object, identified by the id and name given at
 * construction: three hash sets sort each DBColumn as added, removed or unchanged. Callers fill
 * the sets through the add and remove methods, and HashSet rules decide duplicates through
 * DBColumn's equals and hashCode. Readers get fresh lists sorted by column number, or look a
 * column up by name without regard to case, searching the removed set, then the added set, then
 * the unchanged set.
 */
package jp.co.evrovel.openstaging.settingtool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;

/**
 * 新旧データを比較した差分クラス.
 *
 */
public class DBColumnDifference {

	/**
	 * Sorts ascending by dbColumnNo: for numbers 3 and 7 it returns 3 - 7 = -4, so column 3 comes
	 * first.
	 */
	private class DBColumnComparator implements Comparator<DBColumn> {
		@Override
		public int compare(DBColumn o1, DBColumn o2) {
			return o1.dbColumnNo - o2.dbColumnNo;
		}
	}

	/** DBオブジェクトID */
	private String dbObjectId = null;
	/** DBオブジェクト名 */
	private String dbObjectName = null;

	/** 追加されたカラム情報格納 */
	private Set<DBColumn> addedSet = null;
	/** 削除されたカラム情報格納 */
	private Set<DBColumn> removedSet = null;
	/** 変更されなかったカラム情報格納 */
	private Set<DBColumn> notChangedSet = null;

	/**
	 * デフォルトのコンストラクタ.この関数の使用は禁止
	 */
	private DBColumnDifference(){
	}

	/**
	 * コンストラクタ.
	 * @param dbObject プライマリキーとオブジェクト名
	 */
	public DBColumnDifference(DBObject dbObject){
		// The null check runs before any field is set, so a rejected call leaves no instance; the
		// id and name are then copied from the DBObject without a null check of their own.
		if(dbObject == null){
			throw new IllegalArgumentException();
		}

		this.addedSet = new HashSet<DBColumn>();
		this.removedSet = new HashSet<DBColumn>();
		this.notChangedSet = new HashSet<DBColumn>();

		this.dbObjectId = dbObject.dbObjectId;
		this.dbObjectName = dbObject.dbObjectName;
	}

	/**
	 * コンストラクタ.
	 * @param dbObjectId DBオブジェクトID
	 * @param dbObjectName オブジェクト名
	 */
	public DBColumnDifference(String dbObjectId, String dbObjectName){
		// This constructor needs both strings to be non-null, unlike the DBObject form, which
		// copies whatever the object's fields hold.
		if(dbObjectId == null ||  dbObjectName == null){
			throw new IllegalArgumentException();
		}

		this.addedSet = new HashSet<DBColumn>();
		this.removedSet = new HashSet<DBColumn>();
		this.notChangedSet = new HashSet<DBColumn>();

		this.dbObjectId = dbObjectId;
		this.dbObjectName = dbObjectName;
	}

	/**
	 * DBオブジェクトIDを取得.
	 * @return DBオブジェクトID
	 */
	public String getDBObjectId() {
		return dbObjectId;
	}

	/**
	 * DBオブジェクト名称を取得.
	 * @return DBオブジェクト名称
	 */
	public String getDBObjectName() {
		return dbObjectName;
	}

	/**
	 * 追加されたDBカラムを追加.
	 * @param dbColumn 追加されたDBカラム
	 * @return 成功したらtrue、それ以外はfalse
	 */
	public boolean addToAddedSet(DBColumn dbColumn){
		return addedSet.add(dbColumn);
	}

	/**
	 * 追加されたDBカラムを削除.
	 * @param dbColumn 削除する DBカラム
	 * @return 成功したら true、それ以外は false
	 */
	public boolean removeFromAddedSet(DBColumn dbColumn){
		return addedSet.remove(dbColumn);
	}

	/**
	 * 削除されたDBカラムを追加.
	 * @param dbColumn 追加されたDBカラム
	 * @return 成功したらtrue、それ以外はfalse
	 */

	public boolean addToRemovedSet(DBColumn dbColumn) {
		return removedSet.add(dbColumn);
	}
	/**
	 * 削除されたDBカラムを削除.
	 * @param dbColumn 削除するDBカラム
	 * @return 成功したら true、それ以外は false
	 */
	public boolean removeFromRemovedSet(DBColumn dbColumn){
		return removedSet.remove(dbColumn);
	}

	/**
	 * 追加されたデータ一覧を取得.
	 * @return 追加されたデータ一覧
	 */
	public List<DBColumn> getAddedList() {
		// Sorting a copy leaves the internal set untouched, and changes to the returned list never
		// reach it; an empty set gives an empty list.
		List<DBColumn> ret = new ArrayList<DBColumn>(addedSet);
		Collections.sort(ret, new DBColumnComparator());
		return ret;
	}

	/**
	 * 削除されたデータ一覧を取得.
	 * @return 削除されたデータ一覧
	 */
	public List<DBColumn> getRemovedList() {
		List<DBColumn> ret = new ArrayList<DBColumn>(removedSet);
		Collections.sort(ret, new DBColumnComparator());
		return ret;
	}

	/**
	 * 変更されていないオブジェクトを追加.
	 * @param dbColumn 追加するDBカラム
	 * @return 追加に成功したら true、それ以外は false
	 */
	public boolean addToNotChangedSet(DBColumn dbColumn){
		return notChangedSet.add(dbColumn);
	}

	/**
	 * 変更されていないオブジェクトを削除.
	 * @param dbColumn 削除するオブジェクト
	 * @return 削除に成功したら true、それ以外は false
	 */
	public boolean removeFromNotChangedSet(DBColumn dbColumn){
		return notChangedSet.remove(dbColumn);
	}

	/**
	 * 変更されていないDBカラム一覧を取得.
	 * @return 変更されていないDBカラム一覧
	 */
	public List<DBColumn>getNotChangedList(){
		List<DBColumn> ret = new ArrayList<DBColumn>(notChangedSet);
		Collections.sort(ret, new DBColumnComparator());
		return ret;
	}

	/**
	 * Linear scan by dbColumnName, ignoring case, so "Name" matches "NAME"; a column whose name is
	 * null never matches. If two columns differ only in case, HashSet iteration order decides
	 * which one is returned.
	 */
	public DBColumn findRemovedDBColumn(String columnName) {
		if (columnName == null) {
			return null;
		}
		for (DBColumn dbColumn : removedSet) {
			if (columnName.equalsIgnoreCase(dbColumn.dbColumnName)) {
				return dbColumn;
			}
		}
		return null;
	}

	public DBColumn findAddedDBColumn(String columnName) {
		if (columnName == null) {
			return null;
		}
		for (DBColumn dbColumn : addedSet) {
			if (columnName.equalsIgnoreCase(dbColumn.dbColumnName)) {
				return dbColumn;
			}
		}
		return null;
	}

	public DBColumn findNotChangedDBColumn(String columnName) {
		if (columnName == null) {
			return null;
		}
		for (DBColumn dbColumn : notChangedSet) {
			if (columnName.equalsIgnoreCase(dbColumn.dbColumnName)) {
				return dbColumn;
			}
		}
		return null;
	}

	/**
	 * The order sets priority: if a name sits in both the removed and added sets, the removed
	 * column is returned. A null name falls through all three searches and yields null.
	 */
	public DBColumn findDBColumn(String columnName) {
		DBColumn dbColumn;
		dbColumn = findRemovedDBColumn(columnName);
		if (dbColumn != null) {
			return dbColumn;
		}
		dbColumn = findAddedDBColumn(columnName);
		if (dbColumn != null) {
			return dbColumn;
		}
		return findNotChangedDBColumn(columnName);
	}
}
