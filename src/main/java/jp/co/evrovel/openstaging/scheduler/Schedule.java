/*
 * Holds one schedule's settings and runs it once its triggers fire or it is forced. run() checks
 * the execute and force flags, then reads the trigger list that TriggerManager stored at the last
 * isTimeToStart() call. It runs each fired trigger's before-processings, then the job nodes, then
 * the after-processings, and records everything in a ScheduleResult. lock() and unlock() create
 * and remove the lock files for the schedule and its jobs, and run() calls unlock() on every exit
 * path. checkDuplication() only reads the lock state and never changes it.
 */
package jp.co.evrovel.openstaging.scheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.evrovel.openstaging.scheduler.additionalprocessing.AdditionalProcessing;
import jp.co.evrovel.openstaging.scheduler.additionalprocessing.AdditionalProcessingException;
import jp.co.evrovel.openstaging.scheduler.trigger.Trigger;

/**
 * スケジュール設定を格納しスケジュールの実行を行うクラスです。
 */
public class Schedule {
	
	/** バージョン */
	private String version = "1.0";
	/** スケジュールID */
	private int scheduleId;
	/** スケジュール名 */
	private String scheduleName = null;
	/** 実行フラグ */
	private boolean execute = false;
	/** スケジュール実行結果 */
	private ScheduleResult scheduleResult = null;
	/** 即時実行フラグ */
	private boolean executeByForce = false;
	/** 多重起動時の処理 */
	private ExitOnDuplicatedEnum exitOnDuplicated = null;
	
	/** ロギングマネージャ */
	private LogManager logManager = null;
	/** メールマネージャ */
	private MailManager mailManager = null;
	/** ジョブノードマネージャ */
	private JobNodeManager jobNodeMgr = null;
	/** トリガマネージャ */
	private TriggerManager triggerMgr = null;
	
	/**
	 * ロギングマネージャを取得します。
	 * @return ロギングマネージャ
	 */
	public LogManager getLogManager() {
		return logManager;
	}
	
	/**
	 * ロギングマネージャを設定します。
	 * @param logManager ロギングマネージャ
	 */
	public void setLogManager(final LogManager logManager) {
		this.logManager = logManager;
	}
	
	/**
	 * バージョンを取得します。
	 * @return バージョン
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * バージョンを設定します。
	 * @param version バージョン
	 */
	public void setVersion(final String version) {
		this.version = version;
	}
	
	/**
	 * スケジュールIDを取得します。
	 * @return スケジュールID
	 */
	public int getScheduleId() {
		return scheduleId;
	}
	
	/**
	 * スケジュールIDを設定します。
	 * @param scheduleId スケジュールID
	 */
	public void setScheduleId(final int scheduleId) {
		this.scheduleId = scheduleId;
	}
	
	/**
	 * スケジュールを実行するかを判断する実行フラグを取得します。
	 * @return スケジュールを開始する場合true、しない場合false
	 */
	public boolean isExecute() {
		return execute;
	}
	
	/**
	 * 実行フラグを設定します。
	 * @param executeFlag true:実行する、false:実行しない
	 */
	public void setExecute(final boolean executeFlag) {
		this.execute = executeFlag;
	}
	
	/**
	 * 多重起動時の起動情報を取得します。
	 * @return 多重起動時の起動処理
	 */
	public ExitOnDuplicatedEnum getExitOnDuplicated() {
		// When no duplicate handling has been set, the schedule-level exit is returned, so callers
		// never receive null.
		if (exitOnDuplicated == null) {
			return ExitOnDuplicatedEnum.EXIT_ON_DUPLICATED_SCHEDULE;
		}
		return exitOnDuplicated;
	}
	
	/**
	 * 多重起動時の起動情報を設定します。
	 * @param exitOnDuplicated 多重起動時の起動処理
	 */
	public void setExitOnDuplicated(final ExitOnDuplicatedEnum exitOnDuplicated) {
		this.exitOnDuplicated = exitOnDuplicated;
	}
	
	/**
	 * スケジュール名を取得します。
	 * @return スケジュール名
	 */
	public String getScheduleName() {
		return scheduleName;
	}
	
	/**
	 * スケジュール名を設定します。
	 * @param scheduleName スケジュール名
	 */
	public void setScheduleName(final String scheduleName) {
		this.scheduleName = scheduleName;
	}
	
	/**
	 * ジョブノードマネージャを取得します。
	 * @return ジョブノードマネージャ
	 */
	public JobNodeManager getJobNodeManager() {
		return jobNodeMgr;
	}
	
	/**
	 * ジョブノードマネージャを設定します。
	 * @param jobNodeMgr ジョブノードマネージャ
	 */
	public void setJobNodeManager(final JobNodeManager jobNodeMgr) {
		this.jobNodeMgr = jobNodeMgr;
	}
	
	/**
	 * スケジュールのトリガマネージャを取得します。
	 * @return スケジュールのトリガマネージャ
	 */
	public TriggerManager getTriggerManager() {
		return triggerMgr;
	}
	
	/**
	 * スケジュールのトリガマネージャを設定します。
	 * @param triggerMgr スケジュールのトリガマネージャ
	 */
	public void setTriggerManager(final TriggerManager triggerMgr) {
		this.triggerMgr = triggerMgr;
	}
	
	/**
	 * スケジュールの起動タイミングかを判断します。
	 * @return スケジュールの起動タイミングの場合true、それ以外False
	 */
	public boolean isTimeToStart() {
		// Delegates to TriggerManager, which also caches the fired triggers as its last list.
		// run() later reads that same cached list, so calling this first decides which before- and
		// after-processings run.
		return triggerMgr.isTimeToStart();
	}
	
	/**
	 * スケジュールを実行します。
	 * @return スケジュールを実行した場合はtrue、実行しなかった場合はfalse
	 * @throws Exception 例外発生時
	 */
	public boolean run() throws Exception {
		try {
			// A forced run skips both this flag and the trigger check below. Even on this early
			// return, the outer finally still calls unlock().
			if (!executeByForce && !execute) {
				if (getLogManager().getLogger().isDebugEnabled()) {
					getLogManager().debug("###########################################################################################################\n");
					getLogManager().debug(new StringBuilder("スケジュール \"")
						.append(scheduleName)
						.append("\" (ID: ")
						.append(scheduleId)
						.append(") 実行しない設定").toString());
				}
				return false;
			}
			
			getLogManager().info("###########################################################################################################\n");
			// The list is the one cached by the last isTimeToStart() call; if that was never
			// called, TriggerManager computes it now. On a forced run it may be empty, and then no
			// before- or after-processing runs.
			List<Trigger> triggerList = triggerMgr.getLastTimeToStartTriggerList();
			if (!executeByForce && triggerList.size() == 0) {
				getLogManager().debug(new StringBuilder("スケジュール \"")
					.append(scheduleName)
					.append("\" (ID: ")
					.append(scheduleId)
					.append(") 実行対象外").toString());
				return false;
			}
		
			// These locals hold the same values as the fields they shadow.
			String scheduleName = getScheduleName();
			int scheduleId = getScheduleId();
			
			// The result is also stored in the field, so getScheduleResult() returns it even when
			// the run ends in an exception.
			ScheduleResult result = scheduleResult = new ScheduleResult();
			result.setScheduleId(scheduleId);
			result.setScheduleName(scheduleName);
			getLogManager().logScheduleStart(scheduleId, scheduleName);
			result.setStartTime(System.currentTimeMillis());
			try {
				// If any before-processing throws, the job nodes and after-processings are
				// skipped, and control goes straight to the catch below.
				executeBeforeProcessings(triggerList);
				getLogManager().info(new StringBuilder("スケジュール \"")
					.append(scheduleName)
					.append("\" (ID: ")
					.append(scheduleId)
					.append(") 本処理開始")
					.toString());
				result.setJobResultList(getJobNodeManager().run(getLogManager()));
				getLogManager().info(new StringBuilder("スケジュール \"")
					.append(scheduleName)
					.append("\" (ID: ")
					.append(scheduleId)
					.append(") 本処理終了")
					.toString());
				// After-processings run only when the job node run returns normally.
				executeAfterProcessings(triggerList);
			} catch (Exception e) {
				getLogManager().error("予期せぬ例外発生によりスケジュール終了", e);
				result.setException(e);
				// The exception is recorded in the result and then rethrown, so the caller sees
				// the failure after the finally below has run.
				throw e;
			} finally {
				// Runs on both success and failure, so the end time is set before the end log and
				// the mail that both read the result.
				result.setEndTime(System.currentTimeMillis());
				getLogManager().logScheduleEnd(result);
				getMailManager().sendMail(result, getLogManager());
			}
		
		} finally {
			// Lock files are released whether the run completed, failed or returned early.
			unlock();
		}
		
		return true;
	}
	
	/**
	 * スケジュールの前処理を実行します。処理がある場合はログ出力します
	 * @param triggerList 開始時刻リスト
	 * @throws AdditionalProcessingException 付加的処理の実行時の例外
	 */
	private void executeBeforeProcessings(final List<Trigger> triggerList) throws AdditionalProcessingException {
		// Stays true until the first processing is found, so the start message is logged once and
		// only when at least one processing exists. For example, with trigger A having a null list
		// and trigger B having two processings, there is one start log, two process calls and one
		// end log.
		boolean firstProcessFlag = true;
		
		for (Trigger trigger : triggerList) {
			List<AdditionalProcessing> beforeList = trigger.getBeforeProcessingList();
			// A trigger with a null list is skipped rather than treated as an error.
			if (beforeList != null) {
				for (AdditionalProcessing processing : beforeList) {
					if (firstProcessFlag) {
						firstProcessFlag = false;
						getLogManager().info(new StringBuilder("スケジュール \"")
								.append(scheduleName)
								.append("\" (ID: ")
								.append(scheduleId)
								.append(") 前処理開始")
								.toString());
					}
					// An exception here stops the remaining processings and skips the end log,
					// then propagates to run().
					processing.process(getLogManager());
				}
			}
		}
		
		if (!firstProcessFlag) {
			getLogManager().info(new StringBuilder("スケジュール \"")
					.append(scheduleName)
					.append("\" (ID: ")
					.append(scheduleId)
					.append(") 前処理終了")
					.toString());
		}
	}
	
	/**
	 * スケジュールの後処理を実行します。処理がある場合はログ出力します
	 * @param triggerList 開始時刻リスト
	 * @throws AdditionalProcessingException 付加的処理の実行時の例外
	 */
	private void executeAfterProcessings(final List<Trigger> triggerList) throws AdditionalProcessingException {
		// Uses the same logging rule as the before-processings: the start message appears just
		// before the first processing, and the end message only if one ran.
		boolean firstProcessFlag = true;
		
		for (Trigger trigger : triggerList) {
			List<AdditionalProcessing> afterList = trigger.getAfterProcessingList();
			if (afterList != null) {
				for (AdditionalProcessing processing : afterList) {
					if (firstProcessFlag) {
						firstProcessFlag = false;
						getLogManager().info(new StringBuilder("スケジュール \"")
								.append(scheduleName)
								.append("\" (ID: ")
								.append(scheduleId)
								.append(") 後処理開始")
								.toString());
					}
					processing.process(getLogManager());
				}
			}
		}
		
		if (!firstProcessFlag) {
			getLogManager().info(new StringBuilder("スケジュール \"")
					.append(scheduleName)
					.append("\" (ID: ")
					.append(scheduleId)
					.append(") 後処理終了")
					.toString());
		}
	}
	
	/**
	 * スケジュール実行結果を取得します。
	 * @return スケジュール実行結果
	 */
	public ScheduleResult getScheduleResult() {
		return scheduleResult;
	}
	
	/**
	 * メールマネージャを取得します。
	 * @return メールマネージャ
	 */
	public MailManager getMailManager() {
		return mailManager;
	}
	
	/**
	 * メールマネージャを設定します。
	 * @param mailManager メールマネージャ
	 */
	public void setMailManager(final MailManager mailManager) {
		this.mailManager = mailManager;
	}
	
	/**
	 * 多重起動チェックを行います。<br/>
	 * スケジュールやジョブの多重起動チェックはロックファイルにより実現されています。
	 * @return 多重起動チェック結果
	 */
	public DuplicationCheckResult checkDuplication() {
		DuplicationCheckResult result = new DuplicationCheckResult();
		// Reports whether the schedule lock file exists, without creating it.
		result.setDuplicatedSchedule(LockFileManager.isScheduleLocked(getScheduleId()));
		List<JobNode> jobNodeList = getJobNodeManager().getJobNodeList();
		for (JobNode node : jobNodeList) {
			Job job = node.getJob();
			String jobType = job.getJobType();
			String jobId = job.getJobId();
			// A job shared by several nodes is checked, and possibly added, once per node.
			if (LockFileManager.isJobLocked(jobType, jobId)) {
				result.addDuplicatedJob(job);
			}
		}
		return result;
	}
	
	/**
	 * スケジュールのロックを行います。ロック対象はファイルで、スケジュールとジョブ(一度のみ)のロックファイルが作成されます。
	 * @throws LockException ロックに失敗した場合。この例外がスローされた場合には既にロックされている可能性があります。
	 */
	public void lock() throws LockException {
		int scheduleId = getScheduleId();
		List<JobNode> jobNodeList = getJobNodeManager().getJobNodeList();
		
		try {
			// The schedule is locked before any job; if this fails, nothing has been locked and
			// the exception is rethrown after logging.
			LockFileManager.lockSchedule(scheduleId);
		} catch (LockException e) {
			getLogManager().error("スケジュールのロックで例外発生", e);
			throw e;
		}
		
		Map<String, Job> lockedJobMap = new HashMap<String, Job>();
		for (JobNode node : jobNodeList) {
			Job job = node.getJob();
			String jobType = job.getJobType();
			String jobId = job.getJobId();
			// The key is the job type directly followed by the job id, so a job with type "A" and
			// id "1" gets the key "A1".
			String jobKey = new StringBuilder().append(jobType).append(jobId).toString();
			
			// 一度ロックしたジョブは後続の処理前にロック済であることを確認することで多重ロックを未然に防ぐ。
			try {
				// Nodes that share a job are locked only once, because a second lockJob on the
				// same job would fail against its own lock.
				if (!lockedJobMap.containsKey(jobKey)) {
					LockFileManager.lockJob(scheduleId, jobType, jobId);
					lockedJobMap.put(jobKey, job);
				}
			} catch (LockException e) {
				// Rolls back every job locked so far and then the schedule. Failures here are only
				// logged, so the original lock exception is the one thrown.
				for (Job lockedJob : lockedJobMap.values()) {
					try {
						LockFileManager.unlockJob(scheduleId, lockedJob.getJobType(), lockedJob.getJobId());
					} catch (LockException le) {
						getLogManager().error(new StringBuilder("スケジュールID: ")
								.append(scheduleId)
								.append(" ジョブタイプ: ")
								.append(lockedJob.getJobType())
								.append(" ジョブID: ")
								.append(lockedJob.getJobId())
								.append("のジョブのロック解除で例外発生")
								.toString(), le);
					}
				}
				
				try {
					LockFileManager.unlockSchedule(scheduleId);
				} catch (LockException le) {
					getLogManager().error(new StringBuilder("スケジュールID: ")
							.append(scheduleId)
							.append("のロック解除で例外発生")
							.toString(), le);
				}
				
				throw e;
			}
		}
	}
	
	/**
	 * スケジュールのロック解除を行います。ロック対象はファイルで、スケジュールとジョブのロックファイルが削除されます。
	 * @throws LockException ロック解除に失敗した場合。
	 */
	public void unlock() throws LockException {
		int scheduleId = getScheduleId();
		// Unlocks with the same key and de-duplication as lock(), so each job's lock file is
		// removed once.
		List<JobNode> jobNodeList = getJobNodeManager().getJobNodeList();
		
		LockException exception = null;
		
		Map<String, Job> unlockedJobMap = new HashMap<String, Job>();
		
		for (JobNode node : jobNodeList) {
			Job job = node.getJob();
			String jobType = job.getJobType();
			String jobId = job.getJobId();
			String jobKey = new StringBuilder().append(jobType).append(jobId).toString();
			
			try {
				if (!unlockedJobMap.containsKey(jobKey)) {
					LockFileManager.unlockJob(scheduleId, jobType, jobId);
					unlockedJobMap.put(jobKey, job);
				}
			} catch (LockException e) {
				getLogManager().error(new StringBuilder("スケジュールID: ")
					.append(scheduleId)
					.append(" ジョブタイプ: ")
					.append(jobType)
					.append(" ジョブID: ")
					.append(jobId)
					.append("のジョブのロック解除で例外発生")
					.toString(), e);
				// The loop continues after a failure, so later jobs and the schedule are still
				// unlocked. Only the most recent failure is kept.
				exception = e;
			}
		}
		
		try {
			// Attempted even if job unlocks failed.
			LockFileManager.unlockSchedule(scheduleId);
		} catch (LockException e) {
			getLogManager().error(new StringBuilder("スケジュールID: ")
				.append(scheduleId)
				.append("のロック解除で例外発生")
				.toString(), e);
			exception = e;
		}
		
		if (exception != null) {
			// Thrown only after every unlock has been attempted; if the schedule unlock failed,
			// its exception is the one thrown, replacing any job failure.
			throw exception;
		}
	}

	/**
	 * 即時実行のフラグを取得します。
	 * @return 即時実行フラグ
	 */
	public boolean isExecuteByForce() {
		return executeByForce;
	}

	/**
	 * 即時実行のフラグを設定します。
	 * @param executeByForce 即時実行
	 */
	public void setExecuteByForce(final boolean executeByForce) {
		this.executeByForce = executeByForce;
	}
	
}
