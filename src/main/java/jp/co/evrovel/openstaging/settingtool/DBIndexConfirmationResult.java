package jp.co.evrovel.openstaging.settingtool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;

public class DBIndexConfirmationResult {

	/**
	 * Orders by dbIndexId read as an integer. Ids that are null or not numeric count as
	 * Integer.MAX_VALUE, so they sort after numeric ids and compare equal to each other. For
	 * example, "3" versus "abc" gives 3 - 2147483647, which is negative, so "3" comes first.
	 */
	private class DBIndexComparator implements Comparator<DBIndex> {
		@Override
		public int compare(DBIndex o1, DBIndex o2) {
			int o1Id = Integer.MAX_VALUE;
			int o2Id = Integer.MAX_VALUE;
			try {
				// The empty catch keeps the MAX_VALUE default, so an unparsable id does not abort
				// the sort.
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

	/** 削除されたデータの格納 */
	private Set<DBIndex> removed;
	/** 追加されたデータの格納 */
	private Set<DBIndex> added;
	/** 変更されたデータの格納			key:変更前のデータ, value:変更後のデータ*/
	private Map<DBIndex, DBIndex> edited;

	/**
	 * コンストラクタ.
	 */
	public DBIndexConfirmationResult() {
		// These are hash-based, so entry equality follows DBIndex's equals and hashCode.
		removed = new HashSet<DBIndex>();
		added = new HashSet<DBIndex>();
		edited = new HashMap<DBIndex, DBIndex>();
	}

	/**
	 * 追加データの格納Setに指定のDBオブジェクトを格納.
	 * @param index 追加されたデータ
	 * @return 格納出来た場合は真、それ以外は偽
	 */
	public boolean addToAddedSet(DBIndex index) {
		return added.add(index);
	}

	/**
	 * 追加データの格納Setに指定のDBオブジェクトリストを格納.
	 * @param indexColl 追加されたデータリスト
	 * @return 格納出来た場合は真、それ以外は偽
	 */
	public boolean addToAddedSet(Collection<DBIndex> indexColl) {
		return added.addAll(indexColl);
	}

	/**
	 * 追加されたデータ一覧から指定のDBオブジェクトを削除.
	 * @param index 削除する対象のDBオブジェクト
	 * @return 削除されたデータがあった場合は真、それ以外は偽
	 */
	public boolean removeFromAddedSet(DBIndex index) {
		return added.remove(index);
	}

	/**
	 * 削除データの格納SetにDBオブジェクトを格納.
	 * @param index 削除されたDBオブジェクト
	 * @return 格納出来た場合は真、それ以外は偽
	 */
	public boolean addToRemovedSet(DBIndex index) {
		return removed.add(index);
	}

	/**
	 * 削除データの格納SetにDBオブジェクトリストを格納.
	 * @param indexColl DBオブジェクトリスト
	 * @return 格納出来た場合は真、それ以外は偽
	 */
	public boolean addToRemovedSet(Collection<DBIndex> indexColl) {
		return removed.addAll(indexColl);
	}

	/**
	 * 削除されたデータ一覧から指定のDBオブジェクトを削除.
	 * @param index 削除する対象のDBオブジェクト
	 * @return 削除されたデータがあった場合は真、それ以外は偽
	 */
	public boolean removeFromRemovedSet(DBIndex index) {
		return removed.remove(index);
	}

	/**
	 * 変更されたデータ一覧の格納MapにDBオブジェクトの組合せを格納.
	 * @param beforeIndex 変更前のDBオブジェクト
	 * @param afterIndex 変更後のDBオブジェクト
	 * @return beforeIndexに以前対応していたDBオブジェクト、無い場合はnull
	 */
	public DBIndex putToEditedMap(DBIndex beforeIndex, DBIndex afterIndex) {
		// A repeated beforeIndex replaces its earlier pairing, and that earlier value is returned
		// here.
		return edited.put(beforeIndex, afterIndex);
	}

	/**
	 * 変更されたデータ一覧の格納MapにDBオブジェクトの組合せを格納.
	 * @param indexMap 変更前後のDBオブジェクトの組合せを格納したMap
	 */
	public void putToEditedMap(Map<DBIndex, DBIndex> indexMap) {
		edited.putAll(indexMap);
	}

	/**
	 * 変更されたデータの格納MapからbeforeIndexと対応するDBオブジェクトを削除.
	 * @param beforeIndex 削除する対象のDBオブジェクト、探すためのKEYとして使われる
	 * @return 削除されたDBオブジェクト、存在しない場合はnull
	 */
	public DBIndex removeFromEditedMap(DBIndex beforeIndex) {
		return edited.remove(beforeIndex);
	}

	/**
	 * 格納されているMapより引数DBオブジェクトと対応する変更後のDBオブジェクトを取得.
	 * @param beforeIndex 対応関係のある変更前のDBオブジェクト
	 * @return beforeIndexに対応するDBオブジェクト、存在しない場合はnull
	 */
	public DBIndex getEditedDBIndex(DBIndex beforeIndex) {
		return edited.get(beforeIndex);
	}

	/**
	 * 変更データの変更前DBオブジェクトKeySetをリスト化した変更前データのDBオブジェクトリストを取得.
	 * @return 変更前DBオブジェクトリスト
	 */
	public List<DBIndex> getEditedDBIndexKeyList() {
		// Returns an unsorted copy of the keys, in HashMap order.
		return new ArrayList<DBIndex>(edited.keySet());
	}

	/**
	 * 追加されたDBオブジェクトのリストを取得.
	 * @return DBオブジェクトリスト、追加されたオブジェクト情報が無い場合はサイズ0のリスト
	 */
	public List<DBIndex> getAddedDBIndexList() {
		// Returns a copy sorted by numeric dbIndexId. An empty set gives an empty list.
		List<DBIndex> ret = new ArrayList<DBIndex>(added);
		Collections.sort(ret, new DBIndexComparator());
		return ret;
	}

	/**
	 * 削除されたDBオブジェクトのリストを取得.
	 * @return DBオブジェクトリスト、削除されたオブジェクト情報が無い場合はサイズ0のリスト
	 */
	public List<DBIndex> getRemovedDBIndexList() {
		List<DBIndex> ret = new ArrayList<DBIndex>(removed);
		Collections.sort(ret, new DBIndexComparator());
		return ret;
	}

}
