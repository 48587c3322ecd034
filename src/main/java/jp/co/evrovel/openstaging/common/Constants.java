/*
 * Holds application-wide settings as public static final fields. Most are folder and file paths
 * built during class initialization from the root path read through Messages, and the rest are
 * fixed names, prefixes and timing values. Static initializers run in textual order, and these
 * values are not compile-time constants. So each derived path must stay below the field it is
 * built from, or it would see null. CSV_FILE_CHARSET_LIST is filled by getCharsetArray during that
 * same initialization, and getFieldsValueString reads the public fields back by reflection to
 * produce a printable dump.
 */
package jp.co.evrovel.openstaging.common;

import java.lang.reflect.Field;
import java.util.List;

/**
 * システムでおける定数を定義したクラスです。
 */
public class Constants {

    public static void main(String[] args) {
    }

    /**
     * Private, so other classes cannot create instances and use only the static members.
     */
    private Constants() {}

    // フォルダ情報 ////////////////////////////////////////////////////////////////////////////////////////////////////
    /** ＯｐｅｎＳｔａｇｉｎｇルートパス */
    public static final String ROOT_PATH = Messages.getString("OpenStaging.Root");
    /** class ファイルが保管されたフォルダパス。 */
    public static final String CLASSES_PATH = StringUtil.getDirPath(ROOT_PATH) + "WEB-INF/classes";
    /** config ファイルが保管されたフォルダパス。 */
    public static final String CONF_PATH = StringUtil.getDirPath(ROOT_PATH) + "WEB-INF/conf";
    /** ログ・ファイルが保管されたフォルダパス。 */
    public static final String LOG_PATH = StringUtil.getDirPath(ROOT_PATH) + "WEB-INF/log";

    /** ユーザ設定情報ファイル */
    public static final String USER_PATH = StringUtil.getDirPath(CONF_PATH) + "user/user.conf";

    /** データソース情報ファイル保存フォルダパス。 */
    public static final String DATASOURCE_PATH = StringUtil.getDirPath(CONF_PATH) + "datasource";

    /** ジョブ情報ファイル保存親フォルダパス。 */
    public static final String JOB_PATH = StringUtil.getDirPath(CONF_PATH) + "job";
    /** ＥＴＬジョブ情報ファイル保存フォルダパス。 */
    public static final String ETL_JOB_PATH = StringUtil.getDirPath(JOB_PATH) + "etl";
    /** ＥＴＬジョブ実行状態ファイル保存フォルダパス。 */
    public static final String ETL_JOB_STATUS_PATH = StringUtil.getDirPath(ETL_JOB_PATH) + "status";
    /** エクスポート/インポートジョブ情報ファイル保存フォルダパス。 */
    public static final String EXPIMP_JOB_PATH = StringUtil.getDirPath(JOB_PATH) + "expimp";
    /** エクスポート/インポートジョブ手動実行情報フォルダ名。 */
    public static final String EXPIMP_MANUAL_EXECUTE = "manual";
    /** エクスポート/インポートジョブ手動実行に使われているジョブの名前の後に付加されている文字列。 */
    public static final String EXPIMP_MANUAL_JOB_POSTFIX = "_temp";


    /** スケジュール・ファイルが保管されたフォルダパス。 */
    public static final String SCHEDULE_PATH = StringUtil.getDirPath(CONF_PATH) + "scheduler";
    /** スケジューラのロックファイル	 */
    public static final String SCHEDULER_LOCK_PATH = StringUtil.getDirPath(SCHEDULE_PATH) + "lock";
    /** スケジューラの即時実行トリガのフォルダパス。 */
    public static final String SCHEDULER_AT_ONCE_TRIGGER_PATH =
            StringUtil.getDirPath(SCHEDULE_PATH) + "trigger";
    /** スケジューラ・ログ出力ファイル */
    public static final String SCHEDULER_LOG_FILE =
            Messages.getString("Scheduler.Log", StringUtil.getDirPath(LOG_PATH) + "scheduler.log");

    /** SQL文ファイルが保管されたフォルダパス。 */
    public static final String SQL_COMMAND_PATH = StringUtil.getDirPath(CONF_PATH) + "sql";

    // スケジューラ情報 //////////////////////////////////////////////////////////////////////////////////////////////////
    /** 1分をミリ秒で計算。 */
    public static final long MILLISEC_IN_MINUTE = 1000L * 60;
    /** スケジューラーの実行間隔（分）。 */
    public static final long INTERVAL_MINUTES = 5;
    /** ジョブで指定されたカスタマイズしたファイルの後に付加されている文字列。 */
    public static final String CUSTOMIZED_FILE_SUFFIX = ".cstm";

    /** ジョブ実行状態ファイルの文字列。 */
    public static final String ETL_JOB_STATUS_FILE_PREFIX = "status_";
    /** ステータス・ファイルの拡張子 */
    public static final String ETL_JOB_STATUS_FILE_SUFFIX = ".log";

    /** 月の末日 */
    public static final int END_OF_THE_MONTH = 99;

    /** ETLタイプ */
    public static final String ETL_JOB_TYPE = "ETL";
    /** Exp/Impタイプ */
    public static final String EXPIMP_JOB_TYPE = "ExpImp";


    // ログ情報 /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String LOG_SEPATRATE_LINE =
            "###########################################################################################################\n";

    /** ETLプロシージャ・ログテーブルの名前 */
    public static final String ETL_PROCEDURE_LOG_TABLE_NAME =
            Messages.getString("ETL.ProcedureLogTableName", "OS_T_PRCDR_LOG");

    // CSV情報 //////////////////////////////////////////////////////////////////////////////////////////////////////////
    /** CSVファイルの文字コード一覧 */
    public static final String[] CSV_FILE_CHARSET_LIST = getCharsetArray();


    // システムデフォルトのオブジェクト名接頭子 　 ////////////////////////////////////////////////////////////////////////////////////
    /** ＮＢＴのDB環境用ビューＤＢオブジェクトの接頭子 */
    public static final String NBT_VIEW_PREFIX = "os_v_nbt_";
    /** ＮＢＴ用一時テーブルＤＢオブジェクトの接頭子 */
    public static final String NBT_TABLE_PREFIX = "os_t_nbt_";


    // ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊　最下位に追加　＊＊＊＊＊＊＊＊＊＊＊＊＊＊「

    // ########## static command ##########

    /**
     * 本クラスに定義されているpublic Fieldの名前と値を「xxxxx = yyyyy」形式の文字列で返します。
     * 
     * @return フィールドの名前と値の文字列
     */
    public static String getFieldsValueString() {
        // Class.getFields returns the public fields, all static here, in no guaranteed order, so
        // the line order of the dump can differ between runtimes.
        Field[] fields = Constants.class.getFields();
        // The first pass finds the longest name so that the second pass can right-align every name
        // to it.
        int maxLength = 0;
        StringBuilder ret = new StringBuilder();
        for (Field field : fields) {
            String fieldName = field.getName();
            int length = fieldName.length();
            if (length > maxLength) {
                maxLength = length;
            }
        }

        for (Field field : fields) {
            StringBuilder sb = new StringBuilder();
            int length;
            String fieldName = field.getName();
            length = fieldName.length();
            // Runs maxLength − length + 1 times, so every name gets at least one leading space; a
            // 9-character name with a 12-character longest name gets 4 spaces.
            for (int i = length; i <= maxLength; i++) {
                sb.append(' ');
            }
            sb.append(fieldName);
            String value = null;
            try {
                // get(null) works because every field read here is static. If reading fails, the
                // trace is printed and the value appears as "null".
                value = String.valueOf(field.get(null));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ret.append(sb.toString()).append(" = ").append(value).append("\n");
        }
        return ret.toString();
    }

    /**
     * 設定のカンマ区切り文字列から文字コードの配列を作成します。
     */
    private static String[] getCharsetArray() {
        // The built-in text "Shift_JIS,Unicode,EUC" is passed as the second argument, and the
        // split result is copied into an array of the same size and order. The method is called
        // from the CSV_FILE_CHARSET_LIST initializer, so the list is fixed when the class is
        // initialized.
        String charsetStr = Messages.getString("Job.ETLJob.CSVFileCharsetList", "Shift_JIS,Unicode,EUC");
        List<String> strList = StringUtil.splitString(charsetStr, ",");
        int size = strList.size();
        String[] retArray = new String[size];
        for (int i = 0; i < size; i++) {
            retArray[i] = strList.get(i);
        }
        return retArray;
    }
}
