/*
 * Starts an ETL job through JobExecuter.execute on a separate thread and returns at once without
 * waiting for it. Blank date or count inputs are replaced by the literal "null" that execute
 * treats as absent.
 */
package jp.co.evrovel.openstaging.jobmanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * JobManager の実行テストに利用するためのクラス。
 * JobManager を別スレッドで起動する。
 */
public class TestJobExecuter {
    
    public static void execute(String jobId,
                               String processDate,
                               String commandIds,
                               String maxRecordCount) throws IOException, Exception {
        
        // 引数の作成（処理日付、コマンドID）
        String jobType = "ETL";
        String argProcessDate = "null";
        if (null != processDate
            && processDate.trim().length() > 0) {
            argProcessDate = processDate.trim();
        }
        String argMaxRecordCount = "null";
        if (null != maxRecordCount
            && maxRecordCount.trim().length() > 0) {
            argMaxRecordCount = maxRecordCount.trim();
        }
        
        // The array has five elements, so no check record count is passed; maxRecordCount lands at
        // index 3, which execute parses as the test execution count.
        final String[] args = new String[5];
        args[0] = jobType;
        args[1] = jobId;
        args[2] = argProcessDate;
        args[3] = argMaxRecordCount;
        // commandIds is passed as given; null or "null" means no test commands.
        args[4] = commandIds;
        
        // コマンドを実行させるスレッドの作成
        Thread thread = new Thread() {
            public void run() {
                try {
                    JobExecuter.execute(args);
                } catch (Exception e) {
                    // The exception surfaces on the worker thread only; the caller of execute has
                    // already returned and does not see it.
                    throw new RuntimeException(e);
                }
            }
        };
        thread.start();
    
    }
    
    /**
     * プロセスの標準出力読込みリーダーを返す。
     * @param process プロセス
     */
    protected static BufferedReader getStandardReader(Process process) {
        // The reader decodes with the platform default charset.
        InputStream stdInput = process.getInputStream();
        return new BufferedReader(new InputStreamReader(stdInput));
    }

    /**
     * プロセスの標準エラー出力読込みリーダーを返す。
     * @param process プロセス
     */
    protected static BufferedReader getErrorReader(Process process) {
        InputStream errInput = process.getErrorStream();
        return new BufferedReader(new InputStreamReader(errInput));
    }
}
