/*
 * Runs a schedule's job flow as a small state machine. Nodes are registered by ID, transitions are
 * stored per source node together with a condition on the exit code, and run() starts at the root
 * node, runs its job to completion and then follows the first matching transition. The root is
 * registered in the constructor, so it is always in the node list. Nodes and transitions must be
 * added before run(), which reads both maps directly.
 */
package jp.co.evrovel.openstaging.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.evrovel.openstaging.scheduler.distributor.ConditionDistributor;
import jp.co.evrovel.openstaging.scheduler.distributor.ConditionDistributorComparator;

/**
 * スケジュールのジョブフロー（ジョブノードと、終了コードの条件による遷移）を管理し、実行します。
 */
public class JobNodeManager {

	/** 条件の厳しい順（終了コード一致、不一致、任意）に並べる比較 */
	@SuppressWarnings("unchecked")
	private static final Comparator<ConditionDistributor> COMPARATOR = new ConditionDistributorComparator();

	/** 先頭ノード */
	private final JobNode rootNode;

	/** ノードIDごとのジョブノード（先頭ノードを含む、追加順） */
	private final Map<Integer, JobNode> nodeMap = new LinkedHashMap<Integer, JobNode>();

	/** 遷移元ノードIDごとの遷移のリスト */
	private final Map<Integer, List<Transition>> transitionMap = new HashMap<Integer, List<Transition>>();

	/**
	 * コンストラクタ
	 * @param rootNode 先頭ノード
	 */
	private JobNodeManager(final JobNode rootNode) {
		this.rootNode = rootNode;
		addJobNode(rootNode);
	}

	/**
	 * 先頭ノードからジョブノードマネージャを生成します。
	 * @param rootNode 先頭ノード
	 * @return ジョブノードマネージャ
	 */
	public static JobNodeManager createJobNodeManager(final JobNode rootNode) {
		return new JobNodeManager(rootNode);
	}

	/**
	 * ジョブノードを追加します。
	 * @param jobNode ジョブノード
	 */
	public void addJobNode(final JobNode jobNode) {
		// A second node with the same ID replaces the first one but keeps the first one's place in
		// the insertion order.
		nodeMap.put(jobNode.getNodeId(), jobNode);
	}

	/**
	 * 遷移元ノードの終了コードが条件に合う場合の遷移先を追加します。
	 * @param fromNodeId 遷移元ノードID
	 * @param toNodeId 遷移先ノードID
	 * @param distributor 終了コードの条件
	 */
	public void addTransition(final int fromNodeId, final int toNodeId, final ConditionDistributor distributor) {
		List<Transition> list = transitionMap.get(fromNodeId);
		if (list == null) {
			list = new ArrayList<Transition>();
			transitionMap.put(fromNodeId, list);
		}
		// Several transitions may share a source node; the order in which they are added here only
		// settles ties after the sort in run().
		list.add(new Transition(toNodeId, distributor));
	}

	/**
	 * 全ジョブノードのリストを取得します。
	 * @return ジョブノードのリスト（先頭ノードを含む）
	 */
	public List<JobNode> getJobNodeList() {
		return new ArrayList<JobNode>(nodeMap.values());
	}

	/**
	 * 先頭ノードからジョブを順に実行します。各ジョブの終了後、条件の厳しい順に並べた遷移のうち
	 * 終了コードに合う最初の遷移先へ進み、合う遷移がなければ終了します。
	 * @param logManager ログマネージャ
	 * @return 実行したジョブのリスト（実行順）
	 * @throws Exception ジョブを起動できない場合
	 */
	public List<Job> run(final LogManager logManager) throws Exception {
		List<Job> jobList = new ArrayList<Job>();
		JobNode node = rootNode;
		// A transition may lead back to an earlier node, in which case that job runs again and
		// appears again in the returned list.
		while (node != null) {
			Job job = node.getJob();
			String jobText = new StringBuilder("ジョブ \"").append(job.getJobName()).append("\" (ID: ")
					.append(job.getJobId()).append(", タイプ: ").append(job.getJobType()).append(")").toString();
			logManager.info(jobText + " 開始");
			jobList.add(job);
			// run() returns only after the job has ended, so getStatusValue() can read its exit
			// code.
			job.run();
			int status = job.getStatusValue();
			logManager.info(jobText + " 終了 (終了コード: " + status + ")");

			JobNode next = null;
			List<Transition> transitions = transitionMap.get(node.getNodeId());
			if (transitions != null) {
				// List.sort is stable, so transitions of equal rank keep the order they were added
				// in. For example, with [any -> 3, equals 0 -> 2], exit code 0 goes to node 2 and
				// exit code 1 goes to node 3.
				transitions.sort((t1, t2) -> COMPARATOR.compare(t1.distributor, t2.distributor));
				for (Transition transition : transitions) {
					if (transition.distributor.isMatchedCondition(status)) {
						// If toNodeId was never added, get returns null and the flow ends here.
						next = nodeMap.get(transition.toNodeId);
						break;
					}
				}
			}
			node = next;
		}
		return jobList;
	}

	/**
	 * 遷移（遷移先ノードIDと終了コードの条件）
	 */
	private static class Transition {
		private final int toNodeId;
		private final ConditionDistributor distributor;

		private Transition(final int toNodeId, final ConditionDistributor distributor) {
			this.toNodeId = toNodeId;
			this.distributor = distributor;
		}
	}
}
