/*
 * Reads a schedule definition XML file and builds a Schedule with its log, mail, job and trigger
 * managers attached. parse finds the root Schedule element and builds the Schedule from its
 * attributes. It then passes each direct child element (Log, Mail, Jobs or Triggers) to its own
 * parse method, and each of these rechecks its node and throws ParsingScheduleException on a bad
 * structure or value. Jobs are read as a tree: the first JobNode becomes the root, and traceNodes
 * recurses into nested JobNode elements, recording each one and its link from the parent in one
 * JobNodeManager. A single DocumentBuilder is built lazily and shared through a static field.
 */
package jp.co.evrovel.openstaging.scheduler.parser;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.evrovel.openstaging.common.CommonUtils;
import jp.co.evrovel.openstaging.common.FileUtil;
import jp.co.evrovel.openstaging.common.ResourcesUtil;
import jp.co.evrovel.openstaging.scheduler.ExitOnDuplicatedEnum;
import jp.co.evrovel.openstaging.scheduler.JobNode;
import jp.co.evrovel.openstaging.scheduler.JobNodeManager;
import jp.co.evrovel.openstaging.scheduler.LogManager;
import jp.co.evrovel.openstaging.scheduler.MailManager;
import jp.co.evrovel.openstaging.scheduler.Schedule;
import jp.co.evrovel.openstaging.scheduler.SequencialJob;
import jp.co.evrovel.openstaging.scheduler.TriggerManager;
import jp.co.evrovel.openstaging.scheduler.distributor.ConditionDistributor;
import jp.co.evrovel.openstaging.scheduler.trigger.AtOnceTrigger;
import jp.co.evrovel.openstaging.scheduler.trigger.Trigger;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * スケジュール定義XMLファイルを解析します。
 * 
 */
public class ScheduleParser {

	/**
	 * Element names are compared with equals against DOM node names, so their case must match
	 * exactly.
	 */
	private static final String SCHEDULE = "Schedule";

	private static final String LOG = "Log";

	private static final String JOBS = "Jobs";

	private static final String JOB_NODE = "JobNode";

	private static final String TRIGGERS = "Triggers";

	private static final String TRIGGER = "Trigger";

	private static final String MAIL = "Mail";

	private static final String ADDRESSES = "Addresses";

	private static final String FROM = "From";

	private static final String TO = "To";

	private static final String CC = "Cc";

	private static final String BCC = "Bcc";

	private static final String REPLY_TO = "Reply-To";

	/** 実行可否を示す属性。trueなら実行。 */
	private static final String EXECUTE = "execute";

	/** XMLデータを表現する {@link Document} を構築します。 */
	private static DocumentBuilder BUILDER;

	/**
	 * Builds the builder on the first call and returns the same instance after that. Every parse
	 * in the process shares it.
	 */
	private static DocumentBuilder getBuilder() throws ParserConfigurationException {
		if (BUILDER == null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// DTD validation is off. setFeature throws ParserConfigurationException when the
			// factory does not support a feature, and that exception propagates out of getBuilder
			// and parse.
			factory.setValidating(false);
			// 外部エンティティの読み込みを無効化
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			BUILDER = factory
					.newDocumentBuilder();
		}

		return BUILDER;
	}

	/**
	 * Creates the single parser lazily on the first call. The parser keeps no per-parse state,
	 * because all parsing methods are static.
	 */
	public static ScheduleParser getInstance() {
		if (instance == null) {
			instance = new ScheduleParser();
		}

		return instance;
	}

	private static ScheduleParser instance;

	private ScheduleParser() {
	}

	/**
	 * XMLファイルからスケジュールを構成します。
	 * 
	 * @param xmlFile
	 *            解析するスケジュール定義XMLファイル。
	 * @return XMLからスケジュールを生成します。
	 * @throws ParsingScheduleException
	 *             XMLの構造が不正の時に発生します。
	 * @throws Exception
	 *             XML解析に発生した例外に対応します。
	 */
	public Schedule parse(File xmlFile) throws ParsingScheduleException,
			Exception {

		// A null file is rejected with IllegalArgumentException instead of
		// ParsingScheduleException.
		if (xmlFile == null) {
			throw new IllegalArgumentException();
		}

		Document doc = getBuilder().parse(xmlFile);
		// Document-level children can include comments, processing instructions and a doctype, so
		// only an element named Schedule is taken as the root.
		NodeList nodeList = doc.getChildNodes();
		int length = nodeList.getLength();
		Node scheduleNode = null;
		for (int i = 0; i < length; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (SCHEDULE.equals(node.getNodeName())) {
					scheduleNode = node;
					break;
				}
			}

		}

		// スケジュールインスタンスをまず生成
		Schedule schedule = createSchedule(scheduleNode);

		// scheduleNode cannot be null here, because createSchedule throws unless it got an element
		// named Schedule.
		NodeList childNodes = scheduleNode.getChildNodes();
		int childLength = childNodes.getLength();

		// Each manager stays null until its element is seen, so null also means "not seen yet". A
		// second Log, Mail, Jobs or Triggers element therefore throws.
		LogManager logManager = null;
		MailManager mailManager = null;
		JobNodeManager jobNodeMgr = null;
		TriggerManager triggerMgr = null;

		//　各スケジュールに属する管理クラスを生成
		for (int i = 0; i < childLength; i++) {
			// Only direct children of Schedule are examined, and elements with any other name are
			// ignored.
			Node node = childNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				if (LOG.equals(nodeName)) { // トラッキングログ設定
					if (logManager != null) {
						throw new ParsingScheduleException();
					}

					// parseLog needs the schedule ID, which is why createSchedule must run before
					// this loop.
					logManager = parseLog(schedule.getScheduleId(), node);
				} else if (MAIL.equals(nodeName)) { // メール送信設定
					if (mailManager != null) {
						throw new ParsingScheduleException();
					}

					mailManager = parseMail(node);
				} else if (JOBS.equals(nodeName)) { // ジョブ定義
					if (jobNodeMgr != null) {
						throw new ParsingScheduleException();
					}

					jobNodeMgr = parseJobs(node);
				} else if (TRIGGERS.equals(nodeName)) { // トリガー定義
					if (triggerMgr != null) {
						throw new ParsingScheduleException();
					}

					triggerMgr = parseTriggers(node);
				}
			}
		}

		// All four sections are required, but their order in the XML does not matter.
		if (logManager == null || mailManager == null || jobNodeMgr == null
				|| triggerMgr == null) {
			throw new ParsingScheduleException();
		}

		// AtOnceTriggerの生成（存在するかのチェック）
		AtOnceTrigger atOnce = checkAtOnceTrigger(schedule.getScheduleId());
		// The AtOnceTrigger is added after the Triggers section is parsed, so it joins the
		// configured triggers. It is added only when FileUtil reports a file for this schedule ID.
		if (atOnce != null) {
			triggerMgr.addTrigger(atOnce);
		}

		schedule.setLogManager(logManager);
		schedule.setMailManager(mailManager);
		schedule.setJobNodeManager(jobNodeMgr);
		schedule.setTriggerManager(triggerMgr);

		return schedule;
	}

	/**
	 * Scheduleオブジェクトを生成します。
	 * 
	 * @param scheduleNode
	 *            スケジュール定義をDOMNodeに変換したオブジェクト。
	 * @return Scheduleオブジェクトを返します。構造が不正だった場合は例外を返します。
	 */
	private static Schedule createSchedule(Node scheduleNode) throws Exception {
		// The three checks repeat what parse already ensures, so the method rejects any node that
		// is not a Schedule element on its own.
		if (scheduleNode == null) { // 引数チェック
			throw new ParsingScheduleException();
		}

		// Elementのみ
		if (scheduleNode.getNodeType() != Node.ELEMENT_NODE) {
			throw new ParsingScheduleException();
		}

		// Scheduleタグ以外は不可
		if (!SCHEDULE.equals(scheduleNode.getNodeName())) {
			throw new ParsingScheduleException();
		}

		NamedNodeMap attrMap = scheduleNode.getAttributes();
		// Reads the attributes version, scheduleId, scheduleName, execute and exitOnDuplicated
		// from the root element.
		String version = attrMap.getNamedItem("version").getNodeValue();
		// -1 is never kept: the parse either replaces it or throws.
		int scheduleId = -1;
		try {
			// For example, scheduleId="12" gives 12, while "12a" raises NumberFormatException,
			// which is turned into ParsingScheduleException.
			scheduleId = Integer.parseInt(attrMap.getNamedItem("scheduleId")
					.getNodeValue());
		} catch (NumberFormatException e) {
			throw new ParsingScheduleException();
		}
		String scheduleName = attrMap.getNamedItem("scheduleName")
				.getNodeValue();
		String execute = attrMap.getNamedItem(EXECUTE).getNodeValue();
		String exitOnDuplicatedStr = attrMap.getNamedItem("exitOnDuplicated")
				.getNodeValue();

		boolean executeFlag = false;
		ExitOnDuplicatedEnum exitOnDuplicated = null;

		if (execute == null) {
			throw new ParsingScheduleException();
		}

		// The match ignores case, so "TRUE" and "False" are accepted, while "yes" or an empty
		// value throws.
		if ("true".equalsIgnoreCase(execute)) {
			executeFlag = true;
		} else if ("false".equalsIgnoreCase(execute)) {
			executeFlag = false;
		} else {
			throw new ParsingScheduleException();
		}

		// The value must equal the enum constant's toString text exactly, with matching case.
		// Anything else throws.
		if (ExitOnDuplicatedEnum.EXIT_ON_DUPLICATED_SCHEDULE.toString().equals(
				exitOnDuplicatedStr)) {
			exitOnDuplicated = ExitOnDuplicatedEnum.EXIT_ON_DUPLICATED_SCHEDULE;
		} else if (ExitOnDuplicatedEnum.EXIT_ON_DUPLICATED_JOB.toString()
				.equals(exitOnDuplicatedStr)) {
			exitOnDuplicated = ExitOnDuplicatedEnum.EXIT_ON_DUPLICATED_JOB;
		} else {
			throw new ParsingScheduleException();
		}

		// The Schedule is built only after every attribute has passed its check, so no half-filled
		// Schedule is returned.
		Schedule schedule = new Schedule();
		schedule.setVersion(version);
		schedule.setScheduleId(scheduleId);
		schedule.setScheduleName(scheduleName);
		schedule.setExecute(executeFlag);
		schedule.setExitOnDuplicated(exitOnDuplicated);

		return schedule;
	}

	/**
	 * AtOnceTriggerの実体がある場合は{@link AtOnceTrigger}を返します。
	 */
	private static AtOnceTrigger checkAtOnceTrigger(int scheduleId)
			throws Exception {
		// Returns null when there is no file, and parse takes null to mean "add nothing".
		if (!FileUtil.isExistAtOnceTriggerFile(scheduleId)) {
			return null;
		}

		return new AtOnceTrigger(scheduleId);
	}

	/**
	 * LogManagerを生成します。
	 * 
	 * @param scheduleId
	 *            スケジュールID。
	 * @param logNode
	 *            ログXMLの{@link Node}。
	 * @return LogManagerのインスタンスを返します。
	 */
	private static LogManager parseLog(int scheduleId, Node logNode)
			throws Exception {

		// Applies the same node checks as the other section parsers: the node must be non-null, an
		// element and named Log.
		if (logNode == null) {
			throw new ParsingScheduleException();
		}

		if (logNode.getNodeType() != Node.ELEMENT_NODE) {
			throw new ParsingScheduleException();
		}

		if (!LOG.equals(logNode.getNodeName())) {
			throw new ParsingScheduleException();
		}

		NamedNodeMap attrMap = logNode.getAttributes();
		String executeStr = attrMap.getNamedItem(EXECUTE).getNodeValue();
		String appendStr = attrMap.getNamedItem("append").getNodeValue();

		boolean execute = false;
		boolean append = false;

		// Matching ignores case. "false" leaves the default of false in place, and any other value
		// throws.
		if ("true".equalsIgnoreCase(executeStr)) {
			execute = true;
		} else if ("false".equalsIgnoreCase(executeStr)) {
			// nothing to do
		} else {
			throw new ParsingScheduleException();
		}

		if ("true".equalsIgnoreCase(appendStr)) {
			append = true;
		} else if ("false".equalsIgnoreCase(appendStr)) {
			// nothing to do
		} else {
			throw new ParsingScheduleException();
		}

		// getTextContent joins all text inside the element. The path is stored untrimmed.
		String filePath = logNode.getTextContent();

		// executeがtrueなのに、ログファイルパスの指定がなければ発生
		if (execute && (filePath == null || filePath.trim().length() == 0)) {
			throw new ParsingScheduleException();
		}

		LogManager logManager = new LogManager(scheduleId);
		logManager.setExecute(execute);
		logManager.setAppend(append);
		logManager.setLogFilePath(filePath);

		return logManager;
	}

	/**
	 * JobNodeManagerを構成します。
	 * 
	 * @param jobsNode
	 *            ジョブの構成情報。
	 * @return ジョブ定義からそれぞれのJobNodeを構築し末端まで移動して、JobNodeManagerのインスタンスを返します。
	 */
	private static JobNodeManager parseJobs(Node jobsNode) throws Exception {

		if (jobsNode == null) {
			throw new ParsingScheduleException();
		}

		if (jobsNode.getNodeType() != Node.ELEMENT_NODE) {
			throw new ParsingScheduleException();
		}

		if (!JOBS.equals(jobsNode.getNodeName())) {
			throw new ParsingScheduleException();
		}

		// Only the first JobNode directly under Jobs becomes the root, and later sibling JobNode
		// elements at this level are not read.
		NodeList nodeList = jobsNode.getChildNodes();
		int size = nodeList.getLength();
		Node topJobNode = null;
		for (int i = 0; i < size; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (JOB_NODE.equals(node.getNodeName())) {
					topJobNode = node;
					break;
				}
			}
		}

		// An empty Jobs section is rejected with a message stating that no job to run is defined.
		if (topJobNode == null) {
			throw new ParsingScheduleException("実行されるジョブが一つも定義されていません。");
		}

		NamedNodeMap attrMap = topJobNode.getAttributes();
		// The root's nodeId must parse as an int, or ParsingScheduleException is thrown.
		String nodeIdStr = attrMap.getNamedItem("nodeId")
				.getNodeValue();
		int nodeId = 0;
		try {
			nodeId = Integer.parseInt(nodeIdStr);
		} catch (NumberFormatException nfe) {
			throw new ParsingScheduleException();
		}

		String jobId = attrMap.getNamedItem("jobId").getNodeValue();
		String jobType = attrMap.getNamedItem("jobType").getNodeValue();

		// Unlike nested nodes, the root reads no prevStatus and gets no transition, because it has
		// no parent.
		JobNode topNode = new JobNode(nodeId);
		SequencialJob topJob = new SequencialJob();
		topJob.setJobId(jobId);
		topJob.setJobType(jobType);

		topNode.setJob(topJob);

		// jobNameの設定
		String jobName = ResourcesUtil.getJobName(jobType, jobId);
		// The job name is looked up from jobType and jobId through ResourcesUtil rather than read
		// from the XML.
		topJob.setJobName(jobName);

		// ノードの管理者を生成
		JobNodeManager jobNodeMgr = JobNodeManager.createJobNodeManager(topNode);

		// 末端まで到達するまで移動
		traceNodes(jobNodeMgr, nodeId, topJobNode);

		// By this point traceNodes has registered every nested JobNode and its transition.
		return jobNodeMgr;
	}

	/**
	 * 再帰的にJobNodeを移動して、JobNodeの構成を行います。
	 * 
	 * @param jobNodeMgr
	 *            JobNodeManagerのインスタンス。
	 * @param parentNodeId
	 *            親ノードのノードID。
	 * @param node
	 *            移動の起点となるJobNodeに対応するノード。移動だけを行います。
	 */
	private static void traceNodes(JobNodeManager jobNodeMgr,
			int parentNodeId, Node node) throws Exception {

		// Walks the tree depth-first, and each JobNode nested inside another becomes a successor
		// of it. For example, JobNode 1 containing JobNode 2 (which holds JobNode 3) followed by
		// JobNode 4 adds transitions 1→2, 2→3 and 1→4, in that order.
		NodeList nextList = node.getChildNodes();
		int size = nextList.getLength();
		Node child = null;
		for (int i = 0; i < size; i++) {
			child = nextList.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (JOB_NODE.equals(child.getNodeName())) {
					// JobNodeであれば、属性を取得し、JobNodeを作成
					// 親であるJobNodeとの関連付けのみを行う
					// JobNodeID等の属性を読み込む
					NamedNodeMap attrMap = child.getAttributes();
					// nodeId must parse as an int, or ParsingScheduleException is thrown.
					String nodeIdStr = attrMap.getNamedItem("nodeId")
							.getNodeValue();
					int nodeId = 0;
					try {
						nodeId = Integer.parseInt(nodeIdStr);
					} catch (NumberFormatException nfe) {
						throw new ParsingScheduleException();
					}

					String jobId = attrMap.getNamedItem("jobId").getNodeValue();
					String jobType = attrMap.getNamedItem("jobType")
							.getNodeValue();

					SequencialJob job = new SequencialJob();
					job.setJobId(jobId);
					job.setJobType(jobType);

					// prevStatus selects the ConditionDistributor that is attached to the
					// transition from the parent to this node.
					String prevStatus = attrMap.getNamedItem("prevStatus")
							.getNodeValue();

					ConditionDistributor distributor = 
							ConditionDistributorFactory.createConditionDistributor(prevStatus);

					JobNode jobNode = new JobNode(nodeId);
					jobNode.setJob(job);

					// jobNameの設定
					String jobName = ResourcesUtil.getJobName(jobType, jobId);
					job.setJobName(jobName);

					// JobNodeを加え、関連付
					jobNodeMgr.addJobNode(jobNode);
					// The node is registered first and then linked from its parent's ID with the
					// distributor chosen above.
					jobNodeMgr.addTransition(parentNodeId, nodeId, distributor);

					// 再帰的に次のノードを探す
					traceNodes(jobNodeMgr, nodeId, child);

				}
			}
		}
	}

	/**
	 * TriggerManagerを構築します。
	 * 
	 * @param triggersNode
	 *            トリガー設定を表したノード。
	 * @return TriggerManagerのインスタンスを返します。読み込みに失敗した場合は例外を返します。
	 */
	private static TriggerManager parseTriggers(Node triggersNode)
			throws Exception {

		if (triggersNode == null) {
			throw new ParsingScheduleException();
		}

		if (triggersNode.getNodeType() != Node.ELEMENT_NODE) {
			throw new ParsingScheduleException();
		}

		if (!TRIGGERS.equals(triggersNode.getNodeName())) {
			throw new ParsingScheduleException();
		}

		// A Triggers element with no Trigger children yields an empty manager without error.
		TriggerManager triggerMgr = new TriggerManager();

		NodeList triggerNodeList = triggersNode.getChildNodes();
		int size = triggerNodeList.getLength();
		for (int i = 0; i < size; i++) {
			Node node = triggerNodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Each Trigger child element is turned into a Trigger by TriggerFactory. Children
				// with other names are skipped.
				if (TRIGGER.equals(node.getNodeName())) {
					// トリガーを生成
					Trigger trigger = TriggerFactory.createTrigger(node);
					triggerMgr.addTrigger(trigger);
				}
			}
		}

		return triggerMgr;
	}

	/**
	 * MailManagerを生成します。
	 * 
	 * @param mailNode
	 *            メール設定情報のノード。
	 * @return MailManagerのインスタンスを返します。解析失敗時は例外を返します。
	 */
	private static MailManager parseMail(Node mailNode) throws Exception {

		// Applies the same node checks as the other section parsers: the node must be non-null, an
		// element and named Mail.
		if (mailNode == null) {
			throw new ParsingScheduleException();
		}

		if (mailNode.getNodeType() != Node.ELEMENT_NODE) {
			throw new ParsingScheduleException();
		}

		if (!MAIL.equals(mailNode.getNodeName())) {
			throw new ParsingScheduleException();
		}

		MailManager mailManager = new MailManager();

		NamedNodeMap attrMap = mailNode.getAttributes();
		String executeStr = attrMap.getNamedItem(EXECUTE).getNodeValue();
		boolean execute = false;

		// Unlike Schedule and Log, this match is case-sensitive. Here "True" throws, and only
		// "true" or "false" is accepted.
		if ("true".equals(executeStr)) {
			execute = true;
		} else if ("false".equals(executeStr)) {
			execute = false;
		} else {
			throw new ParsingScheduleException();
		}

		mailManager.setExecute(execute);

		// Every Addresses element is processed in document order, so when several hold the same
		// field, the later value is passed to the setter last.
		NodeList nodeList = mailNode.getChildNodes();
		int size = nodeList.getLength();
		for (int i = 0; i < size; i++) {
			Node addresses = nodeList.item(i);
			if (addresses.getNodeType() == Node.ELEMENT_NODE) {
				if (ADDRESSES.equals(addresses.getNodeName())) {
					NodeList addressList = addresses.getChildNodes();
					int addressListSize = addressList.getLength();
					for (int j = 0; j < addressListSize; j++) {
						Node node = addressList.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							String nodeName = node.getNodeName();
							String text = node.getTextContent();
							if (FROM.equals(nodeName)) {
								// From is trimmed and stored as one value, while the other address
								// fields are split into lists.
								mailManager.setFrom(text.trim());
							} else if (TO.equals(nodeName)) {
								// To, Cc, Bcc and Reply-To text is passed untrimmed to
								// CommonUtils.separateString with ';' and '"' as arguments. Other
								// element names inside Addresses are ignored.
								mailManager.setToList(CommonUtils.separateString(text, ';', '"'));
							} else if (CC.equals(nodeName)) {
								mailManager.setCcList(CommonUtils.separateString(text, ';', '"'));
							} else if (BCC.equals(nodeName)) {
								mailManager.setBccList(CommonUtils.separateString(text, ';', '"'));
							} else if (REPLY_TO.equals(nodeName)) {
								mailManager.setReplyToList(CommonUtils.separateString(text, ';', '"'));
							}
						}
					}
				}
			}
		}

		return mailManager;
	}


}
