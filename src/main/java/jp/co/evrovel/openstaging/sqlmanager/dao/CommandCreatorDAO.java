/*
 * Turns an ETL job into an executable command list. createWorkObjectSets orders the job's work
 * objects so that each one follows all of its predecessors, and groups them into sets. Each set is
 * written as one Command element together with its generated script files, and the finished XML is
 * saved to the job folder and parsed back by CommandsDAO into a Commands object. Sets ending in a
 * load or confirm-table object become ETL commands built from the extract, transforms and lookups
 * that lead into them, while JDBC bridge, CSV bridge and custom script objects each get a command
 * of their own.
 */
package jp.co.evrovel.openstaging.sqlmanager.dao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.evrovel.openstaging.common.CommonUtils;
import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.DBUtilManager;
import jp.co.evrovel.openstaging.common.FileUtil;
import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.exception.CSVCommandCreateException;
import jp.co.evrovel.openstaging.exception.CustomScriptCommandCreateException;
import jp.co.evrovel.openstaging.exception.DBBridgeCommandCreateException;
import jp.co.evrovel.openstaging.exception.ETLCommandCreateException;
import jp.co.evrovel.openstaging.jobmanager.etl.model.CSVBridgeWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.Commands;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ConfirmTableWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.CustomScriptWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.DBBridgeWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ExtractWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.SelectItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TableViewWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TempTableWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TransformWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObjectSet;
import jp.co.evrovel.openstaging.sqlmanager.model.SQLTypesDef;

/**
 * ジョブからコマンドを作成します。<br>
 * ジョブのワークオブジェクトをワークオブジェクトセットにまとめ、セットごとのスクリプトと
 * コマンドファイル（commands_&lt;jobId&gt;.xml）を SQL_COMMAND_PATH/job/&lt;jobId&gt; に出力し、
 * CommandsDAO で読み込みます。ユーザがカスタマイズしたスクリプト（&lt;スクリプト&gt;.cstm）は
 * 上書きしません。
 */
public class CommandCreatorDAO {

	/**
	 * DBオブジェクトのカラムの型を、接続元から接続先のデータベースで使用できる型（sqltypes.xml）に
	 * 置き換えます。変換できない型があればSQLTypeConvertExceptionになります。
	 */
	public static DBObject convertDBObject(DBObject dbObject, ConnectObject src, ConnectObject dest,
			SQLTypesDef typesDef) throws Exception {
		// Changes the columns of the given object in place and returns that same object, so the
		// caller and the object's other holders share the modified definition.
		for (DBColumn column : dbObject.getColumnList()) {
			DBColumn converted = typesDef.convertType(src.getDb(), column, dest.getDb());
			// Only the type and the length are copied from the converted column; the name, the
			// position and the other fields stay as they were.
			column.dataType = converted.dataType;
			column.dataLength = converted.dataLength;
		}
		return dbObject;
	}

	/**
	 * ジョブの生成ファイルを出力するディレクトリを返します。
	 */
	public static String getCommandDir(ETLJob job) {
		return StringUtil.getDirPath(Constants.SQL_COMMAND_PATH) + "job/" + job.getJobId();
	}

	/**
	 * ジョブのスクリプトとコマンドファイルを生成し、コマンド実行リストを返します。
	 */
	public static Commands createCommands(ETLJob job) throws Exception {
		String dir = getCommandDir(job);
		new File(dir).mkdirs();
		SQLTypesDef typesDef = SQLTypesDefDAO.getSQLTypeDef();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Commands")
			.append(attr("jobId", job.getJobId())).append(">\n");
		// Commands are appended in the set order, which already respects the flow's dependencies.
		for (WorkObjectSet set : createWorkObjectSets(job)) {
			try {
				if (set.type == WorkObjectSet.TYPE_ETL) {
					appendETLCommand(xml, job, set, dir, typesDef);
				} else if (set.type == WorkObjectSet.TYPE_CUSTOM_SCRIPT) {
					appendCustomScriptCommand(xml, job, set, dir);
				} else {
					appendBridgeCommand(xml, job, set, dir);
				}
			} catch (Exception e) {
				String message = "コマンドの作成に失敗しました。work object id[" + set.extract.workObjectId + "]";
				// The wrapper type follows the kind of set: a bridge set with a CSV object gives
				// CSVCommandCreateException, and any other bridge set gives
				// DBBridgeCommandCreateException. set.extract is filled in for every kind of set
				// that createWorkObjectSets builds.
				throw set.type == WorkObjectSet.TYPE_ETL ? new ETLCommandCreateException(message, e)
					: set.type == WorkObjectSet.TYPE_CUSTOM_SCRIPT ? new CustomScriptCommandCreateException(message, e)
					: set.csv != null ? new CSVCommandCreateException(message, e)
					: new DBBridgeCommandCreateException(message, e);
			}
		}
		xml.append("</Commands>\n");
		String path = dir + "/commands_" + job.getJobId() + ".xml";
		// The file is written completely before CommandsDAO parses it, so the returned commands
		// reflect exactly the XML on disk.
		SQLCreatorDAO.toFile(xml.toString(), path, "UTF-8");
		return (Commands)new CommandsDAO().parse(path);
	}

	/**
	 * ワークオブジェクトを実行順（先行ワークオブジェクトが先、同順位はジョブXMLの順）に並べ、
	 * load・confirmtable（ETL）、jdbcbridge、csv、customscript ごとにセットを作成します。
	 * ロードのエラー時に実行するカスタムスクリプトはセットにしません。
	 */
	static List<WorkObjectSet> createWorkObjectSets(ETLJob job) throws Exception {
		List<WorkObject> rest = new ArrayList<WorkObject>(job.getWorkObjects());
		List<String> done = new ArrayList<String>();
		// These IDs are collected up front so the loop below can skip the error scripts wherever
		// they fall in the order.
		List<String> errorScripts = new ArrayList<String>();
		for (WorkObject wo : rest) {
			if (wo instanceof LoadWorkObject) {
				errorScripts.add(((LoadWorkObject)wo).errorCustomScriptWorkObjectID);
			}
		}
		List<WorkObjectSet> sets = new ArrayList<WorkObjectSet>();
		// Each pass picks the first remaining object whose predecessors are all done, so the
		// result is a dependency order that keeps job XML order among the objects that are ready;
		// n objects take up to n passes over the remaining list.
		while (!rest.isEmpty()) {
			WorkObject wo = null;
			for (WorkObject candidate : rest) {
				boolean ready = true;
				for (WorkObject prev : candidate.getPreviousObjects()) {
					ready &= done.contains(prev.workObjectId);
				}
				if (ready) {
					wo = candidate;
					break;
				}
			}
			if (wo == null) {
				// If some objects remain but none is ready, the flow contains a cycle or refers to
				// a predecessor ID that is not among the job's work objects.
				throw new ETLCommandCreateException("ワークフローが循環しているか、存在しないワークオブジェクトを参照しています");
			}
			rest.remove(wo);
			// The object is marked done before the type checks, so objects that get no set of
			// their own still unlock their successors.
			done.add(wo.workObjectId);

			WorkObjectSet set = new WorkObjectSet();
			set.inputs = job.getPreviousWorkObjects(wo);
			set.outputs = wo.getNextObject() == null ? new WorkObject[0]
				: new WorkObject[] {job.getWorkObject(wo.getNextObject().workObjectId)};
			if (wo instanceof LoadWorkObject || wo instanceof ConfirmTableWorkObject) {
				List<TransformWorkObject> transforms = new ArrayList<TransformWorkObject>();
				List<LookupWorkObject> lookups = new ArrayList<LookupWorkObject>();
				WorkObject prev = set.inputs[0];
				// Walks back along first predecessors, inserting each object at the front so the
				// arrays come out in flow order. For example, Extract → A (transform) → B (lookup)
				// → C (transform) → Load gives transforms [A, C] and lookups [B]. The chain must
				// end in an extract object, or the cast below throws.
				while (prev instanceof TransformWorkObject || prev instanceof LookupWorkObject) {
					if (prev instanceof TransformWorkObject) {
						transforms.add(0, (TransformWorkObject)prev);
					} else {
						lookups.add(0, (LookupWorkObject)prev);
					}
					prev = job.getPreviousWorkObjects(prev)[0];
				}
				set.extract = (ExtractWorkObject)prev;
				// The set's inputs become the extract's predecessors, the tables or views it
				// reads, in place of the load's direct predecessor.
				set.inputs = job.getPreviousWorkObjects(prev);
				set.transforms = transforms.toArray(new TransformWorkObject[0]);
				set.lookups = lookups.toArray(new LookupWorkObject[0]);
				if (wo instanceof LoadWorkObject) {
					set.load = (LoadWorkObject)wo;
				} else {
					set.confirm = (ConfirmTableWorkObject)wo;
				}
			} else if (wo instanceof CustomScriptWorkObject) {
				if (errorScripts.contains(wo.workObjectId)) {
					continue;
				}
				set.type = WorkObjectSet.TYPE_CUSTOM_SCRIPT;
				set.script = (CustomScriptWorkObject)wo;
				set.extract = set.script;
			} else if (wo instanceof CSVBridgeWorkObject) {
				set.type = WorkObjectSet.TYPE_JDBC_BRIDGE_CSV;
				set.csv = (CSVBridgeWorkObject)wo;
				set.extract = set.csv;
			} else if (wo instanceof DBBridgeWorkObject) {
				set.type = WorkObjectSet.TYPE_JDBC_BRIDGE;
				set.extract = (DBBridgeWorkObject)wo;
			} else {
				continue;
			}
			// A positive test run count caps the rows that each extract reads; 0 or less leaves
			// the limit untouched.
			if (job.getTestExecCount() > 0 && set.extract != null) {
				set.extract.setMaxRecordCount(job.getTestExecCount());
			}
			// index is the set's position in the returned list, so skipped objects leave no gaps.
			set.index = sets.size();
			sets.add(set);
		}
		return sets;
	}

	/**
	 * ETLコマンド（エラーログ・ルックアップログのテーブル、差分更新の列の追加・削除、NBTテーブル・ビュー、
	 * 一時テーブルの索引、チェックレコードのシーケンス、プロシージャ）を、ETLコマンドが実行する順に作成します。
	 */
	private static void appendETLCommand(StringBuilder xml, ETLJob job, WorkObjectSet set, String dir,
			SQLTypesDef typesDef) throws Exception {
		// The whole command runs on the connection of the first input table or view, and every
		// input is cast to TableViewWorkObject below.
		ConnectObject co = job.getConnectObjectByNo(((TableViewWorkObject)set.inputs[0]).connectNo);
		SQLCreatorDAO dao = DBUtilManager.getSQLCreatorDAO(co.getDb());
		SQLCreatorTemplates t = DBUtilManager.getSQLCreatorTemplates(co.getDb());
		if (set.confirm != null) {
			// A confirm-table set gets a load object derived from its extract and the confirmed DB
			// object, so the rest of the method treats both kinds alike.
			set.load = set.confirm.getLoadWorkObject(set.extract, co.getObject(set.confirm.dbObjectId));
		}
		LoadWorkObject load = set.load;
		// id joins the job ID and the load ID and names both the index script and the procedure;
		// for example, job J1 with load W5 gives createIndex_J1_W5.sql and os_p_J1_W5.
		String id = job.getJobId() + "_" + load.workObjectId;
		StringBuilder execute = new StringBuilder();
		execute.append(attr("connectObjectId", co.getConnectObjectId()));
		// Element 0 is the error table name and element 1 is its script file.
		String[] errorLog = dao.generateLoadErrorLogScriptFile(job, load, co, dir, t, typesDef);
		execute.append(attr("loadErrorRecordTableName", errorLog[0]));
		execute.append(attr("loadErrorRecordTableFile", errorLog[1]));
		if (load.differenceUpdate) {
			execute.append(attr("addColumnScriptFile", dao.generateAddColumnScriptFile(job, load, co, dir, t)));
			execute.append(attr("dropColumnScriptFile", dao.generateDropColumnScriptFile(job, load, co, dir, t)));
		}
		// Only dimension loads get the NBT table and view attributes.
		if (load.loadType == LoadWorkObject.LOADTYPE_DIMENSION) {
			execute.append(attr("nbtTableName", dao.getNbtTableName(job)));
			execute.append(attr("createNbtTableScriptFile",
				dao.generateCreateNbtTableScriptFile(job, load, co, dir, t)));
			execute.append(attr("nbtViewName", dao.getNbtViewName(job)));
			execute.append(attr("createNbtViewScriptFile",
				dao.generateCreateNbtViewScriptFile(job, load, co, dir, t)));
		}
		StringBuilder index = new StringBuilder();
		TableViewWorkObject[] sources = new TableViewWorkObject[set.inputs.length];
		for (int i = 0; i < sources.length; i++) {
			sources[i] = (TableViewWorkObject)set.inputs[i];
			// Index SQL is generated only for inputs that are temporary tables, and all of it is
			// concatenated into one file.
			if (sources[i] instanceof TempTableWorkObject) {
				index.append(dao.generateTempTableIndex(job, (TempTableWorkObject)sources[i],
					co.getObject(sources[i].dbObjectId), set.extract, t));
			}
		}
		// The attribute is left out when no temporary table produced index SQL, so no empty file
		// is written.
		if (index.length() > 0) {
			String path = dir + "/createIndex_" + id + ".sql";
			SQLCreatorDAO.toFile(index.toString(), path);
			execute.append(attr("createIndexFile", path));
		}
		if (dao.hasCheckRecordSequence(job)) {
			execute.append(attr("checkRecordSequenceName", dao.createSequenceName(job, load, co)));
			execute.append(attr("checkRecordSequenceFile",
				dao.generateCreateSequenceScriptFile(job, load, co, dir, t)));
		}
		execute.append(attr("executeScriptFile", dao.generateExecuteScriptFile(job, sources, set.extract,
			set.transforms, load, set.lookups, co, t, dir)));
		execute.append(attr("executeScriptName", "os_p_" + id));

		// The execute items follow flow order: the extract, the transforms, the lookups (each with
		// its lookup log table and script), and then the load.
		StringBuilder items = new StringBuilder(workObject(set.extract, ""));
		for (TransformWorkObject transform : set.transforms) {
			items.append(workObject(transform, ""));
		}
		for (LookupWorkObject lookup : set.lookups) {
			items.append(workObject(lookup, attr("lookupLogTableName",
					"os_t_lookuplog_" + job.getJobId() + "_" + lookup.workObjectId)
				+ attr("createLookupLogScriptFile", dao.generateLookupLogScriptFile(job, lookup, dir, t))));
		}
		items.append(workObject(load, ""));
		// The source and the target carry the same connection ID.
		appendCommand(xml, "ETL", attr("connectObjectId", co.getConnectObjectId()), set.inputs,
			execute.toString(), items.toString(), attr("connectObjectId", co.getConnectObjectId()), set.outputs);
	}

	/**
	 * JDBCブリッジ・CSVブリッジコマンド（抽出SQL、一時テーブルの作成・挿入SQL）を作成します。
	 * 一時テーブルのDBオブジェクトは元テーブル（OriginalTable、なければ出力先の接続の同じIDのもの）を
	 * 出力先のデータベースの型に変換し（CSVの場合は抽出する項目ごとに、カラムID・番号がItemのindex、
	 * カラム名がanotherName、型がGenericCsvTypeのカラムとし）、一時テーブル名で出力先の接続に登録します。
	 */
	private static void appendBridgeCommand(StringBuilder xml, ETLJob job, WorkObjectSet set, String dir)
			throws Exception {
		// The set's single output must be a temporary table; any other kind of object fails this
		// cast.
		TempTableWorkObject temp = (TempTableWorkObject)set.outputs[0];
		ConnectObject dest = job.getConnectObjectByNo(temp.connectNo);
		SQLCreatorDAO dao = DBUtilManager.getSQLCreatorDAO(dest.getDb());
		SQLCreatorTemplates t = DBUtilManager.getSQLCreatorTemplates(dest.getDb());
		// originalConnectNo -1 means that the original table is on the destination connection
		// itself.
		ConnectObject original = temp.originalConnectNo == -1 ? dest : job.getConnectObjectByNo(temp.originalConnectNo);
		// For CSV the definition starts empty and gets one column per extracted item; otherwise a
		// type-converted copy of the original table is used.
		DBObject dbObject = set.csv != null ? new DBObject(temp.dbObjectId, "TABLE", "") : CommonUtils.convertDBObject(
			original.getObject(temp.originalObjectId.length() > 0 ? temp.originalObjectId : temp.dbObjectId),
			original.getDb(), dest.getDb());
		if (set.csv != null) {
			for (SelectItem item : set.csv.getExtractItemList()) {
				// For example, an item with index 2 becomes column ID "2" at position 2, named
				// after its anotherName, with the CSV data type from the templates.
				dbObject.addColumn(new DBColumn(String.valueOf(item.index), item.anotherName, item.index,
					dao.getDataTypeForCsv(t), "-1", false));
			}
		}
		String tableName = "os_t_temp_" + job.getJobId() + "_" + temp.dbObjectId;
		dbObject.dbObjectId = temp.dbObjectId;
		dbObject.dbObjectName = tableName;
		// Registers the definition under the temporary object's ID with the generated name,
		// replacing any earlier one, so the destination connection afterwards resolves that ID to
		// os_t_temp_<jobId>_<id>.
		dest.replaceOrAddDBObject(dbObject);

		String target = attr("connectObjectId", dest.getConnectObjectId())
			+ attr("tempTableName", tableName)
			+ attr("createScriptFile", dao.generateCreateScriptFile(job, temp, dbObject, tableName, dir, t))
			+ attr("insertScriptFile", dao.generateInsertTableScriptFile(job, temp, dbObject, tableName, dir, t));
		if (set.csv != null) {
			// A CSV command has no source attributes, whereas a JDBC bridge command names the
			// source connection and its select script.
			appendCommand(xml, "csv", "", set.inputs, "", workObject(set.extract, ""), target, set.outputs);
		} else {
			ConnectObject src = job.getConnectObjectByNo(((TableViewWorkObject)set.inputs[0]).connectNo);
			String source = attr("connectObjectId", src.getConnectObjectId()) + attr("selectScriptFile",
				DBUtilManager.getSQLCreatorDAO(src.getDb()).generateSelectScriptFile(job, (DBBridgeWorkObject)set.extract,
					src, dir, DBUtilManager.getSQLCreatorTemplates(src.getDb())));
			appendCommand(xml, "JDBCBridge", source, set.inputs, "", workObject(set.extract, ""), target, set.outputs);
		}
	}

	/**
	 * カスタムスクリプトコマンドを作成します（スクリプトをファイルに出力します）。
	 */
	private static void appendCustomScriptCommand(StringBuilder xml, ETLJob job, WorkObjectSet set, String dir)
			throws Exception {
		String path = dir + "/customScript_" + job.getJobId() + "_" + set.script.workObjectId + ".sql";
		// The script text is written to this file on every call.
		SQLCreatorDAO.toFile(set.script.getExecuteScript(), path);
		String execute = attr("customScriptFile", path);
		// -1 means that no connection is given, and the connectObjectId attribute is then left
		// out.
		if (set.script.getConnectNo() != -1) {
			execute += attr("connectObjectId", job.getConnectObjectByNo(set.script.getConnectNo()).getConnectObjectId());
		}
		appendCommand(xml, "customscript", "", set.inputs, execute, workObject(set.extract, ""), "", set.outputs);
	}

	/**
	 * プロシージャを登録します。カスタマイズしたスクリプト（.cstm）があればそれを登録します。
	 */
	public static void registProcedure(ConnectObject connect, String procedureName, String scriptFile)
			throws Exception {
		// The customized file, which is the script path plus the suffix, is chosen whenever it
		// exists.
		String path = scriptFile + Constants.CUSTOMIZED_FILE_SUFFIX;
		DBUtilManager.getSQLCreatorDAO(connect.getDb()).registProcedure(connect, procedureName,
			FileUtil.isFileExist(path) ? path : scriptFile, DBUtilManager.getSQLCreatorTemplates(connect.getDb()));
	}

	private static void appendCommand(StringBuilder xml, String type, String source, WorkObject[] inputs,
			String execute, String items, String target, WorkObject[] outputs) {
		// Produces one Command element with three children: the source objects with the source
		// attributes, the execute items with the execute attributes, and the target objects with
		// the target attributes. Each attribute string is already formatted, with a leading space.
		xml.append(" <Command").append(attr("type", type)).append(">\n  <SourceWorkObjects").append(source).append(">");
		for (WorkObject wo : inputs) {
			xml.append(workObject(wo, ""));
		}
		xml.append("</SourceWorkObjects>\n  <ExecuteWorkObjects").append(execute).append(">").append(items)
			.append("</ExecuteWorkObjects>\n  <TargetWorkObjects").append(target).append(">");
		for (WorkObject wo : outputs) {
			xml.append(workObject(wo, ""));
		}
		xml.append("</TargetWorkObjects>\n </Command>\n");
	}

	private static String workObject(WorkObject wo, String attrs) {
		return "<WorkObject" + attr("workObjectId", wo.workObjectId) + attrs + "/>";
	}

	private static String attr(String name, String value) {
		// The leading space lets calls be chained directly after an element name; for example,
		// attr("type", "ETL") gives  type="ETL".
		return " " + name + "=\"" + StringUtil.escapeXmlAttribute(value) + "\"";
	}
}
