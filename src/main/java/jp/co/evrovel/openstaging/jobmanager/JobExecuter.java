/*
 * Command-line entry point that runs one batch job and reports its result code. main logs the
 * arguments, hands them to execute, prints the code and exits with it. execute dispatches on the
 * case-insensitive job type: ETL jobs are parsed from an XML file named after the job id, given
 * optional test settings and a resolved process date, then run; ExpImp jobs are parsed from their
 * own XML directory, optionally the "_temp" variant for manual runs. Literal "null" arguments are
 * treated the same as absent ones.
 */
package jp.co.evrovel.openstaging.jobmanager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.jobmanager.etl.dao.ETLJobDAO;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;
import jp.co.evrovel.openstaging.jobmanager.expimp.dao.ExpImpJobDAO;
import jp.co.evrovel.openstaging.jobmanager.expimp.model.ExpImpJob;

import org.apache.log4j.Logger;

/**
 * JobManager 実行のためのクラス.
 * 
 */
public class JobExecuter {
    
    /** ロガー */
    private static Logger log = Logger.getLogger("commonLogger");
    
    /** 本日時を表す処理日付の指定 */
    private static final String PROCESS_DATE_TODAY = "Today";
    /** 前日を表す処理日付の指定 */
    private static final String PROCESS_DATE_YESTERDAY = "Yesterday";
    
    /**
     * このクラスの実行時には、入力パラメータにより以下の処理を行う.
     * <ul>
     * <li>JobType: ジョブの種別（ETL または ExpImp）
     * <li>Job ID: 実行 Job ID
     * <li>Process Date : 処理日付を指定(ETLの場合)
     * </ul>
     * @param args 入力パラメータ 
     * @throws Exception 予期し得ないエラーの場合
     */
    public static void main(String[] args) throws Exception {
        try {
            for (int i = 0; i < args.length; i++) {
                log.debug("arg" + i + "=\"" + args[i] + "\"");
            }
            int returnCode = execute(args);
            // The code is printed to standard output as well as used as the exit status, so a
            // caller can read it either way.
            System.out.println(returnCode);
            System.exit(returnCode);
        } catch (Exception e) {
            log
                    .error(
                            "JobExecuter において、Exceptionがcatchされました。",
                            e);
            e.printStackTrace();
            // A job that could not run ends with status 1, not 0, so a calling script sees the failure.
            System.exit(1);
        }
    }
    
    /**
     * Jobを実行する.
     * 
     * @param args 第1要素にジョブの種別。第2要素にジョブID。第3要素に処理日付(ETLの場合)、または"manual"(ExpImpの場合)。
     *             第4要素にテスト実行回数、第5要素に実行させるテストコマンド、第6要素にチェックレコード件数(ETLの場合)。
     * @return ジョブの実行結果コード
     * @throws IllegalArgumentException 引数が null または、空文字、不正な文字列。
     * @throws UnsupportedOperationException 引数が不足
     * @throws Exception その他エラー発生時
     */
    public static int execute(String[] args) throws Exception {
        // At least the job type and job id are required; fewer arguments raise
        // UnsupportedOperationException rather than IllegalArgumentException.
        if (args.length < 2) {
            throw new UnsupportedOperationException();
        }
        
        String jobType = args[0];
        if (null == jobType || jobType.length() == 0) {
            throw new IllegalArgumentException();
        }
        String jobId = args[1];
        if (null == jobId || jobId.length() == 0) {
            throw new IllegalArgumentException();
        }
        Integer returnCode = null;
        // Job type matches case-insensitively, so "etl" or "EXPIMP" are accepted; any other value
        // raises IllegalArgumentException below.
        if ("ETL".equalsIgnoreCase(jobType)) {
            String processDate = ((args.length >= 3)? args[2] : null);
            // The literal string "null" in any case is how callers mark an omitted date, as
            // TestJobExecuter does; it becomes null so the job's own date is used.
            if ("null".equalsIgnoreCase(processDate)) processDate = null;
            
            // -1 means no test execution count was given; a non-numeric value throws
            // NumberFormatException.
            int testExecCount = -1;
            if (args.length >= 4) {
                String count = args[3];
                if (!(count == null || "null".equalsIgnoreCase(count))) {
                    testExecCount = Integer.parseInt(count);
                }
            }
            // For example, "1,2,4,6" becomes {1, 2, 4, 6}. When the argument is missing or "null"
            // the value is null, not an empty array.
            int[] testCommands = (args.length >= 5 && args[4] != null && !"null".equalsIgnoreCase(args[4]))?
                                  getTestCommands(args[4]) : null;
            // -1 tells executeETLJob not to override the job's check record count. Example: args
            // {"ETL","J1","null","3","1,2","100"} yield date null, count 3, commands {1,2} and
            // check count 100.
            int checkRecordCount = -1;
            if (args.length >= 6) {
                String count = args[5];
                if (!(count == null || "null".equalsIgnoreCase(count))) {
                    checkRecordCount = Integer.parseInt(count);
                }
            }
            returnCode = executeETLJob(jobId, processDate, testExecCount, testCommands, checkRecordCount);
        } else if ("ExpImp".equalsIgnoreCase(jobType)) {
            boolean manual = false;
            // Only a third argument of "manual" in any case switches to the temporary job
            // definition; anything else runs the normal one.
            if (args.length >= 3 && "manual".equalsIgnoreCase(args[2])) {
                 manual = true;
            }
            returnCode = executeExpImpJob(jobId, manual);
        } else {
            throw new IllegalArgumentException();
        }
        return returnCode;
    }
    
    /**
     * コマンドID列を分解して、コマンドIDの配列にして返す.
     * 
     * @param testCommands コマンドID文字列(コンマ区切り)（例："1,2,4,6")
     * @return コマンドID配列
     * @throws Exception コマンドIDが数値ではない
     */
    private static int[] getTestCommands(String testCommands) throws Exception {
        // StringTokenizer skips empty tokens, so "1,,2" gives {1, 2}; tokens are not trimmed, so
        // "1, 2" throws NumberFormatException.
        StringTokenizer st = new StringTokenizer(testCommands, ",");
        List<Integer> l = new ArrayList<Integer>();
        while (st.hasMoreTokens()) {
            l.add(new Integer(Integer.parseInt(st.nextToken())));
        }
        int[] r = new int[l.size()];
        for (int i=0; i<l.size(); i++) r[i] = l.get(i).intValue();
        return r;
    }
    
    /**
     * 処理日付を取得する。<br>
     * 「null」、「""」、「Today」の場合は実行日付、「Yesterday」の場合は実行日付の前日を処理日付とする。
     * 
     * @param processDate 処理日付
     * @return 処理日付
     * @throws Exception 日付のフォーマットに誤りがある場合
     */
    private static String getProcessDate(String processDate) throws Exception {

        // Only exact, case-sensitive "Today" or "Yesterday" are recognised; "today" passes through
        // unchanged, as does any other string, with no format check.
        if (processDate == null || processDate.trim().length() == 0
                || processDate.equals(PROCESS_DATE_TODAY)
                || processDate.equals(PROCESS_DATE_YESTERDAY)) {

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            if (processDate != null && processDate.equals(PROCESS_DATE_YESTERDAY)) {
                // Calendar.add rolls across month and year boundaries, so running on the first of
                // a month yields the last day of the previous month.
                cal.add(Calendar.DATE, -1);
            }
            // The result is eight digits, year then month then day, in the default time zone.
            processDate = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
        }
        return processDate;
    }
    
    /**
     * ETLジョブの実行.
     * 
     * @param jobId ジョブID
     * @param processDate 処理日付
     * @param testExecCount 実行回数
     * @param testCommands テスト実行コマンドのコマンドID配列
     * @param checkRecordCount チェックレコード件数(-1の場合は設定しない)
     * @return ジョブ実行結果
     * @throws Exception
     */
    private static Integer executeETLJob(String jobId, String processDate,
            int testExecCount, int[] testCommands, int checkRecordCount)
            throws Exception {

        // JobのXMLファイルのパスを、JobIDから作成する
        ETLJobDAO jobDAO = new ETLJobDAO();
        // The file name is the job id plus ".xml", appended to the directory returned for the ETL
        // job path.
        String jobXMLPath = StringUtil.getDirPath(Constants.ETL_JOB_PATH)
                + jobId + ".xml";

        // JobのXMLファイルからjobオブジェクトを生成する
        ETLJob job = (ETLJob) jobDAO.parse(jobXMLPath);
        job.setTestExecCount(testExecCount);
        job.setTestCommands(testCommands);
        // Only a real count overrides the value loaded from the XML; -1 leaves it as parsed.
        if (checkRecordCount != -1) {
            job.setCheckRecordCount(checkRecordCount);
        }
        
        // 処理日付を設定
        String wProcessDate = (processDate != null && processDate.trim().length() > 0) 
                                    ? processDate.trim()
                                    : job.getProcessDate();
        // A non-blank command-line date wins, trimmed; otherwise the date from the parsed job is
        // used, and either one then goes through getProcessDate, so an XML value of "Yesterday"
        // still resolves to the previous day.
        wProcessDate = getProcessDate(wProcessDate);
        // 処理日付をJobオブジェクトに設定する
        job.setProcessDate(wProcessDate);
        
        if (log.isInfoEnabled()) {
            log.info("Execute ETL Job start. jobID:" + jobId);
        }
        
        Integer returnCode = job.execute();

        if (log.isInfoEnabled()) {
            log.info("ETL Job executed. jobID:" + jobId + "\n");
        }
        return returnCode;
    }
    
    /**
     * インポート・エクスポートジョブの実行.
     * 
     * @param jobId ジョブID
     * @param manual 手動実行の場合 true（ジョブIDに"_temp"を付加したジョブを実行する）
     * @return ジョブ実行結果
     * @throws Exception
     */
    private static Integer executeExpImpJob(String jobId, boolean manual)
            throws Exception {

        // JobのXMLファイルのパスを、JobIDから作成する
        ExpImpJobDAO jobDAO = new ExpImpJobDAO();
        String actualJobId = null;
        if (manual) {
            // Manual runs load "<jobId>_temp.xml"; the job then gets this loaded id as its id and
            // the caller's id as its display id.
            actualJobId = jobId + "_temp";
        } else {
            actualJobId = jobId;
        }
        String jobXMLPath = StringUtil.getDirPath(Constants.EXPIMP_JOB_PATH)
                + actualJobId + ".xml";

        // JobのXMLファイルからjobオブジェクトを生成する
        ExpImpJob job = (ExpImpJob) jobDAO.parse(jobXMLPath);
        job.setJobId(actualJobId);
        job.setDisplayJobId(jobId);
        
        log.info("Execute Export-Import Job start. jobID:" + job.getJobIdForLog());
        
        Integer returnCode = job.execute();

        log.info("Export-Import Job executed. jobID:" + job.getJobIdForLog() + "\n");
        return returnCode;
    }
}
