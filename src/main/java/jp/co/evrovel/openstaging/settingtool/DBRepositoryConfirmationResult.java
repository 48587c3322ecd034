/*
 * Holds the confirmed outcome for one DBRepositoryDifference: a single object-level result plus
 * one column result and one index result per object, keyed by object name. It is filled through
 * its setters and put methods and read back by DBRepositoryAdjuster. That class walks the key
 * lists and looks each name up again both here and in the difference. The difference is fixed at
 * construction, and no method replaces it.
 */
package jp.co.evrovel.openstaging.settingtool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBRepositoryConfirmationResult {
    private DBRepositoryDifference difference = null;

    // DBオブジェクトレベルでの確認結果
    private DBObjectConfirmationResult dbObjectResult = null;

    // カラムレベルでの確認結果(DBオブジェクト名をKeyにする)
    private Map<String, DBColumnConfirmationResult> dbColumnResultMap = new HashMap<String, DBColumnConfirmationResult>();

    // インデックスレベルでの確認結果(DBオブジェクト名をKeyにする)
    private Map<String, DBIndexConfirmationResult> dbIndexResultMap = new HashMap<String, DBIndexConfirmationResult>();


    /**
     * Private, so code outside the class must go through the constructor that requires a
     * difference.
     */
    private DBRepositoryConfirmationResult() {
        // nop
    }

    /**
     * DBリポジトリの差異に対する確認結果を保持するインスタンスを作成します.<br>
     * 各レベルの確認結果はそれぞれのメソッドで設定します。
     *
     * @param difference DBリポジトリの差異
     * @throws IllegalArgumentException 引数が null の場合
     */
    public DBRepositoryConfirmationResult(DBRepositoryDifference difference) {
        // With null refused here, getDBRepositoryDifference never returns null on a constructed
        // instance.
        if (difference == null) {
            throw new IllegalArgumentException();
        }
        this.difference = difference;
    }

    /**
     * DBリポジトリの差異を取得します.
     * @return DBリポジトリの差異
     */
    public DBRepositoryDifference getDBRepositoryDifference() {
        return this.difference;
    }


    /**
     * DBオブジェクトの確認結果を設定する.
     *
     * @param dbObjectResult 確認結果
     */
    public void setDBObjectConfirmationResult(DBObjectConfirmationResult dbObjectResult) {
        this.dbObjectResult = dbObjectResult;
    }

    /**
     * DBオブジェクトの確認結果を取得する.
     *
     * @return DBオブジェクトの確認結果
     */
    public DBObjectConfirmationResult getDBObjectConfirmationResult() {
        // Returns null until setDBObjectConfirmationResult is called; DBRepositoryAdjuster
        // dereferences this value, so it must be set first.
        return this.dbObjectResult;
    }

    /**
     * カラムの確認結果を設定する.
     *
     * @param dbObjectName DBオブジェクト名
     * @param dbColumnResult カラムの確認結果
     * @return
     */
    public DBColumnConfirmationResult putDBColumnConfirmationResult(String dbObjectName, DBColumnConfirmationResult dbColumnResult) {
        // Returns the result previously stored under the name, or null if there was none; a second
        // put for the same name replaces the first.
        return this.dbColumnResultMap.put(dbObjectName, dbColumnResult);
    }

    /**
     * カラムの確認結果を削除する.
     *
     * @param dbObjectName DBオブジェクト名
     * @return
     */
    public DBColumnConfirmationResult removeDBColumnConfirmationResult(String dbObjectName) {
        return this.dbColumnResultMap.remove(dbObjectName);
    }

    /**
     * カラムの確認結果を取得する.
     *
     * @param dbObjectName DBオブジェクト名
     * @return カラムの確認結果
     */
    public DBColumnConfirmationResult getDBColumnConfirmationResult(String dbObjectName) {
        return this.dbColumnResultMap.get(dbObjectName);
    }

    /**
     * 対象のDBオブジェクト名リストを取得する.
     * @return 対象のリスト
     */
    public List<String> getDBColumnConfirmationResultKeyList() {
        // Returns a new list built from a HashMap key set, so its order is not fixed, and changing
        // the list leaves the map untouched.
        return new ArrayList<String>(this.dbColumnResultMap.keySet());
    }

    /**
     * インデックスの確認結果を設定する.
     *
     * @param dbObjectName DBオブジェクト名
     * @param dbIndexResult インデックスの確認結果
     * @return
     */
    public DBIndexConfirmationResult putDBIndexConfirmationResult(String dbObjectName, DBIndexConfirmationResult dbIndexResult) {
        return this.dbIndexResultMap.put(dbObjectName, dbIndexResult);
    }

    /**
     * インデックスの確認結果を削除する.
     *
     * @param dbObjectName DBオブジェクト名
     * @return
     */
    public DBIndexConfirmationResult removeDBIndexConfirmationResult(String dbObjectName) {
        return this.dbIndexResultMap.remove(dbObjectName);
    }

    /**
     * インデックスの確認結果を取得する.
     *
     * @param dbObjectName DBオブジェクト名
     * @return インデックスの確認結果
     */
    public DBIndexConfirmationResult getDBIndexConfirmationResult(String dbObjectName) {
        return this.dbIndexResultMap.get(dbObjectName);
    }

    /**
     * 対象のDBオブジェクト名リストを取得する.
     * @return 対象のリスト
     */
    public List<String> getDBIndexConfirmationResultKeyList() {
        // Copied from the HashMap in the same way as the column key list, with the same unfixed
        // order.
        return new ArrayList<String>(this.dbIndexResultMap.keySet());
    }

}
