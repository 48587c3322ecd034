/*
 * Builds a new DBRepository from a confirmed comparison so that stored ids carry over. Unchanged
 * and edited objects inherit ids from their stored counterparts, while added objects, columns and
 * indexes get fresh numbers. adjustDBRepository works in three passes over the confirmation
 * result: whole objects, then per-object column results, then per-object index results. Each pass
 * reads the setting (stored) and current (read) repositories held by its DBRepositoryDifference.
 * copyId pairs a source and a destination object by column and index name, and nextId supplies
 * every increment. Each pass changes the model objects it is given before adding them to the
 * result, so the inputs are altered as a side effect.
 */
package jp.co.evrovel.openstaging.settingtool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBRepository;

/**
 * Holds only static methods and no fields, so nothing is kept between calls.
 */
public class DBRepositoryAdjuster {

    /**
     * DBリポジトリ同士の比較結果を元に、余分な差異をなくした新しい DBRepository を生成する.<br>
     *
     * @param dbRepositoryConfirmationResult DBリポジトリの確認結果
     * @return DBリポジトリ
     * @throws Exception
     */
    public static DBRepository adjustDBRepository(DBRepositoryConfirmationResult dbRepositoryConfirmationResult) throws Exception {
        // Only a null result is checked; the difference and the object-level result are
        // dereferenced without checks, so both must be set before calling.
        if (dbRepositoryConfirmationResult == null) {
            throw new IllegalArgumentException();
        }

        DBRepository retRepository = new DBRepository();

        // 比較結果の取得
        DBRepositoryDifference dbRepositoryDiff = dbRepositoryConfirmationResult.getDBRepositoryDifference();
        // Ids are taken from the setting side and written onto the matching current-side objects.
        DBRepository settingDBRepository = dbRepositoryDiff.getSettingDBRepository(); // 設定値
        DBRepository currentDBRepository = dbRepositoryDiff.getCurrentDBRepository(); // 現状値


        // 1. DBオブジェクトレベル
        // 変化しなかったDBオブジェクト
        List<DBObject> notChangedList = dbRepositoryDiff.getDBObjectDifference().getNotChangedDBObjectList();
        // Each object here is looked up by name in the setting repository to serve as the id
        // source; the lookup result goes to copyId unchecked, so a same-named stored object is
        // expected to exist.
        for (DBObject dbObject : notChangedList) {
            DBObject settingObj = settingDBRepository.findDBObject(dbObject.dbObjectName);
            copyId(settingObj, dbObject);  // ID をコピーする
            retRepository.addDBObject(dbObject);
        }

        // 変更されたDBオブジェクトのリスト更新
        DBObjectConfirmationResult dbObjectResult = dbRepositoryConfirmationResult.getDBObjectConfirmationResult();
        // Keys are the objects before editing and values the objects after; only the values go
        // into the result.
        Map<DBObject, DBObject> editedMap = dbObjectResult.getEditedDBObjectMap();
        Set<DBObject> beforeSet = editedMap.keySet();
        for (DBObject beforeDBObject : beforeSet) {
            DBObject afterDBObject = editedMap.get(beforeDBObject);
            // The before object is the id source, so an edited object keeps its old object id and,
            // by column name, its old column ids.
            copyId(beforeDBObject, afterDBObject);  // ID をコピーする
            retRepository.addDBObject(afterDBObject);
        }

        // 追加されたDBオブジェクトのリスト更新
        List<DBObject> addedDBObjectList = dbObjectResult.getAddedDBObjectList();
        // ID を自動で割り振る
        String newId = NewIDCreator.getNewDBObjectId(settingDBRepository);
        // Object ids rise by one per added object from the start value NewIDCreator derives from
        // the setting repository. For example, a start of "7" gives three added objects "7", "8"
        // and "9".
        for (DBObject added : addedDBObjectList) {
            // Reset for every added object, so each object's columns are numbered "1", "2", "3"
            // and so on from scratch, and column ids are unique only within their object.
            String columnId = "1";  // カラムIDは 1 から採番
            added.dbObjectId = newId;
            List<DBColumn> columnList = added.getColumnList();
            for (DBColumn column : columnList) {  // 新しく追加したDBオブジェクトは、カラムも新しいものだけなので、カラムは全部を採番
                column.dbColumnId = columnId;
                columnId = nextId(columnId);
            }
            retRepository.addDBObject(added);
            newId = nextId(newId);
        }


        // 2. カラムレベル
        List<String> dbObjectNameList = dbRepositoryConfirmationResult.getDBColumnConfirmationResultKeyList();
        // Keys come from a copy of a HashMap, so objects are visited in no fixed order. Each key
        // must also have a column difference stored under the same name, since dbColumnDiff is
        // used unchecked.
        for (String dbObjectName : dbObjectNameList) {
            DBColumnConfirmationResult dbColumnResult = dbRepositoryConfirmationResult.getDBColumnConfirmationResult(dbObjectName);
            DBColumnDifference dbColumnDiff = dbRepositoryDiff.getDBColumnDifference(dbObjectName);

            // The id recorded in the difference selects the stored object, while the name selects
            // the current one; the current object then takes the stored id and is the entry added
            // to the result.
            String dbObjectId = dbColumnDiff.getDBObjectId();
            DBObject settingDBObject = settingDBRepository.getDBObject(dbObjectId);
            DBObject currentDBObject = currentDBRepository.findDBObject(dbObjectName);
            currentDBObject.dbObjectId = settingDBObject.dbObjectId; // ID をコピーする

            // 変化しなかったカラム
            List<DBColumn> notChangedDBColumnList = dbColumnDiff.getNotChangedList();
            // Every not-changed column name must exist in the current object, because findColumn's
            // result is used without a null check; the listed column supplies the id.
            for (DBColumn dbColumn : notChangedDBColumnList) {
                DBColumn currentColumn = currentDBObject.findColumn(dbColumn.dbColumnName);
                currentColumn.dbColumnId = dbColumn.dbColumnId;  // ID をコピーする
            }
            // 同名のインデックスも設定側の ID をコピーする
            for (DBIndex dbIndex : settingDBObject.getIndexList()) {
                // Unlike the column loop, a stored index with no same-named current index is
                // skipped here rather than failing.
                DBIndex currentIndex = currentDBObject.findIndex(dbIndex.dbIndexName);
                if (currentIndex != null) currentIndex.dbIndexId = dbIndex.dbIndexId;
            }

            // カラムID を自動で割り振る
            String newColumnId = NewIDCreator.getNewDBColumnId(settingDBObject);

            // 追加されたカラムのリスト更新
            List<DBColumn> addedDBColumnList = dbColumnResult.getAddedDBColumnList();
            // Added columns are numbered upward from the value NewIDCreator derives from the
            // stored object, one nextId step each; a start of "4" gives two added columns "4" and
            // "5".
            for (DBColumn dbColumn : addedDBColumnList) {
                dbColumn.dbColumnId = newColumnId;
                newColumnId = nextId(newColumnId);
            }

            // 変更されたカラムのリスト更新
            List<DBColumn> editedDBColumnKeyList = dbColumnResult.getEditedDBColumnKeyList();
            // Each key is the column as it was before editing and is the one that carries the id;
            // getEditedDBColumn maps it to its edited counterpart.
            for (DBColumn dbColumn : editedDBColumnKeyList) {
                DBColumn afterColumn = dbColumnResult.getEditedDBColumn(dbColumn);
                afterColumn.dbColumnId = dbColumn.dbColumnId;    // dbColumnId はそのまま付け替え
            }

            // The current object now carries stored ids for itself, its kept columns and its
            // same-named indexes, and this object is what enters the result.
            retRepository.addDBObject(currentDBObject);
        }


        // 3. インデックスレベル
        List<String> dbObjectKeyList = dbRepositoryConfirmationResult.getDBIndexConfirmationResultKeyList();
        // Runs the same steps as the column pass, but for indexes; the current object's id is set
        // again from the stored object.
        for (String dbObjectName : dbObjectKeyList) {
            DBIndexConfirmationResult dbIndexResult = dbRepositoryConfirmationResult.getDBIndexConfirmationResult(dbObjectName);
            DBIndexDifference dbIndexDiff = dbRepositoryDiff.getDBIndexDifference(dbObjectName);

            String dbObjectId = dbIndexDiff.getDBObjectId();
            DBObject settingDBObject = settingDBRepository.getDBObject(dbObjectId);
            DBObject currentDBObject = currentDBRepository.findDBObject(dbObjectName);
            currentDBObject.dbObjectId = settingDBObject.dbObjectId; // ID をコピーする

            // 変化しなかったインデックス
            List<DBIndex> notChangedDBIndexList = dbIndexDiff.getNotChangedList();
            for (DBIndex dbIndex : notChangedDBIndexList) {
                // The not-changed index list holds setting-side indexes, so each current index
                // with the same name takes over the stored id.
                DBIndex currentIndex = currentDBObject.findIndex(dbIndex.dbIndexName);
                currentIndex.dbIndexId = dbIndex.dbIndexId;  // ID をコピーする
            }

            // インデックスID を自動で割り振る
            String newIndexId = NewIDCreator.getNewDBIndexId(settingDBObject);

            // 追加されたインデックスのリスト更新
            List<DBIndex> addedDBIndexList = dbIndexResult.getAddedDBIndexList();
            // New index ids start from the value NewIDCreator derives from the stored object; for
            // example, a start of "3" numbers two added indexes "3" and "4".
            for (DBIndex dbIndex : addedDBIndexList) {
                dbIndex.dbIndexId = newIndexId;
                newIndexId = nextId(newIndexId);
            }

            // 変更されたインデックスのリスト更新
            List<DBIndex> editedDBIndexKeyList = dbIndexResult.getEditedDBIndexKeyList();
            for (DBIndex dbIndex : editedDBIndexKeyList) {
                DBIndex afterIndex = dbIndexResult.getEditedDBIndex(dbIndex);
                afterIndex.dbIndexId = dbIndex.dbIndexId;    // dbIndexId はそのまま付け替え
            }

            retRepository.addDBObject(currentDBObject);
        }


        return retRepository;
    }


    /**
     * 2つの DBOBJECT のIDのコピーと、カラムIDのコピーをします.<br>
     * インデックスIDは同名のものをコピーし、新しく追加されたインデックスには最大IDからインクリメントして割り振ります.
     * @param src
     * @param dest
     * @throws Exception
     */
    private static void copyId(DBObject src, DBObject dest) throws Exception {
        // DBObject
        dest.dbObjectId = src.dbObjectId;

        // DBColumn
        List<DBColumn> destColumnList = dest.getColumnList();

        // Columns are paired by name, ignoring case; dest columns that src lacks are numbered after
        // src's largest column id.
        String newColumnId = NewIDCreator.getNewDBColumnId(src);
        // Example: src has columns A (id "1") and B (id "3") and NewIDCreator gives "4"; dest
        // columns A, C and D then get "1", "4" and "5".
        for (DBColumn destColumn : destColumnList) {
            DBColumn srcColumn = src.findColumn(destColumn.dbColumnName);
            if (srcColumn != null) {
                destColumn.dbColumnId = srcColumn.dbColumnId;
            } else {
                destColumn.dbColumnId = newColumnId;
                newColumnId = nextId(newColumnId);
            }
        }

        // DBIndex
        // 新しく追加されたインデックス(IDを新規採番する)
        List<DBIndex> destIndexList = dest.getIndexList();
        // New indexes are only collected here and numbered after the loop, because the highest
        // matched id is known only once every dest index has been seen.
        List<DBIndex> newIndexList = new ArrayList<DBIndex>();
        // Starts at "-1", so with no matched numeric index id the first new index becomes "0".
        // Only indexes that dest shares with src raise it; src indexes missing from dest do not
        // count.
        String maxId = "-1";
        for (DBIndex destIndex : destIndexList) {
            DBIndex srcIndex = src.findIndex(destIndex.dbIndexName);
            if (srcIndex == null) {  // src にこのインデックスが存在しない場合は、新しく追加されたインデックスと判断
                newIndexList.add(destIndex);
                continue;
            }

            destIndex.dbIndexId = srcIndex.dbIndexId;

            // 大きい id を保持
            try {
                // A non-numeric id is left out of the maximum but has already been copied across
                // above.
                int idInt = Integer.parseInt(srcIndex.dbIndexId);
                int maxIdInt = Integer.parseInt(maxId);
                if (idInt > maxIdInt) {
                    maxId = String.valueOf(idInt);
                }
            } catch (NumberFormatException e) {
                // nop
            }
        }

        // ID を付与する
        for (DBIndex newIndex : newIndexList) {
            // Example: matched ids "2" and "5" leave maxId at "5", so two new indexes get "6" and
            // "7".
            String nextId = nextId(maxId);
            newIndex.dbIndexId = nextId;
            maxId = nextId;
        }
    }

    /**
     * id の数字をインクリメントした値を返す
     * @param id
     * @return インクリメントした id
     */
    private static String nextId(String id) {
        // A null or non-numeric id makes Integer.parseInt throw NumberFormatException, which every
        // caller lets propagate.
        int idInt = Integer.parseInt(id);
        return String.valueOf(idInt + 1);
    }
}
