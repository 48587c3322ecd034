/*
 * Carries the outcome of a duplicate-launch check: a flag that is set when the schedule itself is
 * locked, and the jobs found locked, which are collected one at a time through addDuplicatedJob.
 */
package jp.co.evrovel.openstaging.scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * 多重起動チェックの結果です。
 */
public class DuplicationCheckResult {

	/** スケジュールがロック済みか */
	private boolean duplicatedSchedule = false;

	/** ロック済みのジョブ */
	private List<Job> duplicatedJobList = new ArrayList<Job>();

	public boolean isDuplicatedSchedule() {
		return duplicatedSchedule;
	}

	public void setDuplicatedSchedule(final boolean duplicatedSchedule) {
		this.duplicatedSchedule = duplicatedSchedule;
	}

	/**
	 * ロック済みのジョブを追加します。
	 * @param job ジョブ
	 */
	public void addDuplicatedJob(final Job job) {
		duplicatedJobList.add(job);
	}

	/**
	 * ロック済みのジョブのリストを取得します。
	 * @return ジョブのリスト（null にはならない）
	 */
	public List<Job> getDuplicatedJobList() {
		// Returns the internal list itself, so callers also see later additions.
		return duplicatedJobList;
	}
}
