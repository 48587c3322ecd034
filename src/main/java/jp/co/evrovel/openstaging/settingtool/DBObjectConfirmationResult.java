package jp.co.evrovel.openstaging.settingtool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.evrovel.openstaging.connectmanager.model.DBObject;

/**
 * DBObject差分確認ダイアログで入力されたユーザの指示を保持.
 */
public class DBObjectConfirmationResult {

	/** 削除されたデータの格納 */
	private Set<DBObject> removed;
	/** 追加されたデータの格納 */
	private Set<DBObject> added;
	/** 変更されたデータの格納			key:変更前のデータ, value:変更後のデータ*/
	private Map<DBObject, DBObject> edited;

	/**
	 * コンストラクタ.
	 */
	public DBObjectConfirmationResult() {
		// These are hash-based, so duplicates are decided by DBObject's equals and hashCode.
		removed = new HashSet<DBObject>();
		added = new HashSet<DBObject>();
		edited = new HashMap<DBObject, DBObject>();
	}

	/**
	 * 追加データの格納Setに指定のDBオブジェクトを格納.
	 * @param dbObject 追加されたデータ
	 * @return 格納出来た場合は真、それ以外は偽
	 */
	public boolean addToAddedSet(DBObject dbObject) {
		return added.add(dbObject);
	}

	/**
	 * 追加データの格納Setに指定のDBオブジェクトリストを格納.
	 * @param dbObjectColl 追加されたデータリスト
	 * @return 格納出来た場合は真、それ以外は偽
	 */
	public boolean addToAddedSet(Collection<DBObject> dbObjectColl) {
		// Returns true if at least one element was new.
		return added.addAll(dbObjectColl);
	}

	/**
	 * 追加されたデータ一覧から指定のDBオブジェクトを削除.
	 * @param dbObject 削除する対象のDBオブジェクト
	 * @return 削除されたデータがあった場合は真、それ以外は偽
	 */
	public boolean removeFromAddedSet(DBObject dbObject) {
		return added.remove(dbObject);
	}

	/**
	 * 削除データの格納SetにDBオブジェクトを格納.
	 * @param dbObject 削除されたDBオブジェクト
	 * @return 格納出来た場合は真、それ以外は偽
	 */
	public boolean addToRemovedSet(DBObject dbObject) {
		return removed.add(dbObject);
	}

	/**
	 * 削除データの格納SetにDBオブジェクトリストを格納.
	 * @param dbObjectColl DBオブジェクトリスト
	 * @return 格納出来た場合は真、それ以外は偽
	 */
	public boolean addToRemovedSet(Collection<DBObject> dbObjectColl) {
		return removed.addAll(dbObjectColl);
	}

	/**
	 * 削除されたデータ一覧から指定のDBオブジェクトを削除.
	 * @param dbObject 削除する対象のDBオブジェクト
	 * @return 削除されたデータがあった場合は真、それ以外は偽
	 */
	public boolean removeFromRemovedSet(DBObject dbObject) {
		return removed.remove(dbObject);
	}

	/**
	 * 変更されたデータ一覧の格納MapにDBオブジェクトの組合せを格納.
	 * @param beforeDBObject 変更前のDBオブジェクト
	 * @param afterDBObject 変更後のDBオブジェクト
	 * @return beforeDBObjectに以前対応していたDBオブジェクト、無い場合はnull
	 */
	public DBObject putToEditedMap(DBObject beforeDBObject, DBObject afterDBObject) {
		// A repeated beforeDBObject replaces its earlier pairing, which is returned.
		return edited.put(beforeDBObject, afterDBObject);
	}

	/**
	 * 変更されたデータ一覧の格納MapにDBオブジェクトの組合せを格納.
	 * @param dbObjectMap 変更前後のDBオブジェクトの組合せを格納したMap
	 */
	public void putToEditedMap(Map<DBObject, DBObject> dbObjectMap) {
		edited.putAll(dbObjectMap);
	}

	/**
	 * 変更されたデータの格納MapからbeforeDBObjectと対応するDBオブジェクトを削除.
	 * @param beforeDBObject 削除する対象のDBオブジェクト、探すためのKEYとして使われる
	 * @return 削除されたDBオブジェクト、存在しない場合はnull
	 */
	public DBObject removeFromEditedMap(DBObject beforeDBObject) {
		return edited.remove(beforeDBObject);
	}

	/**
	 * 格納されているMapより引数DBオブジェクトと対応する変更後のDBオブジェクトを取得.
	 * @param beforeDBObject 対応関係のある変更前のDBオブジェクト
	 * @return beforeDBObjectに対応するDBオブジェクト、存在しない場合はnull
	 */
	public DBObject getEditedDBObject(DBObject beforeDBObject) {
		return edited.get(beforeDBObject);
	}

	/**
	 * 変更後のデータ一覧を取得.
	 * @return 変更後のデータ一覧Map、変更されたデータが無い場合は要素数0のMap
	 */
	public Map<DBObject, DBObject> getEditedDBObjectMap() {
		// Returns the internal map itself, not a copy, so changes made by the caller alter this
		// result.
		return edited;
	}

	/**
	 * 追加されたDBオブジェクトのリストを取得.
	 * @return DBオブジェクトリスト、追加されたオブジェクト情報が無い場合はサイズ0のリスト
	 */
	public List<DBObject> getAddedDBObjectList() {
		// Returns a copy in HashSet order. Unlike the column and index results, no sorting is
		// applied.
		return new ArrayList<DBObject>(added);
	}

	/**
	 * 削除されたDBオブジェクトのリストを取得.
	 * @return DBオブジェクトリスト、削除されたオブジェクト情報が無い場合はサイズ0のリスト
	 */
	public List<DBObject> getRemovedDBObjectList() {
		return new ArrayList<DBObject>(removed);
	}

}
