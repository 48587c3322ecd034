/*
 * Runs scheduled jobs defined as XML files under Constants.SCHEDULE_PATH, and all messages go to
 * one static log4j logger that the static initializer sets up once when the class loads. With no
 * arguments, main scans every XML file, parses each into a Schedule, keeps those whose
 * isTimeToStart() is true, applies the per-schedule duplicate-run rule, then locks and starts each
 * survivor on its own thread. With an argument, it loads only "<id>.xml", applies the same
 * duplicate rule, locks it, marks it as forced and starts it. A schedule must be locked before
 * executeSchedule is called in both paths.
 */
package jp.co.evrovel.openstaging.scheduler.scheduler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import jp.co.evrovel.openstaging.common.CommonUtils;
import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.Messages;
import jp.co.evrovel.openstaging.common.XMLFilenameFilter;
import jp.co.evrovel.openstaging.scheduler.DuplicationCheckResult;
import jp.co.evrovel.openstaging.scheduler.ExitOnDuplicatedEnum;
import jp.co.evrovel.openstaging.scheduler.Job;
import jp.co.evrovel.openstaging.scheduler.LockException;
import jp.co.evrovel.openstaging.scheduler.Schedule;
import jp.co.evrovel.openstaging.scheduler.parser.ParsingScheduleException;
import jp.co.evrovel.openstaging.scheduler.parser.ScheduleParser;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * OpenStaging Scheduler のためのクラス
 */
public class Scheduler {
  /** Schedulerクラスが読み込まれた時刻(ミリ秒) */
  public static final long SCHEDULER_BOOT_TIME = System.currentTimeMillis();

  /** スケジューラログのエンコーディングのキー */
  public static final String LOG_CHARSET_KEY = "Scheduler.Log.CharacterSet";
  /** スケジューラログのログレベルのキー */
  public static final String LOG_LEVEL_KEY = "Scheduler.Log.Level";

  /**
   * The logger is looked up by this fixed name, so any other code asking log4j for "Scheduler"
   * shares the same level and appenders.
   */
  private static final String LOGGER_NAME = "Scheduler";
  private static final String LOG_PATTERN = "[%d{yyyy/MM/dd - HH:mm:ss}] %5p - %m\n";
  private static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);

  static {
    // The static initializer runs once, before start() or start(String) can log, so level and
    // appenders are already in place for every message below.
    String logLevel = Messages.getString(LOG_LEVEL_KEY);
    Level level = CommonUtils.getLogLevel(logLevel);
    LOGGER.setLevel(level);

    try {
      // The third argument true opens the file in append mode, so each run adds to the existing
      // log rather than truncating it.
      FileAppender appender =
          new FileAppender(new PatternLayout(LOG_PATTERN), Constants.SCHEDULER_LOG_FILE, true);
      // Any failure while applying the charset is swallowed; the appender is still added at 65
      // with its default encoding, so a bad charset name never disables file logging.
      try {
        String logCharset = Messages.getString(LOG_CHARSET_KEY);
        if (logCharset != null) {
          logCharset = logCharset.trim();
          if (logCharset.length() > 0) {
            // The new encoding only takes effect once activateOptions() reopens the file, so
            // setEncoding alone would leave the earlier writer in use.
            appender.setEncoding(logCharset);
            // ファイルを指定の文字コードで開き直す
            appender.activateOptions();
          }
        }
      } catch (Exception ignore) {
      }
      LOGGER.addAppender(appender);
    } catch (IOException ioe) {
      // ファイルのオープンに失敗
      // ConsoleAppender と commonLogger の Appender を使用
      Appender appender = new ConsoleAppender(new PatternLayout(LOG_PATTERN));
      LOGGER.addAppender(appender);

      Logger appLogger = Logger.getLogger("commonLogger");
      // Copies every appender attached to "commonLogger" onto this logger, so scheduler messages
      // also land wherever the application log is written.
      for (Enumeration appenders = appLogger.getAllAppenders(); appenders.hasMoreElements();) {
        Appender loggerAppender = (Appender) appenders.nextElement();
        LOGGER.addAppender(loggerAppender);
      }

      LOGGER.warn("ログファイルの初期化に失敗\nログはコンソールおよびアプリケーションログに出力します。", ioe);
    }
  }

  /**
   * スケジュールのXML定義ファイルの一覧を取得し、そのファイルを解析したスケジュールを取得する。
   *
   * @param settingDir スケジュールのXML定義ファイルのディレクトリ
   * @return Scheduleのリスト
   */
  private static List<Schedule> getScheduleList(File settingDir) {
    // Both checks throw without a message; start() already verifies the directory, so through main
    // they fire only if the directory disappears in between.
    if (settingDir == null) {
      throw new IllegalArgumentException();
    }
    if (!settingDir.exists() || !settingDir.isDirectory()) {
      throw new IllegalArgumentException();
    }

    // スケジュールのXML定義ファイルの一覧
    File[] xmlFileList = settingDir.listFiles(XMLFilenameFilter.getInstance());
    // スケジュール
    List<Schedule> scheduleList = new ArrayList<Schedule>();
    // Files are selected by XMLFilenameFilter, and the count logged here is the number of
    // candidate files, not of schedules that parse successfully.
    LOGGER.debug(new StringBuilder().append(xmlFileList.length).append("個のスケジュール設定ファイルを解析")
        .toString());
    for (int i = 0; i < xmlFileList.length; i++) {
      File xmlFile = xmlFileList[i];
      LOGGER.debug(new StringBuilder().append("スケジュール設定ファイル \"").append(xmlFile.getName())
          .append("\" 解析開始").toString());
      // Each file is parsed on its own and any failure is logged and skipped, so one bad file does
      // not stop the rest; for example, three files with one broken yield a list of two schedules.
      try {
        Schedule schedule = ScheduleParser.getInstance().parse(xmlFile);
        scheduleList.add(schedule);
      } catch (ParsingScheduleException pse) {
        LOGGER.error(new StringBuilder().append("スケジュール設定ファイル \"").append(xmlFile.getName())
            .append("\" 解析失敗").toString(), pse);
      } catch (Exception e) {
        LOGGER.error(new StringBuilder().append("スケジュール設定ファイル \"").append(xmlFile.getName())
            .append("\" 解析中に例外発生").toString(), e);
      }
    }

    return scheduleList;
  }

  /**
   * スケジュールのXML定義ファイルを取得し、そのファイルを解析したスケジュールを取得する。
   *
   * @param settingDir スケジュールのXML定義ファイルのディレクトリ
   * @param scheduleId スケジュールID
   * @return スケジュール
   */
  private static Schedule getSchedule(File settingDir, String scheduleId) {
    // The file name is the ID plus ".xml"; for example, ID "daily" resolves to "daily.xml" inside
    // settingDir, and a null ID yields "null.xml" because StringBuilder appends the text "null".
    File xmlFile = new File(settingDir, new StringBuilder().append(scheduleId).append(".xml")
        .toString());
    if (!xmlFile.exists() || !xmlFile.isFile()) {
      LOGGER.error(new StringBuilder().append("スケジュール設定ファイル \"").append(xmlFile.getName())
          .append("\" が存在しない").toString());
      // Null means "no usable schedule"; the parse-failure paths below also leave it null, so the
      // caller handles a missing file and a broken one the same way.
      return null;
    }

    LOGGER.debug(new StringBuilder().append("スケジュール設定ファイル \"").append(xmlFile.getName())
        .append("\" 解析開始").toString());
    Schedule schedule = null;
    try {
      schedule = ScheduleParser.getInstance().parse(xmlFile);
    } catch (ParsingScheduleException pse) {
      LOGGER.error(new StringBuilder().append("スケジュール設定ファイル \"").append(xmlFile.getName())
          .append("\" 解析失敗").toString(), pse);
    } catch (Exception e) {
      LOGGER.error(new StringBuilder().append("スケジュール設定ファイル \"").append(xmlFile.getName())
          .append("\" 解析中に例外発生").toString(), e);
    }

    return schedule;
  }

  /**
   * 実行タイミングのスケジュールの一覧を取得する。
   *
   * @param scheduleList スケジュールの一覧
   * @return 実行タイミングのスケジュールのリスト
   */
  private static List<Schedule> getTimeToStartScheduleList(List<Schedule> scheduleList) {
    if (scheduleList == null) {
      throw new IllegalArgumentException();
    }

    List<Schedule> retList = new ArrayList<Schedule>();
    for (Schedule schedule : scheduleList) {
      // Only schedules reporting isTimeToStart() continue; the others are logged at debug level
      // and dropped without further checks.
      if (schedule.isTimeToStart()) {
        LOGGER.info(new StringBuilder().append("スケジュール \"").append(schedule.getScheduleName())
            .append("\" (ID: ").append(schedule.getScheduleId()).append(") 実行開始").toString());
        retList.add(schedule);
      } else {
        LOGGER.debug(new StringBuilder().append("スケジュール \"").append(schedule.getScheduleName())
            .append("\" (ID: ").append(schedule.getScheduleId()).append(") 実行対象外").toString());
      }
    }

    return retList;
  }

  /**
   * 重複実行制御をして実行可能なスケジュールを実行し、その一覧を取得する。<br>
   * 実行可能なスケジュールについてはスケジュールに対してロックを行う。
   *
   * @param scheduleList スケジュールの一覧
   * @return 実行可能なスケジュールのリスト
   * @throws LockException スケジュールのロックに失敗した場合
   */
  private static List<Schedule> checkDuplicationAndRun(List<Schedule> scheduleList)
      throws LockException {
    if (scheduleList == null) {
      throw new IllegalArgumentException();
    }

    List<Schedule> retList = new ArrayList<Schedule>();
    for (Schedule schedule : scheduleList) {
      // The duplication check runs once per schedule, and the schedule's exit mode then decides
      // whether its job list or its schedule flag counts.
      DuplicationCheckResult result = schedule.checkDuplication();
      // A schedule whose mode is neither of the two enum values tested here is neither locked,
      // run, nor added to the result.
      if (schedule.getExitOnDuplicated() == ExitOnDuplicatedEnum.EXIT_ON_DUPLICATED_JOB) {
        // 重複ジョブが存在したら処理を中止
        List<Job> jobList = result.getDuplicatedJobList();
        if (!jobList.isEmpty()) {
          LOGGER.warn(new StringBuilder().append("起動中のジョブがあるため、スケジュール \"")
              .append(schedule.getScheduleName()).append("\" (ID: ").append(schedule.getScheduleId())
              .append(") の実行停止").toString());
          schedule.getLogManager().info(
              "###########################################################################################################\n");
          schedule.getLogManager().warn(
              new StringBuilder().append("起動中のジョブがあるため、スケジュール \"")
                  .append(schedule.getScheduleName()).append("\" (ID: ").append(schedule.getScheduleId())
                  .append(") の実行停止").toString());
          for (Job job : jobList) {
            LOGGER.debug(new StringBuilder().append("ジョブ (ID: ").append(job.getJobId())
                .append(") がすでに起動中 (ジョブタイプ: ").append(job.getJobType()).append(")").toString());
            schedule.getLogManager().debug(
                new StringBuilder().append("ジョブ (ID: ").append(job.getJobId())
                    .append(") がすでに起動中 (ジョブタイプ: ").append(job.getJobType()).append(")")
                    .toString());
          }
        } else {
          // The lock is taken before the schedule is added and started; a LockException leaves the
          // loop, so schedules later in the list are skipped while those already started keep
          // running.
          schedule.lock();
          retList.add(schedule);
          // Returns at once because the work runs on a new thread, so schedules in this loop run
          // concurrently.
          executeSchedule(schedule);
        }
      } else if (schedule.getExitOnDuplicated() == ExitOnDuplicatedEnum.EXIT_ON_DUPLICATED_SCHEDULE) {
        // 重複スケジュールが存在したら処理を中止
        if (result.isDuplicatedSchedule()) {
          LOGGER.warn(new StringBuilder().append("同じスケジュールが起動中のため、スケジュール \"")
              .append(schedule.getScheduleName()).append("\" (ID: ").append(schedule.getScheduleId())
              .append(") の実行停止").toString());
          schedule.getLogManager().info(
              "###########################################################################################################\n");
          schedule.getLogManager().warn(
              new StringBuilder().append("同じスケジュールが起動中のため、スケジュール \"")
                  .append(schedule.getScheduleName()).append("\" (ID: ").append(schedule.getScheduleId())
                  .append(") の実行停止").toString());
        } else {
          schedule.lock();
          retList.add(schedule);
          executeSchedule(schedule);
        }
      }
    }

    return retList;
  }

  /**
   * OpenStaging Scheduler を起動する。<br>
   * スケジュール設定ファイルのディレクトリからスケジュールの一覧を取得し、重複実行制御の確認後、 実行可能なスケジュールの実行を行う。
   */
  public static void start() {
    // The separator line marks the start of each scheduler invocation in the shared log file.
    LOGGER.info("###########################################################################################################\n");
    LOGGER.info("スケジュール設定ファイルの走査開始");

    String dirPath = Constants.SCHEDULE_PATH;
    File dirFile = new File(dirPath);
    // A missing directory is only logged, and the method returns without scanning.
    if (!dirFile.exists() || !dirFile.isDirectory()) {
      LOGGER.error(new StringBuilder().append("スケジュール設定ファイルのディレクトリ \"").append(dirPath)
          .append("\" が存在しない").toString());
      return;
    }

    List<Schedule> scheduleList = getScheduleList(dirFile);
    List<Schedule> timeToStartScheduleList = getTimeToStartScheduleList(scheduleList);
    try {
      // The returned list is not used here; a lock failure on one schedule stops processing of the
      // remaining ones, as described in checkDuplicationAndRun.
      checkDuplicationAndRun(timeToStartScheduleList);
    } catch (LockException le) {
      LOGGER.error("スケジュールのロックに失敗", le);
    }
  }

  /**
   * 指定したスケジュールを強制実行する。
   *
   * @param scheduleId スケジュールID
   */
  public static void start(String scheduleId) {
    LOGGER.info("###########################################################################################################\n");

    String dirPath = Constants.SCHEDULE_PATH;
    File dirFile = new File(dirPath);
    if (!dirFile.exists() || !dirFile.isDirectory()) {
      LOGGER.error(new StringBuilder().append("スケジュール設定ファイルのディレクトリ \"").append(dirPath)
          .append("\" が存在しない").toString());
      return;
    }

    // The forced path skips isTimeToStart(), so the named schedule runs regardless of its timing.
    Schedule schedule = getSchedule(dirFile, scheduleId);
    if (schedule == null) {
      return;
    }

    // 重複実行制御確認処理

    DuplicationCheckResult result = schedule.checkDuplication();
    // Same duplicate rule as the batch path, but it returns early instead of skipping; a schedule
    // in any other mode falls through to be locked and run.
    if (schedule.getExitOnDuplicated() == ExitOnDuplicatedEnum.EXIT_ON_DUPLICATED_JOB) {
      // 重複ジョブが存在したら処理を中止
      List<Job> jobList = result.getDuplicatedJobList();
      if (!jobList.isEmpty()) {
        LOGGER.warn(new StringBuilder().append("起動中のジョブがあるため、スケジュール \"")
            .append(schedule.getScheduleName()).append("\" (ID: ").append(schedule.getScheduleId())
            .append(") の実行停止").toString());
        schedule.getLogManager().info(
            "###########################################################################################################\n");
        schedule.getLogManager().warn(
            new StringBuilder().append("起動中のジョブがあるため、スケジュール \"")
                .append(schedule.getScheduleName()).append("\" (ID: ").append(schedule.getScheduleId())
                .append(") の実行停止").toString());
        for (Job job : jobList) {
          LOGGER.debug(new StringBuilder().append("ジョブ (ID: ").append(job.getJobId())
              .append(") がすでに起動中 (ジョブタイプ: ").append(job.getJobType()).append(")").toString());
          schedule.getLogManager().debug(
              new StringBuilder().append("ジョブ (ID: ").append(job.getJobId())
                  .append(") がすでに起動中 (ジョブタイプ: ").append(job.getJobType()).append(")")
                  .toString());
        }
        return;
      }
    } else if (schedule.getExitOnDuplicated() == ExitOnDuplicatedEnum.EXIT_ON_DUPLICATED_SCHEDULE) {
      // 重複スケジュールが存在したら処理を中止
      if (result.isDuplicatedSchedule()) {
        LOGGER.warn(new StringBuilder().append("同じスケジュールが起動中のため、スケジュール \"")
            .append(schedule.getScheduleName()).append("\" (ID: ").append(schedule.getScheduleId())
            .append(") の実行停止").toString());
        schedule.getLogManager().info(
            "###########################################################################################################\n");
        schedule.getLogManager().warn(
            new StringBuilder().append("同じスケジュールが起動中のため、スケジュール \"")
                .append(schedule.getScheduleName()).append("\" (ID: ").append(schedule.getScheduleId())
                .append(") の実行停止").toString());
        return;
      }
    }

    // Unlike the batch path, a lock failure is caught here and ends only this call.
    try {
      schedule.lock();
    } catch (LockException le) {
      LOGGER.error("スケジュールのロックに失敗", le);
      return;
    }

    // The force flag is set before the thread is created, so schedule.run() on the new thread
    // already sees it.
    schedule.setExecuteByForce(true);
    executeSchedule(schedule);
  }

  /**
   * スケジュールジョブを実行する。<br>
   * 実行毎に別スレッドで実行する。
   *
   * @param schedule 実行するスケジュール
   */
  public synchronized static void executeSchedule(final Schedule schedule) {
    // The synchronized modifier covers only creating and starting the thread; schedule.run()
    // executes outside that lock on the new thread.
    new Thread() {
      @Override
      public void run() {
        try {
          // A false result is logged as "disabled or not due", and any exception is caught and
          // logged so the thread ends without propagating it.
          if (schedule.run()) {
            LOGGER.info(new StringBuilder().append("スケジュール \"")
                .append(schedule.getScheduleName()).append("\" (ID: ")
                .append(schedule.getScheduleId()).append(") 実行完了").toString());
          } else {
            LOGGER.info(new StringBuilder().append("スケジュール \"")
                .append(schedule.getScheduleName()).append("\" (ID: ")
                .append(schedule.getScheduleId()).append(") 実行しない設定か実行タイミングでない")
                .toString());
          }
        } catch (Exception e) {
          LOGGER.error(new StringBuilder().append("スケジュール \"")
              .append(schedule.getScheduleName()).append("\" (ID: ")
              .append(schedule.getScheduleId()).append(") 例外発生により終了").toString(), e);
        }
      }
    }.start();
  }

  /**
   * OpenStaging Scheduler のメインメソッド。<br>
   * 引数がなければ {@link #start()} を、あれば先頭の引数をスケジュールIDとして {@link #start(String)} を呼び出す。
   *
   * @param args コマンドライン引数
   */
  public static void main(String[] args) {
    // Only the first argument is used as the schedule ID; any further arguments are ignored.
    if (args.length == 0) {
      start();
    } else {
      start(args[0]);
    }
  }
}
