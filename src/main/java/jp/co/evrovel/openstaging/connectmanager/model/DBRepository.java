/*
 * Holds DB object definitions in a hash set and offers lookup by exact id or case-insensitive
 * name, removal by id or by object, and sorted copies ordered by numeric id or by name. Uniqueness
 * on insert rests on DBObject's equals and hashCode, while lookups scan the whole set linearly.
 * The id-sorted copy also drives equals, so two repositories compare equal when their members
 * match pairwise in id order.
 */
package jp.co.evrovel.openstaging.connectmanager.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 外部定義(=DB)を格納する Repository.
 */
public class DBRepository {

    /**
     * Orders by the numeric value of dbObjectId, so "10" sorts after "9"; an id that is not a
     * decimal integer makes sorting throw NumberFormatException.
     */
    private class DBObjectComparator implements Comparator<DBObject> {
        @Override
        public int compare(DBObject o1, DBObject o2) {
            int id1 = Integer.parseInt(o1.dbObjectId);
            int id2 = Integer.parseInt(o2.dbObjectId);
            return id1 - id2;
        }
    }

    /**
     * Orders by name ignoring case, so "abc" and "ABC" compare as equal; because Collections.sort
     * is stable, such ties keep the order in which the set yielded them.
     */
    private class DBObjectNameComparator implements Comparator<DBObject> {
        @Override
        public int compare(DBObject o1, DBObject o2) {
            return o1.dbObjectName.compareToIgnoreCase(o2.dbObjectName);
        }
    }

    /** 外部定義が格納されるセット */
    private Set<DBObject> dbObjectSet = new HashSet<DBObject>();

    /**
     * DBオブジェクトを登録する.
     * @param dbObject DBオブジェクト
     * @return DBオブジェクトを登録できたら true、だめなら false
     * @exception IllegalArgumentException dbObject が null
     */
    public boolean addDBObject(final DBObject dbObject) {
        if (dbObject == null) {
            throw new IllegalArgumentException();
        }

        // Returns false and leaves the set unchanged when an equal object is already present.
        return dbObjectSet.add(dbObject);
    }

    /**
     * 指定したIDのDBオブジェクトを返す.
     * @param dbObjectId DBオブジェクト設定ID
     * @return 条件に合う DBオブジェクト
     * @exception IllegalArgumentException dbObjectId が null
     */
    public DBObject getDBObject(final String dbObjectId) {
        if (dbObjectId == null) {
            throw new IllegalArgumentException();
        }

        // Linear scan; if several objects share the id, which one is returned follows hash
        // iteration order. Returns null when none matches.
        for (DBObject dbObject : dbObjectSet) {
            if (dbObjectId.equals(dbObject.dbObjectId)) {
                return dbObject;
            }
        }

        return null;
    }
    
    /**
     * 指定された名称に一致するDBオブジェクトを返す.
     * 
     * @param dbObjectName
     *            DBオブジェクト設定名
     * @return 条件に合う DBオブジェクト。該当するオブジェクトが存在しない場合、nullを返す。
     */
    public DBObject findDBObject(String dbObjectName){
        if (dbObjectName == null) {
            throw new IllegalArgumentException();
        }
        
        for (DBObject dbObject : dbObjectSet) {
            // A stored object whose dbObjectName is null simply fails the match, since
            // equalsIgnoreCase returns false for null.
            if (dbObjectName.equalsIgnoreCase(dbObject.dbObjectName)) {
                return dbObject;
            }
        }
        return null;
    }

    /**
     * ソートされたDBオブジェクト一覧を返す。
     * この一覧はコピーオブジェクトのため、変更してもこのクラスには影響ない。
     * @return ソートされたDBオブジェクト一覧
     */
    public List<DBObject> getDBObjectList() {
        List<DBObject> retList = new ArrayList<DBObject>(dbObjectSet);
        // Sorted by numeric id, so ids "2", "10", "1" come back as 1, 2, 10.
        Collections.sort(retList, new DBObjectComparator());
        return retList;
    }

    /**
     * 変更可能な
     * ソートされたDBオブジェクト一覧を返す。
     * この一覧はコピーオブジェクトのため、変更してもこのクラスには影響ない。
     * @return ソートされたDBオブジェクト一覧
     */
    public List<DBObject> getSortedDBObjectListByName() {
        List<DBObject> retList = new ArrayList<DBObject>(dbObjectSet);
        Collections.sort(retList, new DBObjectNameComparator());
        return retList;
    }

    /**
     * 指定した設定IDのDBオブジェクトを削除する.
     * @param dbObjectId DBオブジェクト設定ID
     * @return 削除したDBオブジェクト。dbObjectIdが見つからなかった場合null。
     */
    public DBObject removeDBObject(final String dbObjectId) {
        if (dbObjectId == null) {
            throw new IllegalArgumentException();
        }

        for (DBObject dbObject : dbObjectSet) {
            if (dbObjectId.equals(dbObject.dbObjectId)) {
                // Returning straight after remove ends the loop, so the set is never iterated
                // again after being modified.
                if (dbObjectSet.remove(dbObject)) {
                    return dbObject;
                }
                return null;
            }
        }

        return null;
    }

    /**
     * 指定したDBオブジェクトを削除する.
     * @param dbObject DBオブジェクト
     * @return このリポジトリに指定したDBオブジェクトが含まれており、削除したらtrue
     * @exception IllegalArgumentException dbObject が null
     */
    public boolean removeDBObject(DBObject dbObject) {
        if (dbObject == null) {
            throw new IllegalArgumentException();
        }

        return dbObjectSet.remove(dbObject);
    }

    public boolean equals(Object object) {
        if (object == null || !(object instanceof DBRepository)) return false;
        DBRepository dbRepository = (DBRepository)object;
        int size = dbObjectSet.size();
        // Sizes are checked first so the pairwise loop below can index both lists with the same
        // bound.
        if (size != dbRepository.dbObjectSet.size()) return false;
        List<DBObject> dbObjectList1 = getDBObjectList();
        List<DBObject> dbObjectList2 = dbRepository.getDBObjectList();
        for (int i=0; i<size; i++) {
            DBObject dbObject1 = dbObjectList1.get(i);
            DBObject dbObject2 = dbObjectList2.get(i);
            // Elements are compared with DBObject.equals at each position of the two id-sorted
            // lists.
            if (dbObject1 == null ? dbObject2 != null : !dbObject1.equals(dbObject2)) return false;
        }
        return true;
    }

    public int hashCode() {
        // The set's hash is the sum of its member hashes, so it does not depend on insertion
        // order.
        return dbObjectSet.hashCode();
    }
}
