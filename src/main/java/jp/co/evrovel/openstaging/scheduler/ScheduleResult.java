/*
 * Collects what one schedule run produced, filled in through setters, and renders it as the text
 * report that LogManager writes at the end of the schedule and MailManager sends as the mail body.
 */
package jp.co.evrovel.openstaging.scheduler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.co.evrovel.openstaging.common.CommonUtils;

/**
 * スケジュールの実行結果です。
 */
public class ScheduleResult {

	/** スケジュールID */
	private int scheduleId;
	/** スケジュール名 */
	private String scheduleName;
	/** 開始時刻(ミリ秒) */
	private long startTime;
	/** 終了時刻(ミリ秒) */
	private long endTime;
	/** 実行したジョブ（実行順） */
	private List<Job> jobResultList = null;
	/** スケジュールを終了させた例外 */
	private Exception exception = null;

	public int getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(final int scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(final String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public void setStartTime(final long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(final long endTime) {
		this.endTime = endTime;
	}

	public void setJobResultList(final List<Job> jobResultList) {
		this.jobResultList = jobResultList;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(final Exception exception) {
		this.exception = exception;
	}

	/**
	 * 実行結果の報告文（開始・終了時刻、経過時間、各ジョブの状態、例外）を返します。
	 * @return 報告文
	 */
	@Override
	public String toString() {
		// Both times use this local-time pattern, and the elapsed time is the end time minus the
		// start time, formatted by CommonUtils.formatTime.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		StringBuilder sb = new StringBuilder("スケジュール \"").append(scheduleName).append("\" (ID: ")
				.append(scheduleId).append(")\n開始時刻: ").append(format.format(new Date(startTime)))
				.append("\n終了時刻: ").append(format.format(new Date(endTime)))
				.append("\n経過時間: ").append(CommonUtils.formatTime(endTime - startTime)).append('\n');
		// When no job list was set, the job lines are simply left out.
		if (jobResultList != null) {
			for (Job job : jobResultList) {
				sb.append("ジョブ \"").append(job.getJobName()).append("\" (ID: ").append(job.getJobId())
						.append(", タイプ: ").append(job.getJobType()).append("): ").append(job.getJobStatus());
				// The exit code is read only for finished jobs, because getStatusValue() throws
				// for an unfinished one. For example, a finished job adds (終了コード: 0) after EXIT,
				// while a running job shows only RUNNING.
				if (job.getJobStatus() == JobStatusEnum.EXIT) {
					sb.append(" (終了コード: ").append(job.getStatusValue()).append(")");
				}
				sb.append('\n');
			}
		}
		if (exception != null) {
			// Both the exception's toString and its full stack trace are included.
			sb.append("例外: ").append(exception).append('\n').append(CommonUtils.getStackTrace(exception));
		}
		return sb.toString();
	}
}
