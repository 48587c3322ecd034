/*
 * Tracks how DB objects differ between two states: removed objects, added objects, unchanged
 * objects, and for each removed object a set of added objects that are candidates for what it
 * became. addCandidacyDBObject and addRemovedDBObject keep removedSet and candidacyMap in step,
 * while removeAddedDBObject strips an added object from every candidate set and
 * removeRemovedDBObject drops the object's map entry. The removed objects can be read split by
 * whether they still have candidates, and any object can be looked up by name without regard to
 * case, with removed first, then added, then unchanged.
 */
package jp.co.evrovel.openstaging.settingtool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.evrovel.openstaging.connectmanager.model.DBObject;

/**
 * DBObjectの差分を判定.
 *
 */
public class DBObjectDifference {

	/** 候補の格納			key:削除されたDBオブジェクト	value:候補のDBオブジェクト*/
	private Map<DBObject, Set<DBObject>> candidacyMap;
	/** 削除されたDBオブジェクト格納 */
	private Set<DBObject> removedSet;
	/** 追加されたDBオブジェクト格納 */
	private Set<DBObject> addedSet;
	/** 変更されなかったDBオブジェクト格納 */
	private Set<DBObject> notChangedSet;


	/**
	 * コンストラクタ.
	 */
	public DBObjectDifference() {
		// Hashtable rejects null keys and values, so passing null as the removed object to the
		// map-based methods throws NullPointerException.
		candidacyMap = new Hashtable<DBObject, Set<DBObject>>();
		removedSet = new HashSet<DBObject>();
		addedSet = new HashSet<DBObject>();
		notChangedSet = new HashSet<DBObject>();
	}

	/**
	 * 追加されたファイル一覧格納用に追加.
	 * @param dbObject 追加されたファイル
	 * @return 格納出来た場合は真、それ以外は偽
	 */
	public boolean addAddedDBObject(DBObject dbObject) {
		return addedSet.add(dbObject);
	}

	/**
	 * 削除され候補が無いものリストを取得.
	 * @return 削除されたファイルで候補が無いもの
	 */
	public List<DBObject> getRemovedDBObjectWithNoCandidacy() {
		List<DBObject> list = new ArrayList<DBObject>();
		Iterator<DBObject> it = removedSet.iterator();
		while (it.hasNext()) {
			DBObject removed = it.next();
			// A missing entry and an empty set both count as having no candidate; a set becomes
			// empty once removeCandidacyDBObject or removeAddedDBObject takes out its last member.
			Set<DBObject> candidacySet = candidacyMap.get(removed);
			if (candidacySet == null || candidacySet.isEmpty()) {
				list.add(removed);
			}
		}
		return list;
	}

	/**
	 * 候補一覧リストを取得.
	 * @param removed 削除されたファイル
	 * @return 候補一覧
	 */
	public List<DBObject>getCandidacyDBObjectList(DBObject removed) {
		// Always a new list, so an unknown removed object gives an empty list rather than null.
		ArrayList<DBObject> retList = new ArrayList<DBObject>();
		Set<DBObject> candidacySet = candidacyMap.get(removed);
		if (candidacySet != null) {
			retList.addAll(candidacySet);
		}
		return retList;
	}

	/**
	 * 削除され候補があるものリストを取得.
	 * @return 削除されたファイルで候補があるもの
	 */
	public List<DBObject> getRemovedDBObjectWithCandidacy() {
		List<DBObject> list = new ArrayList<DBObject>();
		Iterator<DBObject> it = removedSet.iterator();
		while (it.hasNext()) {
			DBObject removed = it.next();
			Set<DBObject> candidacySet = candidacyMap.get(removed);
			// The exact complement of the test in getRemovedDBObjectWithNoCandidacy, so the two
			// lists together cover removedSet with no overlap.
			if (candidacySet != null && !candidacySet.isEmpty()) {
				list.add(removed);
			}
		}
		return list;
	}

	/**
	 * 削除されたファイル一覧リストを取得.
	 * @return 削除されたリスト
	 */
	public List<DBObject> getRemovedDBObjectList() {
		return new ArrayList<DBObject>(removedSet);
	}

	/**
	 * 追加されたファイル一覧リストを取得.
	 * @return 追加されたリスト
	 */
	public List<DBObject> getAddedDBObjectList() {
		return new ArrayList<DBObject>(addedSet);
	}

	/**
	 * 候補を変更対象保持マップに追加.
	 * @param removed 削除されたファイル情報
	 * @param candidacy 候補のファイル情報
	 * @return 追加できたら true, それ以外は false
	 */
	public boolean addCandidacyDBObject(DBObject removed, DBObject candidacy) {
		// Both objects are added to their sets before the map is touched, so they appear in the
		// lists whatever the return value. A null candidacy is left out of both sets.
		removedSet.add(removed);
		if (candidacy != null) {
			addedSet.add(candidacy);
		}
		// The first call for a removed object creates its set and returns true even when candidacy
		// is null. Later calls return true only for a new candidate: add(R, A) gives true, then
		// add(R, A) gives false, then add(R, null) gives false.
		Set<DBObject> candidacySet = candidacyMap.get(removed);
		if (candidacySet == null) {
			candidacySet = new HashSet<DBObject>();
			if (candidacy != null) {
				candidacySet.add(candidacy);
			}
			candidacyMap.put(removed, candidacySet);
			return true;
		} else {
			return candidacy != null && candidacySet.add(candidacy);
		}
	}

	/**
	 * removedを変更対象保持マップに追加.
	 * @param removed 追加したいファイル情報
	 * @return 追加できたら true, それ以外は false
	 */
	public boolean addRemovedDBObject(DBObject removed) {
		removedSet.add(removed);
		// An entry made earlier by addCandidacyDBObject is kept as it is, so its candidates
		// survive and the call reports false.
		if (candidacyMap.containsKey(removed)) {
			return false;
		} else {
			candidacyMap.put(removed, new HashSet<DBObject>());
			return true;
		}
	}

	/**
	 * 指定したファイルの該当する候補を削除.
	 * @param removed 対象の削除されたファイル
	 * @param candidacy 候補のファイル
	 * @return 削除できたら true, それ以外は false
	 */
	public boolean removeCandidacyDBObject(DBObject removed, DBObject candidacy) {
		// Only the link is dropped: the candidate stays in addedSet and the removed object stays
		// in removedSet.
		Set<DBObject> candidacySet = candidacyMap.get(removed);
		if (candidacySet == null) {
			return false;
		}
		return candidacySet.remove(candidacy);
	}

	/**
	 * 指定したファイルの該当する削除されたファイルを削除.
	 * @param removed 削除されたファイル
	 * @return 削除できたら true, それ以外は false
	 */
	public boolean removeRemovedDBObject(DBObject removed) {
		// The map entry goes even if the object was not in removedSet; its candidates stay in
		// addedSet.
		candidacyMap.remove(removed);
		return removedSet.remove(removed);
	}

	/**
	 * 指定したファイルの該当する追加されたファイルを削除.
	 * @param added 追加されたファイル
	 * @return 削除できたら true, それ以外は false
	 */
	public boolean removeAddedDBObject(DBObject added) {
		// Every candidate set loses the object, which can leave a removed object with no
		// candidates and move it to the no-candidacy list; the return value reflects only
		// addedSet.
		Collection<Set<DBObject>> candidacyColl = candidacyMap.values();
		for (Iterator<Set<DBObject>> it = candidacyColl.iterator(); it.hasNext();) {
			Set<DBObject> set = it.next();
			if (set != null) {
				set.remove(added);
			}
		}
		return addedSet.remove(added);
	}

	/**
	 * 変更されなかった対象を保持マップに追加.
	 * @param dbObject 追加したいファイル情報
	 * @return 追加できたら true, それ以外は false
	 */
	public boolean addNotChangedDBObject(DBObject dbObject) {
		return notChangedSet.add(dbObject);
	}

	/**
	 * 変更されなかった対象保持マップから削除.
	 * @param dbObject 削除したいファイル情報
	 * @return 削除できたら true, それ以外は false
	 */
	public boolean removeNotChangedDBObject(DBObject dbObject) {
		return notChangedSet.remove(dbObject);
	}

	/**
	 * 同じく変更されなかったファイル一覧リストを取得.
	 * @return 変更されなかったファイル一覧
	 */
	public List<DBObject> getNotChangedDBObjectList(){
		// Ids are compared as integers, so "9" sorts before "10"; an id that Integer.parseInt
		// cannot read, null included, throws NumberFormatException.
		List<DBObject> list = new ArrayList<DBObject>(notChangedSet);
		Collections.sort(list, new Comparator<DBObject>(){
			@Override
			public int compare(DBObject o1, DBObject o2) {
				int id1 = Integer.parseInt(o1.dbObjectId);
				int id2 = Integer.parseInt(o2.dbObjectId);
				return id1 - id2;
			}

		});
		return list;
	}

	/**
	 * Same case-insensitive scan by dbObjectName as the other finders; an object whose name is
	 * null never matches.
	 */
	public DBObject findRemovedDBObject(String objectName) {
		if (objectName == null) {
			return null;
		}
		for (DBObject dbObject : removedSet) {
			if (objectName.equalsIgnoreCase(dbObject.dbObjectName)) {
				return dbObject;
			}
		}
		return null;
	}

	public DBObject findAddedDBObject(String objectName) {
		if (objectName == null) {
			return null;
		}
		for (DBObject dbObject : addedSet) {
			if (objectName.equalsIgnoreCase(dbObject.dbObjectName)) {
				return dbObject;
			}
		}
		return null;
	}

	public DBObject findNotChangedDBObject(String objectName) {
		if (objectName == null) {
			return null;
		}
		for (DBObject dbObject : notChangedSet) {
			if (objectName.equalsIgnoreCase(dbObject.dbObjectName)) {
				return dbObject;
			}
		}
		return null;
	}

	public DBObject findDBObject(String objectName) {
		DBObject dbObject;
		dbObject = findRemovedDBObject(objectName);
		if (dbObject != null) {
			return dbObject;
		}
		dbObject = findAddedDBObject(objectName);
		if (dbObject != null) {
			return dbObject;
		}
		return findNotChangedDBObject(objectName);
	}

	@Override
	public boolean equals(Object object) {
		if (object == null || !(object instanceof DBObjectDifference)) {
			return false;
		}
		DBObjectDifference difference = (DBObjectDifference)object;
		// Maps are equal when they have the same size, each key is present in both, and each key's
		// candidate sets have equal size with every member of one contained in the other.
		if (candidacyMap.size() != difference.candidacyMap.size()) {
			return false;
		}
		Set<DBObject> dbObjectSet = candidacyMap.keySet();
		DBObject dbObject;
		Set<DBObject> candidacySet1;
		Set<DBObject> candidacySet2;
		for (Iterator<DBObject> it = dbObjectSet.iterator(); it.hasNext();) {
			dbObject = it.next();
			if (!difference.candidacyMap.containsKey(dbObject)) {
				return false;
			}
			candidacySet1 = candidacyMap.get(dbObject);
			candidacySet2 = difference.candidacyMap.get(dbObject);
			if (candidacySet1.size() != candidacySet2.size()) {
				return false;
			}
			DBObject candidacy;
			for (Iterator<DBObject> it1 = candidacySet1.iterator(); it1.hasNext();) {
				candidacy = it1.next();
				if (!candidacySet2.contains(candidacy)) {
					return false;
				}
			}
		}
		if (!addedSet.equals(difference.addedSet)) {
			return false;
		}
		if (!removedSet.equals(difference.removedSet)) {
			return false;
		}
		if (!notChangedSet.equals(difference.notChangedSet)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// notChangedSet is left out of the sum; equal instances still hash alike, because equals
		// compares every part that is summed.
		return candidacyMap.hashCode() + addedSet.hashCode() + removedSet.hashCode();
	}

}
