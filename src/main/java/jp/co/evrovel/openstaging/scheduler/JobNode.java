/*
 * One node of a schedule's job flow: a fixed ID that transitions refer to, and the job it runs,
 * which is set after construction and stays null until then.
 */
package jp.co.evrovel.openstaging.scheduler;

/**
 * スケジュールのジョブフローの節点で、ジョブを一つ持ちます。
 */
public class JobNode {

	/** ノードID */
	private final int nodeId;

	/** ジョブ */
	private Job job = null;

	/**
	 * コンストラクタ
	 * @param nodeId ノードID
	 */
	public JobNode(final int nodeId) {
		this.nodeId = nodeId;
	}

	public int getNodeId() {
		return nodeId;
	}

	public Job getJob() {
		return job;
	}

	public void setJob(final Job job) {
		this.job = job;
	}
}
