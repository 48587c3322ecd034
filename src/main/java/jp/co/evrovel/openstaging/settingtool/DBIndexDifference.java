package jp.co.evrovel.openstaging.settingtool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;

/**
 * DBIndexの差分を判定.
 *
 */
public class DBIndexDifference {

	/**
	 * Uses the same numeric-id ordering as DBIndexConfirmationResult: null or unparsable ids fall
	 * back to Integer.MAX_VALUE and sort last.
	 */
	private class DBIndexComparator implements Comparator<DBIndex> {
		@Override
		public int compare(DBIndex o1, DBIndex o2) {
			int o1Id = Integer.MAX_VALUE;
			int o2Id = Integer.MAX_VALUE;
			try {
				o1Id = Integer.parseInt(o1.dbIndexId);
			} catch (NumberFormatException e) {
			}
			try {
				o2Id = Integer.parseInt(o2.dbIndexId);
			} catch (NumberFormatException e) {
			}
			return o1Id - o2Id;
		}
	}

	/** DBオブジェクトID */
	private String dbObjectId;
	/** DBオブジェクト名称 */
	private String dbObjectName;
	/** 追加されたインデックス情報格納 */
	private Set<DBIndex> addedSet;
	/** 削除されたインデックス情報格納 */
	private Set<DBIndex> removedSet;
	/** 変更されなかったIndex情報格納 */
	private Set<DBIndex> notChangedSet;

	/**
	 * コンストラクタ.
	 * @param dbObject DBオブジェクト情報格納クラス
	 */
	public DBIndexDifference(DBObject dbObject) {
		// Only the DBObject is checked. Its id and name are copied even when null.
		if (dbObject == null) {
			throw new IllegalArgumentException();
		}

		this.addedSet = new HashSet<DBIndex>();
		this.removedSet = new HashSet<DBIndex>();
		this.notChangedSet = new HashSet<DBIndex>();

		this.dbObjectId = dbObject.dbObjectId;
		this.dbObjectName = dbObject.dbObjectName;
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
	 * 追加されたDBインデックスを追加.
	 * @param dbIndex 追加されたDBインデックス
	 * @return 成功したらtrue、それ以外はfalse
	 */
	public boolean addToAddedSet(DBIndex dbIndex){
		return addedSet.add(dbIndex);
	}

	/**
	 * 追加されたDBインデックスを削除.
	 * @param dbIndex 削除する DBインデックス
	 * @return 成功したら true、それ以外は false
	 */
	public boolean removeFromAddedSet(DBIndex dbIndex){
		return addedSet.remove(dbIndex);
	}

	/**
	 * 削除されたDBインデックスを追加.
	 * @param dbIndex 追加されたDBインデックス
	 * @return 成功したらtrue、それ以外はfalse
	 */

	public boolean addToRemovedSet(DBIndex dbIndex) {
		return removedSet.add(dbIndex);
	}
	/**
	 * 削除されたDBインデックスを削除.
	 * @param dbIndex 削除するDBインデックス
	 * @return 成功したら true、それ以外は false
	 */
	public boolean removeFromRemovedSet(DBIndex dbIndex){
		return removedSet.remove(dbIndex);
	}

	/**
	 * 追加されたデータ一覧を取得.
	 * @return 追加されたデータ一覧
	 */
	public List<DBIndex> getAddedList() {
		// Returns a sorted copy, so editing it leaves addedSet untouched.
		List<DBIndex> ret = new ArrayList<DBIndex>(addedSet);
		Collections.sort(ret,new DBIndexComparator());
		return ret;
	}

	/**
	 * 削除されたデータ一覧を取得.
	 * @return 削除されたデータ一覧
	 */
	public List<DBIndex> getRemovedList() {
		List<DBIndex> ret = new ArrayList<DBIndex>(removedSet);
		Collections.sort(ret,new DBIndexComparator());
		return ret;
	}

	/**
	 * 変更されていないオブジェクトを追加.
	 * @param dbIndex 追加するDBインデックス
	 * @return 追加に成功したら true、それ以外は false
	 */
	public boolean addToNotChangedSet(DBIndex dbIndex){
		return notChangedSet.add(dbIndex);
	}

	/**
	 * 変更されていないオブジェクトを削除.
	 * @param dbIndex 削除するオブジェクト
	 * @return 削除に成功したら true、それ以外は false
	 */
	public boolean removeFromNotChangedSet(DBIndex dbIndex){
		return notChangedSet.remove(dbIndex);
	}

	/**
	 * 変更されていないDBインデックス一覧を取得.
	 * @return 変更されていないDBインデックス一覧
	 */
	public List<DBIndex>getNotChangedList(){
		List<DBIndex> ret = new ArrayList<DBIndex>(notChangedSet);
		Collections.sort(ret,new DBIndexComparator());
		return ret;
	}

	/**
	 * Matches against dbIndexName, ignoring case. A null argument returns null, and indexes with a
	 * null dbIndexName never match.
	 */
	public DBIndex findRemovedDBIndex(String indexName) {
		if (indexName == null) {
			return null;
		}
		for (DBIndex dbIndex : removedSet) {
			if (indexName.equalsIgnoreCase(dbIndex.dbIndexName)) {
				return dbIndex;
			}
		}
		return null;
	}

	public DBIndex findAddedDBIndex(String indexName) {
		if (indexName == null) {
			return null;
		}
		for (DBIndex dbIndex : addedSet) {
			if (indexName.equalsIgnoreCase(dbIndex.dbIndexName)) {
				return dbIndex;
			}
		}
		return null;
	}

	public DBIndex findNotChangedDBIndex(String indexName) {
		if (indexName == null) {
			return null;
		}
		for (DBIndex dbIndex : notChangedSet) {
			if (indexName.equalsIgnoreCase(dbIndex.dbIndexName)) {
				return dbIndex;
			}
		}
		return null;
	}

	/**
	 * Looks in removed, then added, then unchanged; the first set containing the name wins.
	 */
	public DBIndex findDBIndex(String indexName) {
		DBIndex dbIndex;
		dbIndex = findRemovedDBIndex(indexName);
		if (dbIndex != null) {
			return dbIndex;
		}
		dbIndex = findAddedDBIndex(indexName);
		if (dbIndex != null) {
			return dbIndex;
		}
		return findNotChangedDBIndex(indexName);
	}

}
