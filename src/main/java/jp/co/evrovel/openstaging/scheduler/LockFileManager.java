/*
 * Keeps scheduler locks as empty marker files in one directory, where a file's existence is the
 * lock: one file per schedule and one per schedule-and-job pair. Lock methods throw LockException
 * if the file already exists or cannot be created. Unlock methods throw if it is missing or cannot
 * be deleted, so each lock must be matched by exactly one unlock with the same arguments. The
 * static initializer creates the directory when the class loads, and only logs if that fails. Job
 * lock names embed the schedule ID, but isJobLocked scans the directory with a regex, so it finds
 * a job's lock under any schedule.
 */
package jp.co.evrovel.openstaging.scheduler;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.regex.Pattern;

import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.StringUtil;

import org.apache.log4j.Logger;

/**
 * ロックファイルのマネジャ
 * 
 */
public class LockFileManager {
	// ファイル名共通部分
	private static final String SCHEDULE_PREFIX = "schedule_";
	/**
	 * Placed between the lowercased job type and the schedule ID; the filter's regex reuses it, so
	 * the path builder and the filter must keep the same name layout.
	 */
	private static final String JOB_PREFIX = "_job_";
	
	private static final String SUFFIX = ".lck";
	
	private static final File SCHEDULER_LOCK_DIR_FILE = new File(Constants.SCHEDULER_LOCK_PATH);
	static {
		// 存在しない場合は作成
		if(!SCHEDULER_LOCK_DIR_FILE.exists()) {
			if(!SCHEDULER_LOCK_DIR_FILE.mkdirs()) {
				Logger logger = Logger.getLogger("commonLogger");
				logger.error("スケジューラのロックファイル格納ディレクトリの作成に失敗");
			}
		}
	}

	/**
	 * Only the static methods are used, so instances are not created.
	 */
	private LockFileManager() {}
	
	/**
	 * スケジュールのロックファイルを作成する。ロックファイルが既に存在する場合は例外がスローされる。
	 *
	 * @param scheduleId スケジュールID
	 * @throws LockException すでにロックされている場合
	 */
	public synchronized static void lockSchedule(int scheduleId) throws LockException {
		File lockFile = new File(getScheduleLockFilePath(scheduleId));
		
		// This check gives the "already locked" message; if the file appears after it,
		// createNewFile returns false and the call reports a creation failure instead.
		if (lockFile.exists()) {
			throw new LockException("スケジュールID: " + scheduleId + " はすでにロック済み");
		}
		try {
			if (!lockFile.createNewFile()) {
				throw new LockException("スケジュールID: " + scheduleId + " に対するロックファイルの作成に失敗");
			}
		} catch(IOException e) {
			throw new LockException("スケジュールID: " + scheduleId + " に対するロックファイルの作成に失敗", e);
		}
	}
	
	/**
	 * スケジュールのロックファイルを削除する。ロックファイルが存在しない場合は例外がスローされる。
	 *
	 * @param scheduleId スケジュールID
	 * @throws LockException すでにロック解除済みの場合
	 */
	public synchronized static void unlockSchedule(int scheduleId) throws LockException {
		File lockFile = new File(getScheduleLockFilePath(scheduleId));
		
		if (!lockFile.exists()) {
			throw new LockException("スケジュールID: " + scheduleId + " はすでにロック解除済み");
		}
		try {		
			// File.delete reports failure by returning false rather than throwing; the catch
			// handles only a SecurityException raised by a security manager.
			if(!lockFile.delete()) {
				throw new LockException("スケジュールID: " + scheduleId + " に対するロックファイルの削除に失敗");
			}
		} catch (SecurityException e) {
			throw new LockException("スケジュールID: " + scheduleId + " に対するロックファイルの削除に失敗", e);
		}
	}
	
	/**
	 * スケジュールがロックされているかを判定する。
	 * 
	 * @param scheduleId スケジュールID
	 * @return true:ロック済み false:ロックされていない
	 */
	public static synchronized boolean isScheduleLocked(int scheduleId) {
		File lockFile = new File(getScheduleLockFilePath(scheduleId));
		return lockFile.exists();
	}
	
	/**
	 * ジョブIDのロックファイルを作成する。
	 * 
	 * @param scheduleId スケジュールID
	 * @param jobType ジョブタイプ
	 * @param jobId ジョブID
	 * @throws LockException すでにロックされている場合
	 */
	public static synchronized void lockJob(int scheduleId, String jobType, String jobId) throws LockException {
		File lockFile = new File(getJobLockFilePath(scheduleId, jobType, jobId));
		
		if (lockFile.exists()) {
			throw new LockException("スケジュールID: " + scheduleId + " ジョブタイプ: " + jobType + " ジョブID: " + jobId + " はすでにロック済み");
		}
		try {		
			if (!lockFile.createNewFile()) {
				throw new LockException("スケジュールID: " + scheduleId + " ジョブタイプ: " + jobType + " ジョブID: " + jobId + " に対するロックファイルの作成に失敗");
			}
		} catch (IOException e) {
			throw new LockException("スケジュールID: " + scheduleId + " ジョブタイプ: " + jobType + "ジョブID: " + jobId + " に対するロックファイルの作成に失敗", e);
		}
	}
	
	/**
	 * ジョブIDのロックファイルを削除する。
	 * 
	 * @param scheduleId スケジュールID
	 * @param jobType ジョブタイプ
	 * @param jobId ジョブID
	 * @throws LockException すでにロック解除済みの場合
	 */
	public static synchronized void unlockJob(int scheduleId, String jobType, String jobId) throws LockException {
		File lockFile = new File(getJobLockFilePath(scheduleId, jobType, jobId));
		
		if (!lockFile.exists()) {
			throw new LockException("スケジュールID: " + scheduleId + " ジョブタイプ: " + jobType + "ジョブID: " + jobId + " はすでにロック解除済み");
		}
		try {
			if (!lockFile.delete()) {
				throw new LockException("スケジュールID: " + scheduleId + " ジョブタイプ: " + jobType + "ジョブID: "	+ jobId + " に対するロックファイルの削除に失敗");
			}
		} catch (SecurityException e) {
			throw new LockException("スケジュールID: " + scheduleId + " ジョブタイプ: " + jobType + "ジョブID: " + jobId + " に対するロックファイルの削除に失敗", e);
		}
	}
	
	/**
	 * ジョブIDがロックされているかを判定する。
	 * 
	 * @param jobType ジョブタイプ
	 * @param jobId ジョブID
	 * @return true:ロック済み false:ロックされていない
	 */
	public static synchronized boolean isJobLocked(String jobType, String jobId) {
		// listFiles returns null if the directory is missing or cannot be read, which counts as
		// not locked.
		File[] jobLockFiles = SCHEDULER_LOCK_DIR_FILE.listFiles(new JobLockFileFilter(jobType, jobId));
		if(jobLockFiles != null && jobLockFiles.length > 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * スケジュールロックファイルのフルパスを返却する。
	 * @param scheduleId スケジュールID
	 * @return ロックファイルのフルパス
	 */
	private static synchronized String getScheduleLockFilePath(int scheduleId) {
		// For schedule 12 this appends "schedule_12.lck" to the directory path produced by
		// StringUtil.getDirPath.
		return StringUtil.getDirPath(Constants.SCHEDULER_LOCK_PATH) + SCHEDULE_PREFIX + scheduleId + SUFFIX;
	}
	
	/**
	 * ジョブロックファイルのフルパスを返却する。
	 *
	 * @param scheduleId スケジュールID
	 * @param jobType ジョブタイプ
	 * @param jobId ジョブID
	 * @return ロックファイルのフルパス
	 */
	private static synchronized String getJobLockFilePath(int scheduleId, String jobType, String jobId) {
		// For type "Deploy", schedule 12 and job "abc" this appends "deploy_job_12_abc.lck". The
		// type is lowercased so that it matches the filter, while the job ID keeps its case.
		return StringUtil.getDirPath(Constants.SCHEDULER_LOCK_PATH) + jobType.toLowerCase() + JOB_PREFIX + scheduleId + "_" + jobId + SUFFIX;
	}
	
	/**
	 * ジョブIDに対するロックファイルを受け付けるフィルタ
	 *
	 */
	private static class JobLockFileFilter implements FilenameFilter {
		private Pattern filenamePattern = null;
		
		/**
		 * コンストラクタ
		 * 
		 * @param jobType ジョブタイプ
		 * @param jobId ジョブID
		 */
		private JobLockFileFilter(String jobType, String jobId) {
			// Builds a pattern that must match the whole name, with one or more digits for the
			// schedule ID. For type "DEPLOY" and job "abc" it accepts "deploy_job_12_abc.lck" and
			// "deploy_job_7_abc.lck", but not "deploy_job_12_abcd.lck".
			filenamePattern = Pattern.compile(jobType.toLowerCase() + JOB_PREFIX + "[0-9]+_" + jobId + SUFFIX);
		}
		
		public boolean accept(File dir, String name) {
			return filenamePattern.matcher(name).matches();
		}
	}
}
