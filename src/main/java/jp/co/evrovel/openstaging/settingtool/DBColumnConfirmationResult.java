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

import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;

/**
 * DBColumn差分確認ダイアログで入力されたユーザの指示を保持.
 */
public class DBColumnConfirmationResult {
	/**
	 * Orders columns by dbColumnNo ascending. For example, numbers 2 and 5 give 2 - 5 = -3, so 2
	 * comes first.
	 */
	private class DBColumnComparator implements Comparator<DBColumn> {
		@Override
		public int compare(DBColumn o1, DBColumn o2) {
			return o1.dbColumnNo - o2.dbColumnNo;
		}
	}

	/** 削除されたデータの格納 */
	private Set<DBColumn> removed;
	/** 追加されたデータの格納 */
	private Set<DBColumn> added;
	/** 変更されたデータの格納			key:変更前のデータ, value:変更後のデータ*/
	private Map<DBColumn, DBColumn> edited;

	/**
	 * コンストラクタ.
	 */
	public DBColumnConfirmationResult() {
		// These are hash-based, so duplicates are judged by DBColumn's equals and hashCode. All
		// three containers start empty, never null.
		removed = new HashSet<DBColumn>();
		added = new HashSet<DBColumn>();
		edited = new HashMap<DBColumn, DBColumn>();
	}

	/**
	 * 追加データの格納Setに指定のDBオブジェクトを格納.
	 * @param column 追加されたデータ
	 * @return 格納出来た場合は真、それ以外は偽
	 */
	public boolean addToAddedSet(DBColumn column) {
		// Returns false when an equal column is already present, and the set is left unchanged.
		return added.add(column);
	}

	/**
	 * 追加データの格納Setに指定のDBオブジェクトリストを格納.
	 * @param columnColl 追加されたデータリスト
	 * @return 格納出来た場合は真、それ以外は偽
	 */
	public boolean addToAddedSet(Collection<DBColumn> columnColl) {
		// Returns true if at least one element was new. A null collection throws
		// NullPointerException.
		return added.addAll(columnColl);
	}

	/**
	 * 追加されたデータ一覧から指定のDBオブジェクトを削除.
	 * @param column 削除する対象のDBオブジェクト
	 * @return 削除されたデータがあった場合は真、それ以外は偽
	 */
	public boolean removeFromAddedSet(DBColumn column) {
		return added.remove(column);
	}

	/**
	 * 削除データの格納SetにDBオブジェクトを格納.
	 * @param column 削除されたDBオブジェクト
	 * @return 格納出来た場合は真、それ以外は偽
	 */
	public boolean addToRemovedSet(DBColumn column) {
		return removed.add(column);
	}

	/**
	 * 削除データの格納SetにDBオブジェクトリストを格納.
	 * @param columnColl DBオブジェクトリスト
	 * @return 格納出来た場合は真、それ以外は偽
	 */
	public boolean addToRemovedSet(Collection<DBColumn> columnColl) {
		return removed.addAll(columnColl);
	}

	/**
	 * 削除されたデータ一覧から指定のDBオブジェクトを削除.
	 * @param column 削除する対象のDBオブジェクト
	 * @return 削除されたデータがあった場合は真、それ以外は偽
	 */
	public boolean removeFromRemovedSet(DBColumn column) {
		return removed.remove(column);
	}

	/**
	 * 変更されたデータ一覧の格納MapにDBオブジェクトの組合せを格納.
	 * @param beforeColumn 変更前のDBオブジェクト
	 * @param afterColumn 変更後のDBオブジェクト
	 * @return beforeColumnに以前対応していたDBオブジェクト、無い場合はnull
	 */
	public DBColumn putToEditedMap(DBColumn beforeColumn, DBColumn afterColumn) {
		// Putting the same beforeColumn again replaces its earlier pairing, and that earlier value
		// is returned.
		return edited.put(beforeColumn, afterColumn);
	}

	/**
	 * 変更されたデータ一覧の格納MapにDBオブジェクトの組合せを格納.
	 * @param dbColumnMap 変更前後のDBオブジェクトの組合せを格納したMap
	 */
	public void putToEditedMap(Map<DBColumn, DBColumn> dbColumnMap) {
		edited.putAll(dbColumnMap);
	}

	/**
	 * 変更されたデータの格納MapからbeforeColumnと対応するDBオブジェクトを削除.
	 * @param beforeColumn 削除する対象のDBオブジェクト、探すためのKEYとして使われる
	 * @return 削除されたDBオブジェクト、存在しない場合はnull
	 */
	public DBColumn removeFromEditedMap(DBColumn beforeColumn) {
		return edited.remove(beforeColumn);
	}

	/**
	 * 格納されているMapより引数DBオブジェクトと対応する変更後のDBオブジェクトを取得.
	 * @param beforeColumn 対応関係のある変更前のDBオブジェクト
	 * @return beforeColumnに対応するDBオブジェクト、存在しない場合はnull
	 */
	public DBColumn getEditedDBColumn(DBColumn beforeColumn) {
		return edited.get(beforeColumn);
	}

	/**
	 * 変更データの変更前DBオブジェクトKeySetをリスト化した変更前データのDBオブジェクトリストを取得.
	 * @return 変更前DBオブジェクトリスト
	 */
	public List<DBColumn> getEditedDBColumnKeyList() {
		// Returns a copy of the keys in HashMap order, not sorted. Changing the list does not
		// change the map.
		return new ArrayList<DBColumn>(edited.keySet());
	}

	/**
	 * 追加されたDBオブジェクトのリストを取得.
	 * @return DBオブジェクトリスト、追加されたオブジェクト情報が無い場合はサイズ0のリスト
	 */
	public List<DBColumn> getAddedDBColumnList() {
		// Returns a copy sorted by dbColumnNo, so the order does not depend on hash order. An
		// empty set gives an empty list.
		List<DBColumn> ret = new ArrayList<DBColumn>(added);
		Collections.sort(ret, new DBColumnComparator());
		return ret;
	}

	/**
	 * 削除されたDBオブジェクトのリストを取得.
	 * @return DBオブジェクトリスト、削除されたオブジェクト情報が無い場合はサイズ0のリスト
	 */
	public List<DBColumn> getRemovedDBColumnList() {
		List<DBColumn> ret = new ArrayList<DBColumn>(removed);
		Collections.sort(ret, new DBColumnComparator());
		return ret;
	}
}
