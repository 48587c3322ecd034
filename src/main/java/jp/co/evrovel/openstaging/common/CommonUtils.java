/*
 * Static helpers used across the application. They convert between booleans and "1"/"0" flag text
 * and check ranges of date and time parts, signalling failure with IllegalArgumentException. Text
 * helpers format stack traces and elapsed time and split delimited lines, and another turns level
 * names into log4j levels. Two more operate on the database model: separateString reuses
 * CSVTokenizer, convertDBObject gets the type mapping from SQLTypesDefDAO, and cleanupDBRepository
 * strips schema names through SQLCreatorDAO before filtering. The only field is a precompiled,
 * immutable newline pattern.
 */
package jp.co.evrovel.openstaging.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBRepository;
import jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO;
import jp.co.evrovel.openstaging.sqlmanager.dao.SQLTypesDefDAO;
import jp.co.evrovel.openstaging.sqlmanager.model.SQLTypesDef;

import org.apache.log4j.Level;

public class CommonUtils {

    /**
     * Splits on LF only; a CR from CRLF text stays at the end of each piece until the per-field
     * trim in separateString removes it.
     */
    private static final Pattern CHANGING_LINE_PATTERN = Pattern.compile("\n");

    /**
     * booolean値をDB格納用文字列("1","0")に変換します。
     * 
     * @param b boolean値
     * @return DB格納用文字列("1","0")
     */
    public static String boolToFLG(boolean b) {
        if (b) {
            return "1";
        }

        return "0";
    }

    /**
     * DB格納用文字列("1","0")をboolean値に変換します。
     * 
     * @param string DB格納用文字列("1","0")
     * @return "1"の場合true、それ以外はfalse
     */
    public static boolean FLGTobool(String string) {
        // Literal first, so null and any text other than exactly "1" (for example " 1" or "true")
        // give false.
        if (("1").equals(string)) {
            return true;
        }

        return false;
    }

    /**
     * 配列 => ArrayListに変換します。
     * 
     * @param objects 配列
     * @return ArrayList
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Object> arrayToArrayList(Object[] objects) {
        // Null is rejected, while an empty array gives an empty list.
        if (objects == null) {
            throw new IllegalArgumentException();
        }

        ArrayList<Object> arrayList = new ArrayList();

        for (int i = 0; i < objects.length; i++) {
            arrayList.add(objects[i]);
        }

        return arrayList;
    }

    /**
     * StackTraceの内容を文字列化します。
     * 各行の先頭に4文字分の空白と"at "を付加します。
     * 
     * @param e 例外情報
     * @return StackTraceの内容文字列
     */
    public static String getStackTrace(Exception e) {
        // Only the frames are written; the exception's message and cause are not included.
        StackTraceElement stElement[] = e.getStackTrace();

        StringBuffer stb = new StringBuffer();
        for (int i = 0; i < stElement.length; i++) {
            stb.append("    at " + stElement[i].toString() + "\n");
        }

        return stb.toString();
    }

    /**
     * 月の値をチェックします。
     * 
     * @param month 1-12の整数
     */
    public static void checkMonth(int month) throws IllegalArgumentException {
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * 日の値をチェックします。
     * 
     * @param date 1-31の整数
     */
    public static void checkDate(int date) throws IllegalArgumentException {
        // Checks the range only, so 31 passes for every month.
        if (date < 1 || date > 31) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * 時の値をチェックします。
     * 
     * @param hourOfDay 0-23の整数
     */
    public static void checkHourOfDay(int hourOfDay) throws IllegalArgumentException {
        if (hourOfDay < 0 || hourOfDay > 23) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * 分の値をチェックします。
     * 
     * @param minute 0-59の整数
     */
    public static void checkMinute(int minute) throws IllegalArgumentException {
        if (minute < 0 || minute > 59) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * システム時刻と乱数でランダム文字列を生成します。
     * 
     * @return ランダム文字列
     */
    public static String getRandomString() {
        // The sum is a double, so the text is in Double.toString form, cut to at most 30
        // characters.
        String rdmStr = String.valueOf(System.currentTimeMillis() + Math.random());
        return rdmStr.length() > 30 ? rdmStr.substring(0, 30) : rdmStr;
    }

    /**
     * 文字列 ⇒ 分割された文字列のリストを返します。
     * 
     * @param line 文字列
     * @param delimiter デリミタ
     * @param quote クォート
     * @return 分割された文字列のリスト
     */
    public static List<String> separateString(String line, char delimiter, char quote) {
        if (line == null) {
            throw new IllegalArgumentException();
        }

        List<String> list = new ArrayList<String>();

        // 改行を含む場合
        if (line.contains("\n")) {
            // Each LF-separated piece is split on its own, and all fields go into one flat list,
            // so line boundaries are lost: "a,b\nc" gives [a, b, c]. Pattern.split drops trailing
            // empty pieces, and a blank inner line adds one empty string.
            String[] strings = CHANGING_LINE_PATTERN.split(line);
            for (String str : strings) {
                list.addAll(separateString(str, delimiter, quote));
            }

            return list;
        }

        CSVTokenizer tokenizer = new CSVTokenizer(line, delimiter, quote);
        while (tokenizer.hasMoreElements()) {
            // Trimming after tokenizing also removes spaces that were inside quotes, so " a " in
            // quotes becomes a.
            list.add(tokenizer.nextToken().trim());
        }

        return list;
    }

    /**
     * ミリ秒を「1h 01m 31s」のフォーマットに変換します。
     * 
     */
    public static String formatTime(long milliSec) {
        if (milliSec < 0) {
            throw new IllegalArgumentException();
        }

        // Fractions of a second are truncated. Example: 3725000 ms is 3725 s, giving 5 s and 62
        // min, then 2 min and 1 h, so "1h 02m 05s".
        long time = milliSec / 1000L;
        long second = time % 60;
        time /= 60;
        long minute = time % 60;
        time /= 60;
        long hour = time;

        // Minutes appear whenever hours do, padded to two digits, and seconds are padded only when
        // minutes appear: 65000 gives "01m 05s", while 5000 gives "5s".
        boolean isSetHour = hour > 0;
        boolean isSetMinute = isSetHour || (minute > 0);

        StringBuffer sb = new StringBuffer();
        if (isSetHour) {
            sb.append(hour).append("h ");
        }
        if (isSetMinute) {
            if (minute < 10) {
                sb.append(0);
            }
            sb.append(minute).append("m ");
        }
        if (isSetMinute) {
            if (second < 10) {
                sb.append(0);
            }
        }
        sb.append(second).append("s");

        return sb.toString();
    }

    /**
     * コレクションから、null、空文字列および空白のみの要素を取り除きます。
     * 
     * @param c コレクション
     * @throws UnsupportedOperationException コレクションの実装はremove操作をサポートしない
     */
    public static void eliminateNullAndEmpty(Collection<String> c) throws UnsupportedOperationException {
        // Nulls must go first because the last loop calls trim on every element. A
        // NullPointerException here means, by the Collection contract, that the collection does
        // not permit null elements, so there is nothing to remove.
        try {
            while (c.remove(null)) {
            }
        } catch (NullPointerException e) {
        }

        // Each remove call drops only one occurrence, so it repeats until it returns false.
        while (c.remove("")) {
        }

        // Removing through the iterator avoids ConcurrentModificationException during the walk.
        Iterator<String> itr = c.iterator();
        for (; itr.hasNext();) {
            String str = itr.next();
            String trimed = str.trim();
            if (trimed.length() == 0) {
                itr.remove();
            }
        }
    }

    /**
     * Level文字列をLevelに変換します。
     * 
     * @param levelStr Level文字列
     * @return Level
     */
    public static Level getLogLevel(String levelStr) {
        // Null, and any text other than the six names after trimming and ignoring case, give INFO;
        // for example " warn " gives WARN and "TRACE" gives INFO.
        if (levelStr == null) {
            return Level.INFO;
        }
        String level = levelStr.trim();

        if (level.equalsIgnoreCase("ALL")) {
            return Level.ALL;
        }
        if (level.equalsIgnoreCase("DEBUG")) {
            return Level.DEBUG;
        }
        if (level.equalsIgnoreCase("INFO")) {
            return Level.INFO;
        }
        if (level.equalsIgnoreCase("WARN")) {
            return Level.WARN;
        }
        if (level.equalsIgnoreCase("ERROR")) {
            return Level.ERROR;
        }
        if (level.equalsIgnoreCase("FATAL")) {
            return Level.FATAL;
        }
        return Level.INFO;
    }

    /**
     * DBオブジェクトのデータタイプの変換をします。
     * 
     * @param srcDBObject 変換する前のDBObject
     * @param srcDBType ソース側DB種類
     * @param destDBType デスティネーション側DB種類
     * @return 変換された後DBObject
     * @throws Exception
     */
    public static DBObject convertDBObject(DBObject srcDBObject, String srcDBType, String destDBType)
            throws Exception {
        // Builds a new object with the same id, type and name. Each column goes through
        // convertType from srcDBType to destDBType, and each index is rebuilt with the new object
        // as owner and its columns given only by column id.
        SQLTypesDef sqlTypesDef = SQLTypesDefDAO.getSQLTypeDef();
        DBObject retDBObject = new DBObject(srcDBObject.dbObjectId,
                srcDBObject.dbObjectType,
                srcDBObject.dbObjectName);

        List<DBColumn> columnList = srcDBObject.getColumnList();
        for (DBColumn srcColumn : columnList) {
            retDBObject.addColumn(sqlTypesDef.convertType(srcDBType, srcColumn, destDBType));
        }

        List<DBIndex> indexList = srcDBObject.getIndexList();
        for (DBIndex srcIndex : indexList) {
            DBIndex destIndex = new DBIndex(srcIndex.dbIndexId,
                    srcIndex.dbIndexType,
                    srcIndex.dbIndexName,
                    retDBObject);
            List<DBColumn> indexColumnList = srcIndex.getColumnList();
            for (DBColumn srcIndexColumn : indexColumnList) {
                destIndex.addColumn(srcIndexColumn.dbColumnId);
            }
            retDBObject.addIndex(destIndex);
        }
        return retDBObject;
    }

    /**
     * DBRepositoryをCleanupします。
     * 
     * @param repository 対象DBRepository
     */
    public static void cleanupDBRepository(DBRepository repository) {
        // Null is rejected before the object list is read.
        if (repository == null) {
            throw new IllegalArgumentException();
        }

        List<DBObject> dbObjectList = repository.getDBObjectList();

        for (DBObject dbObject : dbObjectList) {
            String dbObjectName = SQLCreatorDAO.eliminateSchemaName(dbObject.dbObjectName);
            if (StringUtil.isApplicationObjectName(dbObjectName)) {
                repository.removeDBObject(dbObject);
            }
        }
    }

}
