/*
 * Attaches a file appender to a named log4j logger so a job can write its own log file, and later
 * closes and detaches it. The shorter overloads fill in defaults and delegate to the four-argument
 * one, which adds the appender only when the logger lacks one under the fixed name.
 * finalizeJobLogger should follow each initialisation; after it, the next initialisation for that
 * logger name attaches a fresh file.
 */
package jp.co.evrovel.openstaging.jobmanager;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import jp.co.evrovel.openstaging.common.Messages;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * ジョブロギング用の出力先ファイルの確保・解放を行う.
 *
 */
public class LoggingManager {

    /** ロギング用のパターン定義 */
    private static final String LOG_PATTERN = "[%d{yyyy/MM/dd - HH:mm:ss}] %5p - %m\n";
    /** ファイル出力用のアペンダ */
    private static final String FILE_APPENDER_NAME = "jobLogFile";

    /**
     * 初期化済みの 新たなジョブ出力先のファイルをもつ Logger を返す.
     *
     * @param logFilePath
     *            ジョブログファイル名(２重拡張子).
     * @return 初期化済みの 新たなジョブ出力先のファイルをもつ Logger
     * @throws IOException
     *             ファイル出力時の IOException
     */
    public static Logger getInitializeJobLogger(String logFilePath) throws IOException {

    	// Defaults to appending and to the charset configured under the "Job.Log.CharacterSet"
    	// message key.
    	return getInitializeJobLogger(logFilePath, true, Messages.getString("Job.Log.CharacterSet"));
    }

    /**
     * 初期化済みの 新たなジョブ出力先のファイルをもつ Logger を返す.
     *
     * @param logFilePath
     *            ジョブログファイル名(２重拡張子).
     * @param appendFLG
     *            追記フラグ（true:既存ファイルに追記する。false:ファイルを上書きする。）
     * @return 初期化済みの 新たなジョブ出力先のファイルをもつ Logger
     * @throws IOException
     *             ファイル出力時の IOException
     */
    public static Logger getInitializeJobLogger(String logFilePath, boolean appendFLG, String charCode)
            throws IOException {
        // Every caller of the shorter overloads shares the one logger named "jobLogger".
        return getInitializeJobLogger("jobLogger", logFilePath, appendFLG, charCode);
    }

    /**
     * 初期化済みの 新たなジョブ出力先のファイルをもつ Logger を返す.
     *
     * @param loggerName
     *            ロガー名
     * @param logFilePath
     *            ジョブログファイル名(２重拡張子).
     * @param appendFLG
     *            追記フラグ（true:既存ファイルに追記する。false:ファイルを上書きする。）
     * @return 初期化済みの 新たなジョブ出力先のファイルをもつ Logger
     * @throws IOException
     *             ファイル出力時の IOException
     */
    public static Logger getInitializeJobLogger(final String loggerName, String logFilePath, boolean appendFLG, String charCode)
            throws IOException {
        // log4j returns the same Logger for the same name, so appender and level persist across
        // calls.
        Logger jobLogger = Logger.getLogger(loggerName);

        // appender確保
        if (jobLogger.getAppender(FILE_APPENDER_NAME) == null) {
            RollingFileAppender fileApp = new RollingFileAppender();
            fileApp.setName(FILE_APPENDER_NAME);
            fileApp.setFile(logFilePath);
            PatternLayout pLayout = new PatternLayout(LOG_PATTERN);
            fileApp.setLayout(pLayout);

            FileOutputStream fs = null;
            PrintWriter out = null;
            try {
                // With appendFLG false an existing file is truncated; with true output goes to its
                // end.
                fs = new FileOutputStream(logFilePath, appendFLG);

                // 文字コード指定
                OutputStreamWriter osw = new OutputStreamWriter(fs, charCode);

                out = new PrintWriter(new BufferedWriter(osw));

                // The file is written through this writer, so charCode sets its encoding.
                fileApp.setWriter(out);

            } catch (FileNotFoundException e) {
                // Either failure propagates before the appender is attached, leaving the logger as
                // it was.
                throw e;
            } catch (UnsupportedEncodingException e) {
                throw e;
            }
            jobLogger.addAppender(fileApp);

            // ログレベルはINFO固定
            jobLogger.setLevel(Level.INFO);
        }

        return jobLogger;
    }

    /**
     * ジョブ出力先のファイルの後始末を行う.
     *
     * @param jobLogger
     *            ジョブ出力先のファイルをもつ Logger
     */
    public static void finalizeJobLogger(Logger jobLogger) {
        if (jobLogger == null) {
            Logger.getLogger("commonLogger").warn("finalizeJobLoggerでnullのLoggerが渡されました");
            return;
        }
        // A logger never initialised or already finalised has no such appender, so null fails the
        // instanceof test and IllegalStateException follows.
        Appender app = jobLogger.getAppender(FILE_APPENDER_NAME);
        if (app instanceof FileAppender) {
            FileAppender fileApp = (FileAppender) app;
            // Closing before removal flushes and closes the writer; removal lets the next
            // initialisation attach a new appender.
            fileApp.close();
            jobLogger.removeAppender(fileApp);
        } else {
            throw new IllegalStateException();
        }
    }
}
