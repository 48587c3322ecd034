/*
 * Builds one log4j logger per schedule ID on first use and routes every schedule message through
 * it. The setters must be called before the first message, because getLogger() reads execute,
 * append and logFilePath only once and then reuses the logger. When output is off or the file
 * cannot be opened, the logger stays at level OFF, so the logging methods still work but write
 * nothing.
 */
package jp.co.evrovel.openstaging.scheduler;

import java.io.File;
import java.io.IOException;

import jp.co.evrovel.openstaging.common.CommonUtils;
import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.Messages;
import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.scheduler.scheduler.Scheduler;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * スケジュールごとのログ（スケジュール定義の Log 要素）を出力します。<br>
 * 実行フラグが true の場合はログファイル（相対パスはルートフォルダから）に出力し（追記または上書き）、false の場合は出力しません。
 */
public class LogManager {

	private static final String LOG_PATTERN = "[%d{yyyy/MM/dd - HH:mm:ss}] %5p - %m\n";

	/** スケジュールID */
	private final int scheduleId;
	/** 実行フラグ */
	private boolean execute = false;
	/** 追記フラグ */
	private boolean append = false;
	/** ログファイルパス */
	private String logFilePath = null;
	/** ロガー */
	private Logger logger = null;

	/**
	 * コンストラクタ
	 * @param scheduleId スケジュールID
	 */
	public LogManager(final int scheduleId) {
		this.scheduleId = scheduleId;
	}

	public void setExecute(final boolean execute) {
		this.execute = execute;
	}

	public void setAppend(final boolean append) {
		this.append = append;
	}

	public void setLogFilePath(final String logFilePath) {
		this.logFilePath = logFilePath;
	}

	/**
	 * スケジュールのロガーを取得します。初回の呼び出しでログファイルを開きます。
	 * @return ロガー（null にはならない）
	 */
	public synchronized Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger("Schedule." + scheduleId);
			// Turning additivity off keeps messages out of parent loggers. Clearing the appenders
			// drops any that an earlier instance left on the shared log4j logger of the same name.
			logger.setAdditivity(false);
			logger.removeAllAppenders();
			// The level stays OFF until an appender is attached, so every failure path below
			// leaves a logger that discards messages.
			logger.setLevel(Level.OFF);
			if (execute) {
				try {
					// When execute is true, logFilePath must be set; it is trimmed before the
					// check for an absolute path.
					String path = logFilePath.trim();
					if (!new File(path).isAbsolute()) {
						path = StringUtil.getDirPath(Constants.ROOT_PATH) + path;
					}
					FileAppender appender = new FileAppender(new PatternLayout(LOG_PATTERN), path, append);
					String charset = Messages.getString(Scheduler.LOG_CHARSET_KEY);
					if (charset != null && charset.trim().length() > 0) {
						appender.setEncoding(charset.trim());
						// activateOptions reopens the file so that the encoding set after
						// construction takes effect; without a configured charset the appender
						// keeps the default encoding.
						appender.activateOptions();
					}
					logger.addAppender(appender);
					logger.setLevel(CommonUtils.getLogLevel(Messages.getString(Scheduler.LOG_LEVEL_KEY)));
				} catch (IOException e) {
					// Reported on the shared Scheduler logger, because this schedule's own logger
					// has no appender.
					Logger.getLogger("Scheduler").error("スケジュールID: " + scheduleId + " のログファイル \"" + logFilePath + "\" を開けない", e);
				}
			}
		}
		return logger;
	}

	public void debug(final String message) {
		getLogger().debug(message);
	}

	public void info(final String message) {
		getLogger().info(message);
	}

	public void warn(final String message) {
		getLogger().warn(message);
	}

	public void error(final String message, final Throwable t) {
		getLogger().error(message, t);
	}

	/**
	 * スケジュールの開始をログ出力します。
	 * @param id スケジュールID
	 * @param name スケジュール名
	 */
	public void logScheduleStart(final int id, final String name) {
		info(new StringBuilder("スケジュール \"").append(name).append("\" (ID: ").append(id).append(") 開始").toString());
	}

	/**
	 * スケジュールの終了と実行結果（開始・終了時刻、経過時間、各ジョブの状態、例外）をログ出力します。
	 * @param result スケジュール実行結果
	 */
	public void logScheduleEnd(final ScheduleResult result) {
		info("スケジュール終了\n" + result);
	}
}
