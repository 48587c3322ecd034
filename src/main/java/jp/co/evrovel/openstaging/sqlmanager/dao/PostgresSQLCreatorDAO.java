/*
 * Generates the PostgreSQL form of the stored-procedure text for an ETL job and registers it on
 * the database. prepareProperties fills a placeholder map from the job's extract, transform, load
 * and lookup objects. Each entry is built by splicing template fragments from SQLCreatorTemplates,
 * and syntax pieces such as the separator, alias and member prefix are looked up by key on every
 * call. Transform results live in numbered variables, so the declares, the transform SELECT
 * statements and the names used by loads and error records share one prefix-plus-index scheme.
 * registProcedure runs a procedure file over JDBC.
 */
package jp.co.evrovel.openstaging.sqlmanager.dao;

import java.sql.Connection;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.evrovel.openstaging.common.DBUtilManager;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.exception.JobXMLParseException;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ExtractWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadItemTarget;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.SelectItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TableViewWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TransformItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TransformWorkObject;

public class PostgresSQLCreatorDAO extends SQLCreatorDAO {

	/**
	 * Resolves the value a fetched extract column has inside the procedure. It uses the alias when
	 * one is set and the real column name otherwise, each prefixed by the fetch-result record
	 * variable and the structure operator. anotherName must be non-null, and an empty alias counts
	 * as unset.
	 */
	@Override
	protected String getProcVarName(ExtractWorkObject extract, SelectItem item,
			ConnectObject connectObject, SQLCreatorTemplates templates) throws Exception{
		String FETCH_RESULT_VAR_NAME = templates.getValue("Procedure/Variable/FETCH_RESULT");
		String  DOT = templates.getValue("Syntax/Operator/Structure");
		if (item.anotherName.length() > 0) {
			// 別名が設定されている場合、別名を利用
			return new StringBuilder(FETCH_RESULT_VAR_NAME)
				.append(DOT).append(item.anotherName)
				.toString();
		}
		// カラム名から変数名を検索
		String columnName = connectObject.getObject(item.dbObjectId)
			.getColumn(item.dbColumnId).dbColumnName;
		return new StringBuilder(FETCH_RESULT_VAR_NAME)
			.append(DOT).append(columnName).toString();
	}

	/**
	 * TRANSFORMIXテーブルから、変数名を取得する。取得できない場合は、selectItemから取得する。
	 * @param extract
	 * @param transforms
	 * @param pos
	 * @param index
	 * @param connectObject
	 * @param templates
	 * @return
	 */
	@Override
	protected String getProcVarName(ExtractWorkObject extract, TransformWorkObject[] transforms,
				int pos, int index, ConnectObject connectObject, SQLCreatorTemplates templates) throws Exception {
		// Walks the transforms backwards from pos-1 down to 0, so the latest transform before
		// position pos that yields this item wins. For example, with pos 3 and the item present in
		// transforms 0 and 2, the result is the TRANSFORM_FIX prefix, 2, the structure operator,
		// the member prefix and the item index. With pos 0 or no match, it falls back to the
		// extract's own fetch variable.
		String TRANSFORM_FIX_VAR_PREFIX = templates.getValue("Procedure/Variable/TRANSFORM_FIX");
		String DOT = templates.getValue("Syntax/Operator/Structure");
		String memberPrefix = templates.getValue("Procedure/Variable/TRANSFORM_FIX_MEMBER");
		// index is first resolved to its SelectItem, and that item's own index is what the
		// transforms are searched by.
		SelectItem selectItem = extract.findItem(index);
		// 変換テーブルを検索
		for (int i = pos - 1; i >= 0; i--) {
			if (transforms[i].findItem(selectItem.index) != null) {
				return new StringBuilder(TRANSFORM_FIX_VAR_PREFIX).append(i)
					.append(DOT).append(memberPrefix).append(selectItem.index).toString();
			}
		}
		return getProcVarName(extract, selectItem, connectObject, templates);
	}


	/**
	 * <pre>
	 * 変換テーブルのカラム操作を行うSQLを生成する。
	 * </pre>
	 * @param extract
	 * @param transforms
	 * @param connect
	 * @return
	 * @throws Exception
	 */
	String generateTransformDbStatements(ExtractWorkObject extract, TransformWorkObject[] transforms,
			ConnectObject connect, SQLCreatorTemplates templates) throws Exception {
		// Emits one statement per transform that has at least one selected item. Each expression
		// is aliased as the member prefix plus the item index, which is the member name
		// getProcVarName reads back. The result goes into the variable named by the TRANSFORM_FIX
		// prefix plus the transform position.
		String _sql = templates.getValue("Procedure/Statement/Transform");
		String COMMA = templates.getValue("Syntax/Operator/Separator");
		String AS = templates.getValue("Syntax/Operator/Alias");
		String memberPrefix = templates.getValue("Procedure/Variable/TRANSFORM_FIX_MEMBER");
		String TRANSFORM_FIX_VAR_PREFIX = templates.getValue("Procedure/Variable/TRANSFORM_FIX");

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < transforms.length; i++) {
			String sql = new String(_sql);
			// SELECT句作成
			String selectClause = "";
			List<TransformItem> transformItems = transforms[i].getItems();
			Iterator<TransformItem> itrTransformItems = transformItems.iterator();
			boolean first = true;
			while(itrTransformItems.hasNext()) {
				TransformItem transformItem = itrTransformItems.next();
				SelectItem selectItem = extract.findItem(transformItem.index);
				// Items not selected in the extract are left out of the SELECT list, so no member
				// of the transform variable is assigned for them.
				if (!selectItem.selectFlg) {
					continue;
				}
				// first stays true until one item is written. This keeps the separator off the
				// front and also tells the check below whether the list is empty.
				if (!first) {
					selectClause += COMMA;
				} else {
					first = false;
				}
				selectClause += parseExpressionOfTransformItem(transforms, i,
						extract, transformItem.sql, connect, templates);
				selectClause += " " + AS + " " + memberPrefix;
				selectClause += transformItem.index;
			}
			// A transform whose items are all unselected yields no statement, though
			// generateTranformFixDeclare still declares its variable.
			if (!first) {
				// SELECT項目がある場合のみ
				// テーブル名変数の取得
				String var = new StringBuilder(TRANSFORM_FIX_VAR_PREFIX
						).append(i).toString();
				String[] keys = new String[] {"select_clause", "variable"};
				String[] values = new String[] {selectClause, var};
				String statement = replaceTemplates(sql, keys, values);
				statement += ";\n";
				buffer.append(statement);
			}
		}
		return buffer.toString();
	}

	/**
	 * 変換テーブルの変数宣言を生成する。
	 * @param transforms
	 * @return
	 */
	String generateTranformFixDeclare(TransformWorkObject[] transforms,
			SQLCreatorTemplates templates) throws Exception {
		// Declares one variable per transform, numbered from 0 in array order, matching the
		// numbers used by generateTransformDbStatements and getProcVarName. An empty array gives
		// an empty string.
		String _sql = templates.getValue("Procedure/Statement/TransformDeclare");
		String TRANSFORM_FIX_VAR_PREFIX = templates.getValue("Procedure/Variable/TRANSFORM_FIX");
		String EOS = templates.getValue("Syntax/Operator/EOS");
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < transforms.length; i++) {
			String sql = new String(_sql);
			String var = new StringBuilder(TRANSFORM_FIX_VAR_PREFIX).append(i).toString();
			sql = replaceTemplates(sql, "variable", var);
			sql += EOS + "\n";
			buffer.append(sql);
		}
		return buffer.toString();
	}

	/**
	 * <pre>
	 * エラーレコードとして記録する値を連結した式を生成する。
	 * 選択されたロード項目の変数を連結演算子でつなぐ。
	 *  </pre>
	 * @param extract
	 * @param transforms
	 * @param load
	 * @param connect
	 * @return
	 */
	String generateErrorRecordStatement(ExtractWorkObject extract, TransformWorkObject[] transforms,
			LoadWorkObject load, ConnectObject connect, SQLCreatorTemplates templates) throws Exception {
		// Wraps each selected load item's variable in the LookupLogValue template and joins them
		// with the concat separator. Unselected items are skipped, and when none are selected the
		// result is empty.
		String concatOperator = templates.getValue("Procedure/Statement/ConcatSeparator");
		String lookupValue = templates.getValue("Procedure/Statement/LookupLogValue");
		StringBuffer buffer = new StringBuffer();
		Object[] loadItems = load.getItems().toArray();
		boolean first = true;
		for (int i = 0; i < loadItems.length; i++) {
			SelectItem selectItem = extract.findItem(((LoadItem)loadItems[i]).index);
			if (!selectItem.selectFlg) {
				continue;
			}
			if (!first) {
				buffer.append(concatOperator);
			}
			else {
				first = false;
			}
			String lookupValue2 = replaceTemplates(lookupValue, "variable",
					getProcVarName(extract, transforms, ((LoadItem)loadItems[i]).index, connect, templates));
			buffer.append(lookupValue2);
		}
		return buffer.toString();
	}

	@Override
	protected String encodeSQL(String sql){
		// Doubles every single quote so the text can sit inside a quoted SQL literal; for example,
		// it's becomes it''s. All other characters pass through unchanged.
		StringBuffer buffer = new StringBuffer();
		char[] src = sql.toCharArray();
		for (int i=0; i<src.length; i++) {
			if (src[i] == '\'') {
				buffer.append('\'');
			}
			buffer.append(src[i]);
		}
		return buffer.toString();
	}

	@Override
	protected String generateLookupRemoveStatements(
			String lookupRemoveTemplate, ETLJob job,
			ExtractWorkObject extract,
			TransformWorkObject[] transforms, LoadWorkObject load,
			LookupWorkObject[] lookups, ConnectObject connect,
			SQLCreatorTemplates templates) throws Exception {

		// Builds one block per lookup from the same remove template and concatenates the blocks in
		// lookup order.
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < lookups.length; i++) {
			String t = lookupRemoveTemplate;
			// Placeholder numbers are 1-based, so the first lookup gets 1. The loop stops only
			// when replaceTemplate returns the very same String object, a reference comparison, so
			// substitution repeats until that call makes no change.
			while (true) {
				String dest = replaceTemplate(t, "lookup_workobject_index", Integer.toString(i + 1));
				if (dest==t) {
					break;
				}
				t = dest;
			}

			// The error record expression does not depend on the lookup, yet it is rebuilt for
			// each one.
			t = replaceTemplate(t, "error_record_statement",
					generateErrorRecordStatement(extract, transforms, load, connect, templates));

			String lookupNoExistStatement;
			// When the action is missing or not set to execute, the placeholder becomes "--",
			// which begins an SQL line comment.
			if (lookups[i].getToFileAction() != null && lookups[i].getToFileAction().execute) {
				lookupNoExistStatement = generateLookupNoExistStatementFile(job, lookups[i], templates);
			} else {
				lookupNoExistStatement = "--";
			}
			t = replaceTemplate(t, "lookup_no_exist_statement_file", lookupNoExistStatement);

			if (lookups[i].getToTableAction() != null && lookups[i].getToTableAction().execute) {
				lookupNoExistStatement = generateLookupNoExistStatement(extract, transforms, lookups[i], connect, templates);
			} else {
				lookupNoExistStatement = "--";
			}
			t = replaceTemplate(t, "lookup_no_exist_statement", lookupNoExistStatement);
			buffer.append(t);
		}
		return buffer.toString();
	}

	@Override
	protected void registProcedure(ConnectObject connect, String procName, String procPath,
			SQLCreatorTemplates templates) throws Exception {
		// Opens a connection for the connection object, runs its init script first when one is
		// set, and then executes the procedure file.
		Connection conn = null;
		Statement stmt = null;
		try{
			conn = DBUtilManager.getConnection(connect);
			stmt = conn.createStatement();
			// 初期スクリプトを実行
			String initScript = connect.getInitScript();
			if (initScript != null && initScript.length() > 0) {
				stmt.executeUpdate(initScript);
			}
			String proc = SQLCreatorDAO.getTemplate(procPath);
			// Drops the file's first line, cutting everything up to and including the first
			// newline. If there is no newline, indexOf gives -1 and the whole text runs.
			stmt.executeUpdate(proc.substring(proc.indexOf("\n") + 1));
			// Warnings are only logged and do not fail the registration.
			SQLWarning warn = stmt.getWarnings();
			if (warn != null) {
				log.warn(warn);
			}
		}
		catch(Exception e){
			throw e;
		}
		finally {
			// The statement is closed before its connection, and this cleanup runs whether or not
			// execution failed.
			if(stmt != null){
				stmt.close();
			}
			if(conn != null){
				conn.close();
			}
		}
	}

	/**
	 * 例外発生時にERROR2テーブルに記録するSQLを生成。
	 * @param job
	 * @param extract
	 * @param transforms
	 * @param load
	 * @param connect
	 * @param templates
	 * @return
	 * @throws Exception
	 */
	@Override
	protected String generateInsertError2SQLOnException(ETLJob job, ExtractWorkObject extract,
			TransformWorkObject[] transforms, LoadWorkObject load, ConnectObject connect,
			SQLCreatorTemplates templates) throws Exception {
		// Uses only the first entry of repairLoad's map, whose list holds Object[] pairs of a
		// LoadItem and a LoadItemTarget. Column names all come from the first pair's target
		// object. Values are the items' procedure variables joined with ConcatSeparator2.
		try {
			String sql = templates.getValue("Procedure/Statement/InsertError2OnException");
			String COMMA = templates.getValue("Syntax/Operator/Separator");
			String CONCAT = templates.getValue("Procedure/Statement/ConcatSeparator2");

			// 一件目のデータを検索。
			Object[] pairs = load.repairLoad().values().toArray();
			// pairs now holds the list from the first map value. An empty map makes pairs[0]
			// throw, and that error is wrapped below.
			pairs = ((List)pairs[0]).toArray();
			// LoadItemTargetは２番目の要素と決まっている。
			LoadItemTarget target = (LoadItemTarget)((Object[])pairs[0])[1];
			DBObject dbTargetObject = connect.getObject(target.dbObjectId);

			// INSERT文編集
			StringBuffer columnsClause = new StringBuffer();
			StringBuffer valuesClause = new StringBuffer();
			// Columns and values are built in the same pair order, so the nth column lines up with
			// the nth value.
			for (int i=0; i<pairs.length; i++) {
				if (i != 0) {
					columnsClause.append(COMMA);
				}
				target = (LoadItemTarget)((Object[])pairs[i])[1];
				columnsClause.append(dbTargetObject.getColumn(target.dbColumnId).dbColumnName);
			}
			for (int i=0; i<pairs.length; i++) {
				if (i != 0) {
					valuesClause.append(CONCAT);
				}
				LoadItem item = (LoadItem)((Object[])pairs[i])[0];
				valuesClause.append(getProcVarName(extract, transforms,
						item.index, connect, templates));
			}
			String[] keys = new String[]{"JobId", "workObjectId",
					"columns", "values"};
			String[] values = new String[]{job.getJobId(), load.getWorkObjectId(),
					columnsClause.toString(), valuesClause.toString()};
			return replaceTemplates(sql, keys, values);
		} catch (Exception e) {
			// A JobXMLParseException, such as a missing template key from getValue, passes through
			// unchanged. Any other failure, for example a cast or index error from a malformed
			// load, is wrapped with the load's work object id.
			if (e instanceof JobXMLParseException) {
				throw e;
			}
			else {
				throw new JobXMLParseException("load work object[id:"+load.workObjectId+"]" +
						"が正しく定義されていません", e);
			}
		}
	}

	@Override
	protected void prepareProperties(ETLJob job,
			TableViewWorkObject[] sources, ExtractWorkObject extract,
			TransformWorkObject[] transforms, LoadWorkObject load,
			LookupWorkObject[] lookups, ConnectObject connect,
			SQLCreatorTemplates templates, Map<String, String> properties
			) throws Exception {

		// For example, job id J1 and load work object L2 give os_p_J1_L2.
		properties.put("procedure_name", new StringBuilder("os_p_").append(job.getJobId()).append("_")
				.append(load.workObjectId).toString());
		properties.put("lookup_remove_totable_declares", generateLookupRemoveToTableDeclares(lookups, templates));
		properties.put("lookup_remove_tofile_declares", generateLookupRemoveToFileDeclares(lookups, templates));
		// Flags are written as the strings 1 or 0 for the template.
		properties.put("lookup", Integer.toString(lookups(lookups)?1:0));
		properties.put("lookup_noexist_declares", generateLookupNoExistDeclares(lookups, templates));
		properties.put("lookup_cursor_declares", generateLookupCursorDeclares(extract, transforms, lookups, connect, templates));
		properties.put("lookup_result_declares", generateLookupResultDeclares(lookups, templates));
		properties.put("lookup_fail_count_declares", generateLookupFailCountDeclares(lookups, templates));
		String max_error = load.triggerErrorRecordCount;
		// An empty error-trigger count becomes -1; any other value is passed through as given.
		properties.put("max_error", max_error.length()==0?"-1":max_error);
		properties.put("stop_flg", load.getStopJobFLG()?"1":"0");
		properties.put("commit_count", Integer.toString(load.commitRecordCount));
		properties.put("load_truncate", Integer.toString(load.dataLoad==LoadWorkObject.DATALOAD_TRUNCATE_INSERT?1:0));
		properties.put("load_update", Integer.toString(load.dataLoad==LoadWorkObject.DATALOAD_INSERT_UPDATE?1:0));
		properties.put("tranform_fix_declare", generateTranformFixDeclare(transforms, templates));
		properties.put("extract_select_statement", generateSelectSQL(sources, extract, connect, templates));
		properties.put("transform_db_statements", generateTransformDbStatements(extract, transforms, connect, templates));
		// This key is always set to an empty string here.
		properties.put("create_temp_tables", "");
		properties.put("lookup_result_init_statements", generateLookupResultInitStatements(lookups, templates));
		properties.put("lookup_statements", generateLookupStatements(templates.lookup, extract, transforms, lookups, connect, templates));


		// load、load_difference_update_statement_2の生成
		String load_statements = "";
		// Dimension and fact loads have their own generators; any other load type uses the general
		// one.
		if (load.loadType == LoadWorkObject.LOADTYPE_DIMENSION) {
			load_statements = generateDimensionLoadStatements(job, extract, transforms, load, connect, templates);
		}
		else if (load.loadType == LoadWorkObject.LOADTYPE_FACT) {
			load_statements = generateFactLoadStatements(job, extract, transforms, load, connect, templates);
		}
		else {
			load_statements = generateLoadStatements(job, extract, transforms, load, connect, templates);
		}
		String loadDifferenceUpdate2 = "";
		// The second difference-update statement is filled only when difference update is on;
		// otherwise it stays empty.
		if (load.differenceUpdate) {
			loadDifferenceUpdate2 =
				generateDifferenceUpdateSQL_2(job, extract, transforms, load, connect, templates);
		}
		properties.put("load_difference_update_statement_2", loadDifferenceUpdate2);
		properties.put("load_statements", load_statements);

		// Fact declares are generated only for fact loads, but the key is set to empty otherwise
		// so the map always contains it.
		if (load.loadType == LoadWorkObject.LOADTYPE_FACT) {
			properties.put("fact_declares", generateFactDeclares(load, templates));
		}
		else {
			properties.put("fact_declares", "");
		}

		properties.put("lookup_remove_statements",  generateLookupRemoveStatements(templates.lookupRemove,
				job, extract, transforms, load, lookups, connect, templates));

		properties.put("load_truncate_statements", generateTruncateSQLs(load, connect, templates));

		properties.put("sequence_step", Integer.toString(job.getCheckRecordCount()) );
		properties.put("sequence_name", createSequenceName(job, load, connect));

		properties.put("JobId", job.getJobId());
	}

}
