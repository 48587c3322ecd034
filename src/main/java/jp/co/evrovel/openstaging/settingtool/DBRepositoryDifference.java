/*
 * Compares a stored (setting) repository with a freshly read (current) one by name. It records
 * what was removed, added or kept for whole objects and, for each kept object, for its columns and
 * its indexes. createDBRepositoryDifference matches objects by name and treats a type change as a
 * removal plus an addition. It asks createDBColumnDifference and createDBIndexDifference for
 * per-object diffs, which come back null when nothing was added or removed. Afterwards, each
 * removed and added pair whose column names line up under compareDBObject is recorded as a
 * candidate pair. Both repositories are kept so that DBRepositoryAdjuster can later copy stored
 * ids onto current objects.
 */
package jp.co.evrovel.openstaging.settingtool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBRepository;

/**
 * DBObjectDifference、DBColumnDifference、DBIndexDifference を複合して、DBリポジトリの差異を表すクラス.<br>
 * <li>DBRepositoryDifference ： DBリポジトリ全体</li>
 *     <ul>
 *     <li>　DBObjectDifference ： DBオブジェクト全体</li>
 *     <li>　DBColumnDifference ： あるDBオブジェクトのカラム全体</li>
 *     <li>　DBIndexDifference ： あるDBオブジェクトのインデックス全体</li>
 *     </ul>
 */
public class DBRepositoryDifference {
    // DBリポジトリ全体を比較する
    private DBRepository settingDBRepository = null;
    /**
     * Both repositories are set only by the two-argument constructor and are returned as is by
     * their getters.
     */
    private DBRepository currentDBRepository = null;


    // DBオブジェクト全体
    private DBObjectDifference dbObjectDiff = null;

    // あるDBオブジェクトのカラム全体
    // Key...DBオブジェクト名, Value...カラムの比較結果
    private Map<String, DBColumnDifference> dbColumnDiffMap = new TreeMap<String, DBColumnDifference>();

    //あるDBオブジェクトのインデックス全体
    // Key...DBオブジェクト名, Value...インデックスの比較結果
    private Map<String, DBIndexDifference> dbIndexDiffMap = new TreeMap<String, DBIndexDifference>();



    /**
     * 既存のDBリポジトリから読みだしたDBリポジトリと、コンテキスト設定ファイル(*-context.xml)の属性に
     * 対する実ベンダーの属性を比較した結果から、DBリポジトリの差異を生成するインスタンスを作成します.
     *
     * @param settingDBRepository 既存のDBリポジトリから読みだしたDBリポジトリ
     * @param currentDBRepository コンテキスト設定ファイル(*-context.xml)の属性に対し、実際に読み込んだ属性
     * @return DBリポジトリの差異
     * @throws IllegalArgumentException 引数が null の場合
     */
    public static DBRepositoryDifference createDBRepositoryDifference(DBRepository settingDBRepository, DBRepository currentDBRepository) throws Exception {
        // Neither repository may be null; each is iterated and searched below.
        if (settingDBRepository == null || currentDBRepository == null) {
            throw new IllegalArgumentException();
        }

        // ここに比較結果を入れていく
        DBRepositoryDifference repositoryDiff = new DBRepositoryDifference(settingDBRepository, currentDBRepository);

        // ここからオブジェクト差分を取得
        DBObjectDifference dbObjectDiff = new DBObjectDifference();
        repositoryDiff.setDBObjectDifference(dbObjectDiff);

        List<DBObject> settingObjList = settingDBRepository.getDBObjectList(); // 初期値
        List<DBObject> currentObjList = currentDBRepository.getDBObjectList(); // 変更値

        // Each setting object is looked up in the current repository by name.
        for (DBObject settingObj : settingObjList) {

            // 同名のオブジェクトが存在するかを判断
            DBObject match = currentDBRepository.findDBObject(settingObj.dbObjectName);

            // 存在しない場合
            if (match == null) {
                // 削除対象のオブジェクトリストに移す
                dbObjectDiff.addRemovedDBObject(settingObj);
                continue;
            }

            // オブジェクトタイプが異なる場合
            if (!settingObj.dbObjectType.equalsIgnoreCase(match.dbObjectType)) {
                // 設定オブジェクトを削除オブジェクトに、現在のオブジェクトを追加オブジェクトに移す
                dbObjectDiff.addRemovedDBObject(settingObj);
                // Object types are compared ignoring case, so only a real type change lands here;
                // no column or index diff is made for such an object.
                dbObjectDiff.addAddedDBObject(match);
                continue;
            }


            // 次はカラムごとの差分を取得
            DBColumnDifference dbColumnDiff = createDBColumnDifference(settingObj, match);

            // 次はインデックスごとの差分を取得
            DBIndexDifference dbIndexDiff = createDBIndexDifference(settingObj, match);


            // A null diff means no same-named entry was added or removed; differences inside a
            // column or index that keeps its name are not examined by these methods.
            if (dbColumnDiff == null && dbIndexDiff == null) {                          // カラムもインデックスも更新対象ではない場合

                // 変更されなかったオブジェクトリストに移す
                dbObjectDiff.addNotChangedDBObject(match);

            } else if (dbColumnDiff == null) {                                          // カラムのみ更新対象ではない場合
                // 変更されなかったオブジェクトリストに移し、インデックス対比オブジェクトに移す
                dbObjectDiff.addNotChangedDBObject(match);

                // An index-only change is recorded both as a kept object and as an index diff.
                repositoryDiff.putDBIndexDifference(dbIndexDiff);

            } else if (dbIndexDiff == null) {                                          // インデックスのみ更新対象ではない場合
                // カラム対比オブジェクトに移す
                repositoryDiff.putDBColumnDifference(dbColumnDiff);

            } else {                                                                   // カラムとインデックスともに更新対象の場合
                // カラム対比オブジェクトに移し、インデックス対比オブジェクトに移す
                repositoryDiff.putDBColumnDifference(dbColumnDiff);

                repositoryDiff.putDBIndexDifference(dbIndexDiff);

            }

        }

        // 設定側に存在しないオブジェクトは新規追加
        for (DBObject currentObj : currentObjList) {

            // 同名のオブジェクトが存在するかを判断
            DBObject match = settingDBRepository.findDBObject(currentObj.dbObjectName);

            // 存在しない場合
            if (match == null) {
                // 追加対象のオブジェクトリストに移す
                dbObjectDiff.addAddedDBObject(currentObj);
                continue;
            }
        }



        // 削除・追加オブジェクト一覧を事前に取得
        // 削除候補
        List<DBObject> removedList = dbObjectDiff.getRemovedDBObjectList();
        // 追加候補
        List<DBObject> addedList = dbObjectDiff.getAddedDBObjectList();

        // カラム構成が一致する削除・追加の組を候補とする
        for (DBObject removed : removedList) {
            // Every removed object is tried against every added one, so one object can pair with
            // several. A setting object whose type changed but whose columns did not is paired
            // with its own current version.
            for (DBObject added : addedList) {
                if (compareDBObject(removed, added)) {
                    dbObjectDiff.addCandidacyDBObject(removed, added);
                }
            }
        }


        return repositoryDiff;
    }

    /**
     * 2つのDBオブジェクトのカラムの差異を生成します.
     * @param settingObj 1つ目のDBオブジェクト(初期値)
     * @param currentObj 2つ目のDBオブジェクト(変更値)
     * @return カラムの差異
     * @throws Exception
     */
    private static DBColumnDifference createDBColumnDifference(DBObject settingObj, DBObject currentObj) throws Exception {
        // The diff is created from the setting-side object.
        DBColumnDifference diff = new DBColumnDifference(settingObj);

        List<DBColumn> settingColumnList = settingObj.getColumnList();
        List<DBColumn> currentColumnList = currentObj.getColumnList();

        // Kept columns are recorded from the setting side, so they carry stored ids.
        for (DBColumn settingColumn : settingColumnList) {

            // 同名のカラムが存在するかを判断
            DBColumn match = currentObj.findColumn(settingColumn.dbColumnName);

            if (match == null) {
                // 削除だけ判断したいので、削除リストにのみ追加
                diff.addToRemovedSet(settingColumn);
            } else {
                diff.addToNotChangedSet(settingColumn);
            }
        }

        // 設定側に存在しないカラムは新規追加
        for (DBColumn currentColumn : currentColumnList) {

            // 同名のカラムが存在するかを判断
            DBColumn match = settingObj.findColumn(currentColumn.dbColumnName);
            if (match == null) {
                // 追加だけ判断したいので、追加リストにのみ追加
                diff.addToAddedSet(currentColumn);
            }
        }

        // Only additions or removals make the diff count; a diff with nothing but kept columns
        // comes back as null.
        if (!diff.getAddedList().isEmpty() || !diff.getRemovedList().isEmpty()) {
            // どれかが更新対象
            return diff;
        } else {
            // どれも更新対象ではない
            return null;
        }
    }




    /**
     * 2つのDBオブジェクトのインデックスの差異を生成します.
     * @param settingObj 1つ目のDBオブジェクト(初期値)
     * @param currentObj 2つ目のDBオブジェクト(変更値)
     * @return インデックスの差異
     * @throws Exception
     */
    private static DBIndexDifference createDBIndexDifference(DBObject settingObj, DBObject currentObj) throws Exception {
        DBIndexDifference diff = new DBIndexDifference(settingObj);

        List<DBIndex> settingIndexList = settingObj.getIndexList();
        List<DBIndex> currentIndexList = currentObj.getIndexList();

        for (DBIndex settingIndex : settingIndexList) {

            // 同名のインデックスが存在するかを判断
            DBIndex match = currentObj.findIndex(settingIndex.dbIndexName);

            // Removals are only those setting indexes with no same-named current index.
            if (match == null) {
                // 削除だけ判断したいので、削除リストにのみ追加
                diff.addToRemovedSet(settingIndex);
            } else {
                // The setting-side index is stored, so it carries its stored id.
                diff.addToNotChangedSet(settingIndex);
            }
        }

        // 設定側に存在しないインデックスは新規追加
        for (DBIndex currentIndex : currentIndexList) {

            // 同名のインデックスが存在するかを判断
            DBIndex match = settingObj.findIndex(currentIndex.dbIndexName);
            if (match == null) {
                // 追加だけ判断したいので、追加リストにのみ追加
                diff.addToAddedSet(currentIndex);
            }
        }

        // Same rule as for columns: only additions or removals make a non-null result.
        if (!diff.getAddedList().isEmpty() || !diff.getRemovedList().isEmpty()) {
            // どれかが更新対象
            return diff;
        } else {
            // どれも更新対象ではない
            return null;
        }

    }

    /**
     * True when both objects have the same number of columns with the same names in the same
     * order, ignoring case. For example, [ID, NAME] matches [id, name] but not [NAME, ID], and a
     * null name matches only another null.
     */
    private static boolean compareDBObject(DBObject o1, DBObject o2) throws Exception {
        List<DBColumn> o1ColumnList = o1.getColumnList();
        List<DBColumn> o2ColumnList = o2.getColumnList();

        int size = o1ColumnList.size();

        // The early size check also keeps get(i) within range for o2.
        if (size != o2ColumnList.size()) return false;

        for (int i = 0; i < size; i++) {
            String o1ColumnName = o1ColumnList.get(i).dbColumnName;
            String o2ColumnName = o2ColumnList.get(i).dbColumnName;

            if (!(o1ColumnName == null ? o2ColumnName == null : o1ColumnName.equalsIgnoreCase(o2ColumnName))) return false;
        }

        return true;
    }



    /**
     * Private, so instances are made inside the class through the two-argument constructor.
     */
    private DBRepositoryDifference() {
        // nop
    }

    private DBRepositoryDifference(DBRepository settingDBRepository, DBRepository currentDBRepository) {
        this.settingDBRepository = settingDBRepository;
        this.currentDBRepository = currentDBRepository;
    }


    /**
     * DBオブジェクトの差異を追加する.<br>
     * 既存の差異が存在する場合は上書きされます.<br>
     * @param dbObjectDif DBオブジェクトの差異
     */
    public void setDBObjectDifference(DBObjectDifference dbObjectDif) {
        this.dbObjectDiff = dbObjectDif;
    }

    /**
     * DBオブジェクトの差異を取得する.
     * @return DBオブジェクトの差異
     */
    public DBObjectDifference getDBObjectDifference() {
        return this.dbObjectDiff;
    }



    /**
     * あるDBオブジェクトに対してのカラムの差異を追加する.<br>
     * すでに同じ差異の情報があれば上書きされます.<br>
     * @param dbColumnDiff カラムの差異
     * @return
     */
    public DBColumnDifference putDBColumnDifference(DBColumnDifference dbColumnDiff) {
        // Stored under the diff's object name; the diff previously held for that name, or null, is
        // returned.
        return this.dbColumnDiffMap.put(dbColumnDiff.getDBObjectName(), dbColumnDiff);
    }

    /**
     * あるDBオブジェクトに対してのカラムの差異を削除する.
     * @param key
     * @return
     */
    public DBColumnDifference removeDBColumnDifference(String key) {
        return this.dbColumnDiffMap.remove(key);
    }

    /**
     * あるDBオブジェクトに対してのカラムの差異を取得する.
     * @param key
     * @return カラムの差異
     */
    public DBColumnDifference getDBColumnDifference(String key) {
        return this.dbColumnDiffMap.get(key);
    }

    /**
     * 対象のDBオブジェクト名リストを取得する.
     * @return 対象のリスト
     */
    public List<String> getDBColumnDifferenceKeyList() {
        // The TreeMap gives this copy in sorted, case-sensitive String order of object names.
        return new ArrayList<String>(this.dbColumnDiffMap.keySet());
    }


    /**
     * Map<String, DBColumnDifference> を取得する.<br>
     * @return
     */
    public Map<String, DBColumnDifference> getDBColumnDifferenceMap() {
        // Returns the live map, so changes made through it alter this difference; the key list
        // method returns a copy instead.
        return this.dbColumnDiffMap;
    }



    /**
     * あるDBオブジェクトに対してのインデックスの差異を追加する.<br>
     * すでに同じ差異の情報があれば上書きされます.<br>
     * @param dbIndexDiff インデックスの差異
     * @return
     */
    public DBIndexDifference putDBIndexDifference(DBIndexDifference dbIndexDiff) {
        // Stored under the diff's object name, replacing any earlier index diff for that name.
        return this.dbIndexDiffMap.put(dbIndexDiff.getDBObjectName(), dbIndexDiff);
    }

    /**
     * あるDBオブジェクトに対してのインデックスの差異を削除する.
     * @param key
     * @return
     */
    public DBIndexDifference removeDBIndexDifference(String key) {
        return this.dbIndexDiffMap.remove(key);
    }

    /**
     * あるDBオブジェクトに対してのインデックスの差異を取得する.
     * @param key
     * @return インデックスの差異
     */
    public DBIndexDifference getDBIndexDifference(String key) {
        return this.dbIndexDiffMap.get(key);
    }

    /**
     * Map<String, DBIndexDifference> を取得する.<br>
     * @return
     */
    public Map<String, DBIndexDifference> getDBIndexDifferenceMap() {
        // Also the live map, not a copy.
        return this.dbIndexDiffMap;
    }



    /**
     * 対象のDBオブジェクト名リストを取得する.
     * @return 対象のリスト
     */
    public List<String> getDBIndexDifferenceKeyList() {
        return new ArrayList<String>(this.dbIndexDiffMap.keySet());
    }


    /**
     * 現在のDBリポジトリを取得する.
     * @return
     */
    public DBRepository getCurrentDBRepository() {
        return this.currentDBRepository;
    }

    /**
     * 設定DBリポジトリを取得する.
     * @return
     */
    public DBRepository getSettingDBRepository() {
        return this.settingDBRepository;
    }
}
