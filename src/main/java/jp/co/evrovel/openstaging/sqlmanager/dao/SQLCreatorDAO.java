/*
 * Turns ETL job definitions into SQL text and stored-procedure fragments. The definitions are
 * extract, transform, lookup and load work objects, plus a connect object that maps definition IDs
 * to real table and column names. Every statement is built by fetching a snippet from
 * SQLCreatorTemplates by path and replacing its %key% placeholders, so operators, keywords and
 * layout come from the template rather than from this code. Subclasses supply variable naming
 * (getProcVarName), property preparation, lookup-removal statements and procedure registration;
 * generateExecuteScriptFile runs prepareProperties and then substitutes every property into
 * templates.all. The generate*ScriptFile methods write one statement set to a file named from job
 * and object IDs, while createTempTable and prepareDimension execute DDL over a JDBC connection.
 */
package jp.co.evrovel.openstaging.sqlmanager.dao;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.DBUtilManager;
import jp.co.evrovel.openstaging.common.Messages;
import jp.co.evrovel.openstaging.common.XMLConverter;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.exception.JobXMLParseException;
import jp.co.evrovel.openstaging.jobmanager.etl.model.DBBridgeWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ExtractWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadItemTarget;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupItemTarget;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupTargetTypeEnum;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupTypeEnum;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.Mapping;
import jp.co.evrovel.openstaging.jobmanager.etl.model.MappingTree;
import jp.co.evrovel.openstaging.jobmanager.etl.model.SelectItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TableViewWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TempTableWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TransformWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObjectSet;
import jp.co.evrovel.openstaging.sqlmanager.model.Function;
import jp.co.evrovel.openstaging.sqlmanager.model.FunctionGroup;
import jp.co.evrovel.openstaging.sqlmanager.model.FunctionList;
import jp.co.evrovel.openstaging.sqlmanager.model.SQLTypesDef;

import org.apache.commons.jxpath.JXPathException;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SQL文発行に係る処理を実装したクラスです。<br>
 *
 */
public abstract class SQLCreatorDAO {

	/** パターン(ドット) */
	protected static final Pattern DOT_PATTERN = Pattern.compile("\\.");

	/** LOGクラス */
	protected static Logger log = Logger.getLogger(
		"commonLogger");

	/** LOOKUP失敗件数の最大保持数 */
	protected static final int MAX_LOOKUP_FAIL_COUNT = 10;

	/**
	 * 実際に変数などの置き換えに使用するパラメータの設定を行います。<br>
	 * @param job ジョブ定義情報
	 * @param sources テーブル・ビューワークオブジェクト群
	 * @param extract テーブル・ビューワークオブジェクト
	 * @param transforms トランスフォームワークオブジェクト群
	 * @param load ロードワークオブジェクト
	 * @param lookups ルックアップワークオブジェクト群
	 * @param connect コネクト情報
	 * @param templates 設定情報
	 * @param properties パラメータ集合
	 * @exception Exception XMLの解析に失敗した場合
	 */
	protected abstract void prepareProperties(
		ETLJob job,
		TableViewWorkObject[] sources,
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		LookupWorkObject[] lookups,
		ConnectObject connect,
		SQLCreatorTemplates templates,
		Map<String, String> properties
	) throws Exception;

	/**
	 * ExtractItem定義の変数名を返します。<br>
	 *
	 * @param extract ExtractWorkObject情報
	 * @param selectItem SelectItem情報
	 * @param connect コネクト情報
	 * @param templates templates 設定情報
	 * @return SelectItem定義の変数名
	 * @exception  Exception パラメータ解析に失敗した場合
	 */
	protected abstract String getProcVarName(
		ExtractWorkObject extract,
		SelectItem selectItem,
		ConnectObject connect,
		SQLCreatorTemplates templates
	) throws Exception;

	/**
	 * 対象TransformWorkObjectの処理内容から変数名を取得します。<br>
	 * 途中のTransformWorkObjectを指定することが可能です。<br>
	 *
	 * @param extract ExtractWorkObject定義情報
	 * @param transforms TransformWorkObject定義情報の配列
	 * @param size transforms配列の大きさ
	 * @param index 処理対象の項目のindex
	 * @param connect コネクト情報
	 * @param templates 設定情報
	 * @return 変数名
	 * @exception Exception 実行時例外
	 */
	protected abstract String getProcVarName(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		int size,
		int index,
		ConnectObject connect,
		SQLCreatorTemplates templates
	) throws Exception;

	/**
	 * 全TransformWorkObjectの処理後の状態を表す変数名を取得します。<br>
	 *
	 * @param extract ExtractWorkObject定義情報
	 * @param transforms TransformWorkObject定義情報の配列
	 * @param index 処理対象の項目のindex
	 * @param connect コネクト情報
	 * @param templates 設定情報
	 * @return 変数名
	 * @exception Exception 実行時例外
	 */
	protected String getProcVarName(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		int index,
		ConnectObject connect,
		SQLCreatorTemplates templates
	) throws Exception {

		// Passes the full array length as size, so the name returned is the variable after every
		// transform has run; an empty transforms array passes size 0.
		return getProcVarName(extract, transforms, transforms.length, index,
			connect, templates);
	}

	/**
	 * 変数の設定された複合条件文字列を連結後SQL文字列に解析します。<br>
	 * <br>
	 * 変数表記 dbObjectId.dbColumnId =&gt; dbObjectName.dbColumnName<br>
	 *
	 * @param whereClause ＷＨＥＲＥ文字列
	 * @param connectObject コネクト情報
	 * @exception Exception ＸＭＬの解析に失敗した場合
	 */
	protected String parseExpressionOfExtractItem(
		String whereClause, ConnectObject connectObject)
		throws Exception {

		// Two-state scan: outside a variable it copies plain text up to the next "[%", inside one
		// it reads up to "%]" and resolves "objectId.columnId" to "objectName.columnName".
		// Example: with T1 named SALES and column C1 named AMOUNT, "[%T1.C1%] > 0" becomes
		// "SALES.AMOUNT > 0".
		StringBuffer parsed = new StringBuffer();
		boolean inVariable = false;
		int fromIndex = 0;

		for(;;) {

			if (!inVariable) {
				// The search starts at fromIndex, so text already copied is not scanned again;
				// fromIndex then moves past the two-character "[%" marker.
				int pos = whereClause.indexOf("[%", fromIndex);
				if (pos != -1) {
					parsed.append(whereClause.substring(fromIndex, pos));
					inVariable = true;
					fromIndex = pos + 2;
				} else {
					// No further opening marker: the remaining tail is copied verbatim and the
					// scan ends, so a string without variables is returned unchanged.
					parsed.append(whereClause.substring(fromIndex));
					break;
				}
			} else {
				// Inside a variable. If no closing "%]" follows, fromIndex - 2 steps back over the
				// "[%" so the unterminated tail is copied as plain text; for example "x [%T1"
				// comes out as "x [%T1".
				int pos = whereClause.indexOf("%]", fromIndex);
				if (pos != -1) {
					String ident = whereClause.substring(fromIndex, pos);
					// Only the first dot splits the identifier, so "A.B.C" is looked up as object
					// "A" and column "B.C". An identifier without a dot produces no output at all.
					int dot_pos = ident.indexOf(".");
					if (dot_pos != -1) {
						String objectId = ident.substring(0, dot_pos);
						String columnId = ident.substring(dot_pos + 1);
						DBObject dbObject = connectObject.getObject(objectId);
						DBColumn dbColumn = null;
						if (dbObject != null) {
							dbColumn = dbObject.getColumn(columnId);
						}
						// Output is written only when both object and column resolve; otherwise
						// the variable text is dropped and only the surrounding text remains in
						// the result.
						if (dbObject != null && dbColumn != null) {
							parsed.append(dbObject.dbObjectName);
							parsed.append(".");
							parsed.append(dbColumn.dbColumnName);
						}

					}
					// Return to plain-text mode just after the closing "%]" so scanning continues
					// with the next segment.
					inVariable = false;
					fromIndex = pos + 2;
				} else {
					// 変数終了記号が見つかりませんでした。
					// 残りの文章を変数でない文字列として保持します。
					parsed.append(whereClause.substring(
						fromIndex - 2));
					break;
				}
			}


		}

		return parsed.toString();
	}

	/**
	 * 変数の設定された文字列中のデータベースオブジェクトIDの一覧を抽出します。<br>
	 *
	 * @param clause 文字列
	 * @param dbObjectId 抜き出すデータベースオブジェクトのID
	 * @param dest 結果の文字列IDを格納するアレイリスト
	 * @exception Exception ＸＭＬの解析に失敗した場合
	 */
	protected void getColumnId(
		String clause, String dbObjectId, List<String> dest)
		throws Exception {

		// Same "[%...%]" scan as parseExpressionOfExtractItem, but nothing is output: it only
		// records column IDs whose object part equals dbObjectId. dest keeps first-seen order and
		// gets no duplicates; for example "[%T1.C1%]=[%T2.C5%] and [%T1.C1%]<9" with dbObjectId T1
		// adds "C1" once.
		boolean inVariable = false;
		int fromIndex = 0;

		for(;;) {

			if (!inVariable) {
				int pos = clause.indexOf("[%", fromIndex);
				if (pos != -1) {
					inVariable = true;
					fromIndex = pos + 2;
				} else {
					// No more variables; dest keeps whatever was collected, possibly nothing.
					break;
				}
			} else {
				// An opening marker without a closing "%]" ends the scan, and the unterminated
				// identifier is not recorded.
				int pos = clause.indexOf("%]", fromIndex);
				if (pos != -1) {
					String ident = clause.substring(fromIndex, pos);
					int dot_pos = ident.indexOf(".");
					if (dot_pos != -1) {
						String objectId = ident.substring(0, dot_pos);
						String columnId = ident.substring(dot_pos + 1);
						// Object IDs are compared exactly (equals), so the match is
						// case-sensitive.
						if (objectId.equals(dbObjectId)
								&& !dest.contains(columnId)) {
							dest.add(columnId);
						}
					}
					inVariable = false;
					fromIndex = pos + 2;
				} else {
					// 変数終了記号が見つかりませんでした。
					break;
				}
			}
		}
	}

	/**
	 * MappingTree定義値をｓｑｌ文に変換します。<br>
	 *
	 * @param tree MappingTree定義値
	 * @param connectObject コネクト情報
	 * @param templates 設定情報
	 * @return ＳＱＬ文
	 * @exception Exception XMLの解析に失敗した場合
	 */
	String toSQL(
		MappingTree tree,
		ConnectObject connectObject,
		SQLCreatorTemplates templates)
		throws Exception {

		// Builds one FROM item from a mapping tree. The Join template carries %left_expression%
		// (the root table) and %right_expressions%, and each join appends a JoinRight fragment
		// whose right side is toSQL of the joined subtree, so nested trees give nested join text.
		String joinStatement = templates.getValue(
			"Syntax/Select/Join");

		DBObject dbObject1 = connectObject.getObject(tree.dbObjectId);
		// An unknown root object ID stops generation here with a JobXMLParseException naming the
		// ID.
		if (dbObject1 == null) {
			throw new JobXMLParseException(
					"mapping定義に使用されている dbObjectID:"
					+ tree.dbObjectId + " がconnect objectに定義されていません");
		}

		// これまでの表名で置き換えを行う。
		joinStatement = replaceTemplates(joinStatement,
			"left_expression", dbObject1.dbObjectName);

		// Collects every JoinRight fragment for this node, in the order of tree.joins.
		String joinRightExpressions = "";

		// ＳＱＬのJoin Operator取得
		String INNER_JOIN
			= templates.getValue("Syntax/Select/JoinOperator/InnerJoin");
		String LEFT_OUTER_JOIN
			= templates.getValue("Syntax/Select/JoinOperator/LeftOuterJoin");
		String RIGHT_OUTER_JOIN
			= templates.getValue("Syntax/Select/JoinOperator/RightOuterJoin");

		// An empty joins list leaves right_expressions empty, so the result is the Join template
		// with only the left table filled in.
		Iterator<MappingTree.Join> itr = tree.joins.iterator();

		while (itr.hasNext()) {

			// JOIN文の発行
			String joinRightExpression
				= templates.getValue("Syntax/Select/JoinRight");

			MappingTree.Join join = itr.next();

			// Join Operatorを適用
			switch (join.joinType) {
			// The join type picks the operator text from the templates; for any type other than
			// these three the %join_operator% placeholder stays in the fragment as it is.
			case Mapping.JOINTYPE_INNER:
				joinRightExpression = replaceTemplates(joinRightExpression,
						"join_operator", INNER_JOIN);
				break;
			case Mapping.JOINTYPE_LEFT_OUTER:
				joinRightExpression = replaceTemplates(joinRightExpression,
						"join_operator", LEFT_OUTER_JOIN);
				break;
			case Mapping.JOINTYPE_RIGHT_OUTER:
				joinRightExpression = replaceTemplates(joinRightExpression,
						"join_operator", RIGHT_OUTER_JOIN);
				break;
			default:
				break;
			}

			// The right side is generated recursively before this join's column conditions are
			// added, so joins hanging off the right subtree appear inside right_expression.
			joinRightExpression = replaceTemplates(joinRightExpression,
				"right_expression",
				toSQL(join.right, connectObject, templates));

			// 結合カラムを取得
			Iterator<String[]> itr2 = join.joinColumns.iterator();
			StringBuffer joinExpression = new StringBuffer();

			String AND
				= templates.getValue("Syntax/Operator/AND");
			String DOT
				= templates.getValue("Syntax/Operator/Structure");
			String EQ
				= templates.getValue("Syntax/Operator/Equal");

			// Conditions for one join are joined with the template AND; the first gets no prefix.
			// Example: pairs {C1,C9} and {C2,C8} give "L.c1=R.c9 AND L.c2=R.c8", with the left and
			// right names resolved from the IDs.
			boolean firstJoin = true;

			while (itr2.hasNext()) {

				if (!firstJoin) {
					joinExpression.append(" " + AND + " ");
				} else {
					firstJoin = false;
				}

				String[] columns = itr2.next();

				// The right object is looked up inside the pair loop, so an unknown right ID only
				// raises when the join has at least one column pair; a join with no pairs gets an
				// empty join_expression.
				DBObject dbObject2 = connectObject.getObject(
						join.right.dbObjectId);
				if (dbObject2 == null) {
					throw new JobXMLParseException(
							"mapping定義に使用されている dbObjectID:"
							+ join.right.dbObjectId
							+ " がconnect objectに定義されていません");
				}

				joinExpression.append(dbObject1.dbObjectName);
				joinExpression.append(DOT);
				// columns[0] is a column of this node's root object and columns[1] a column of the
				// right subtree's root object; their getColumn results are dereferenced directly.
				joinExpression.append(
					dbObject1.getColumn(columns[0]).dbColumnName);
				joinExpression.append(EQ);
				joinExpression.append(dbObject2.dbObjectName);
				joinExpression.append(DOT);
				joinExpression.append(
					dbObject2.getColumn(columns[1]).dbColumnName);
			}

			joinRightExpression = replaceTemplates(joinRightExpression,
				"join_expression", joinExpression.toString());

			// Fragments are concatenated with no separator, so any spacing between joins must come
			// from the JoinRight template.
			joinRightExpressions += joinRightExpression;

		}

		joinStatement = replaceTemplates(joinStatement,
			"right_expressions", joinRightExpressions);

		return joinStatement;
	}

	/**
	 * 表名・列名から「表名.列名」という文字列を生成します。<br>
	 *
	 * @param connect connectオブジェクト
	 * @param dbObjectId 表ID（定義ファイル上のID）
	 * @param dbColumnId 列ID（定義ファイル上のID）
	 * @param templates TEMPLATES
	 * @return 「表名.列名」という文字列
	 * @exception Exception 例外
	 */
	private String getColumnName(ConnectObject connect,
		String dbObjectId, String dbColumnId, SQLCreatorTemplates templates)
		throws Exception {

		// Builds "objectName" + Structure operator + "columnName", for example "ORDERS.ID", from
		// definition IDs.
		String DOT
			= templates.getValue("Syntax/Operator/Structure");

		DBObject dbObject = connect.getObject(dbObjectId);
		DBColumn dbColumn = dbObject.getColumn(dbColumnId);

		return dbObject.dbObjectName + DOT + dbColumn.dbColumnName;
	}

	/**
	 * Mapping結果をｓｑｌ文に変換します。<br>
	 * Inner Joinのみの簡易Mapping定義から生成されたMapping定義集合から
	 * SQL文を生成する場合に使用します。<br>
	 *
	 * @param mappings Mapping定義値
	 * @param connect コネクト情報
	 * @param templates 設定情報
	 * @return ＳＱＬ文(WHERE句)
	 * @exception Exception ｘｍｌの解析に失敗した場合
	 */
	String toSQLfromMappings(
		List<Mapping> mappings,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Each Mapping becomes an equality "obj1.col1=obj2.col2" built through getColumnName, and
		// the equalities are joined with the template AND. Two mappings give "A.x=B.y AND
		// A.z=C.w"; an empty list returns an empty string, which generateSelectSQL treats as
		// having no join condition.
		String EQ
			= templates.getValue("Syntax/Operator/Equal");
		String AND
			= templates.getValue("Syntax/Operator/AND");

		StringBuffer buffer = new StringBuffer();

		Iterator<Mapping> i = mappings.iterator();

		while(i.hasNext()) {

			Mapping mapping = i.next();

			// A non-empty buffer marks that an earlier condition exists, so AND only goes between
			// conditions.
			if (buffer.length() > 0) {
				buffer.append(" " + AND + " ");
			}

			buffer.append(getColumnName(connect, mapping.dbObjectId1,
				mapping.dbColumnId1, templates));
			buffer.append(EQ);
			buffer.append(getColumnName(connect, mapping.dbObjectId2,
				mapping.dbColumnId2, templates));
		}

		return buffer.toString();
	}

	/**
	 * Mapping結果をｓｑｌ文に変換します。<br>
	 *
	 * @param mappingTrees Mapping定義値
	 * @param connectObject コネクト情報
	 * @param templates 設定情報
	 * @return ＳＱＬ文(FROM句)
	 * @exception Exception ｘｍｌの解析に失敗した場合
	 */
	String toSQLfromMappingTrees(
		List<MappingTree> mappingTrees,
		ConnectObject connectObject,
		SQLCreatorTemplates templates)
		throws Exception {

		// Each MappingTree becomes a separate FROM item through toSQL, and the items are separated
		// by the template Separator, for example "t1 JOIN t2 ... , t3 JOIN t4 ...".
		String COMMA
			= templates.getValue("Syntax/Operator/Separator");

		StringBuffer sql = new StringBuffer();

		boolean first = true;

		Iterator<MappingTree> itr = mappingTrees.iterator();

		while (itr.hasNext()) {
			if (first) {
				first = false;
			} else {
				sql.append(COMMA);
			}
			sql.append(toSQL(itr.next(), connectObject, templates));
		}

		return sql.toString();
	}

	/**
	 * ＳＱＬ内でのLookup失敗件数インクリメント処理を表す文字列を生成します。<br>
	 *
	 * @param index LookupWorkObject定義情報の配列の何番目か(0base)
	 * @param templates 設定情報
	 * @return ＳＱＬ内での設定文字列
	 * @exception Exception XML解析に失敗した場合
	 */
	protected String generateLookupFailCountStatement(
		int index, SQLCreatorTemplates templates)
		throws Exception {

		// Fills the AssignMent template with variable = prefix+index and value =
		// prefix+index+"+1", then appends EOS. The index is 0-based here, so index 2 assigns
		// "<prefix>2" the value "<prefix>2+1", matching the counters declared by
		// generateLookupFailCountDeclares.
		String sql = templates.getValue("Procedure/Statement/AssignMent");

		String LOOKUP_FAIL_COUNT_PREFIX = templates.getValue(
			"Procedure/Variable/LOOKUP_FAIL_COUNT");

		String EOS
			= templates.getValue("Syntax/Operator/EOS");

		// The suffix is the plain decimal index with no padding, so index 9 gives "<prefix>9".
		String l = LOOKUP_FAIL_COUNT_PREFIX + index;
		String r = LOOKUP_FAIL_COUNT_PREFIX + index + "+1";

		String[] keys = new String[] {
			"variable",
			"value",
		};
		String[] values = new String[] {
			l,
			r,
		};
		sql = replaceTemplates(sql, keys, values);
		sql += EOS;

		return sql;
	}

	/**
	 * Lookupに関するプロシージャー文の一覧を返します。<br>
	 *
	 * @param template Lookup処理のテンプレート
	 * @param extract ExtractWorkObject定義オブジェクト
	 * @param transforms TransformWorkObject定義オブジェクトの配列
	 * @param lookups LookupWorkObject定義オブジェクトの配列
	 * @param connect コネクション情報
	 * @param templates テンプレート設定
	 * @return プロシージャー文の一覧
	 * @exception Exception 不正ｘｍｌの場合などに発生
	 */
	protected String generateLookupStatements(
		String template,
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LookupWorkObject[] lookups,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// For each executing lookup, a copy of the template gets its cursor, record and
		// key-convert names plus the generated replace and key-convert statements. Names use the
		// 1-based i+1 while the fail counter uses the 0-based i; these match the names from
		// generateLookupCursorDeclares and generateLookupFailCountDeclares.
		String cursor_prefix = templates.getValue(
			"Procedure/Variable/LOOKUP_CURSOR");
		String record_prefix = templates.getValue(
			"Procedure/Variable/LOOKUP_RECORD");
		String key_convert_prefix = templates.getValue(
			"Procedure/Variable/LOOKUP_KEY_CONVERT");

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < lookups.length; i++) {

			// A disabled lookup still uses up its array position, so names keep the original
			// numbering: if lookups[0] is off, lookups[1] still gets suffix 2.
			if (!lookups[i].execute) {
				continue;
			}

			// カーソル名・変数名の決定
			String cursorName = cursor_prefix + (i + 1);
			String key_convert = key_convert_prefix + (i + 1);
			String recordName = record_prefix + (i + 1);

			String t = template;

			// lookup_cursor, lookup_record and lookup_key_convert are replaced everywhere in the
			// copy, because the template can use these names several times.
			t = replaceTemplates(
				t, "lookup_cursor", cursorName);
			t = replaceTemplates(
				t, "lookup_record", recordName);
			t = replaceTemplates(
				t, "lookup_key_convert", key_convert);
			String lookupReplaceStatement
				= generateLookupReplaceStatement(
				extract, transforms, lookups[i],
				connect, templates);
			// replaceTemplate replaces only the first %lookup_replace_statement%; any later
			// occurrence of the placeholder stays as it is.
			t = replaceTemplate(t,
				"lookup_replace_statement",
				lookupReplaceStatement);

			String lookupKeyConvert
				= generateLookupKeyConvertStatement(
				recordName, extract, transforms, lookups[i],
				connect, templates);
			t = replaceTemplate(t, "lookup_key_convert_statement",
				lookupKeyConvert);

			// The 1-based position is written as text so the template can build its own per-lookup
			// names.
			t = replaceTemplates(t, "lookup_workobject_index",
				String.valueOf(i + 1));

			// 11以上のLookup定義については失敗件数の加算文を生成しない。
			if (i < MAX_LOOKUP_FAIL_COUNT) {
				// Only positions 0 to 9 (MAX_LOOKUP_FAIL_COUNT of 10) get an increment statement,
				// matching the ten counters declared elsewhere; for later lookups the
				// %lookup_fail_count_statement% placeholder stays in the text as it is.
				String lookupFailCountStatement
					= generateLookupFailCountStatement(
					i, templates);
				t = replaceTemplate(t,
					"lookup_fail_count_statement",
					lookupFailCountStatement);
			}

			// Lookup blocks are concatenated in array order with no separator; an array with no
			// executing lookups gives an empty string.
			buffer.append(t);
		}

		return buffer.toString();
	}

	/**
	 * Lookup結果のレコードからキー変換を行う代入文を生成します。<br>
	 *
	 * @param recordName 実引数として指定するレコード変数
	 * @param extract ExtractWorkObject定義オブジェクト
	 * @param transforms TransformWorkObject定義オブジェクトの配列
	 * @param lookupWorkObject LookupWorkObject定義オブジェクト
	 * @param connect コネクト接続先情報
	 * @param templates テンプレート設定
	 * @return キー変換の代入文
	 * @exception Exception 不正ｘｍｌの場合など
	 */
	protected String generateLookupKeyConvertStatement(
		String recordName,
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LookupWorkObject lookupWorkObject,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Builds assignments that copy looked-up columns from the cursor record into the item
		// variables.
		String EOS
			= templates.getValue("Syntax/Operator/EOS");

		// LookupTypeがチェックの場合はnullで返す。
		if (LookupTypeEnum.check == lookupWorkObject.lookupType) {
			// Check-type lookups convert nothing, so they return a bare "null" statement, which
			// keeps the surrounding template a valid statement block.
			return "null" + EOS;
		}

		String DOT
			= templates.getValue("Syntax/Operator/Structure");
		String assignmentSql
			= templates.getValue("Procedure/Statement/AssignMent");

		// Each line reads like "<var> := rec1.CODE;" with the form set by the AssignMent template.
		// Lines after the first are indented with five tabs and every line ends with a newline;
		// the first line relies on the template's own indentation.
		StringBuilder sb = new StringBuilder();

		List<LookupItem> itemList
			= lookupWorkObject.getItems();

		for (int i = 0; i < itemList.size(); i++) {

			LookupItem item = itemList.get(i);

			// Items that are not convertible are skipped; if none are convertible the result is an
			// empty string, unlike the "null" statement of the check case.
			if (!item.isConvertLookupItem()) {
				continue;
			}

			// The left side is the item variable after all transforms, keyed by item.index.
			String varName = getProcVarName(extract, transforms, item.index,
				connect, templates);

			// The source column comes from the item's output object and column IDs and is
			// qualified by the record name with the Structure operator.
			DBObject dbo = connect.getObject(item.outputObjectId);
			String columnName = dbo.getColumn(item.outputColumnId).dbColumnName;

			String[] keys = new String[] {
				"variable",
				"value"
			};

			String[] values = new String[] {
				varName,
				recordName + DOT + columnName
			};

			String line = replaceTemplates(assignmentSql, keys, values);

			if (sb.length() > 0) {
				sb.append("\t\t\t\t\t");
			}
			sb.append(line).append(EOS).append("\n");
		}

		return sb.toString();
	}

	///////////////////////////////////////////////////////////////////
	//
	//                    ★Global Main Method★
	//
	///////////////////////////////////////////////////////////////////

	/**
	 * 移行元データ取得のための汎用性の高いＳＱＬ文を登録したスクリプト
	 * ファイルを生成します。<br>
	 *
	 * @param jobId 移行ジョブID
	 * @param exportTableId 抽出ＩＤ
	 * @param dbObject オブジェクト情報
	 * @param outputDir 出力対象ディレクトリ
	 * @param templates テンプレート情報
	 * @return スクリプトファイルのファイルパス
	 * @exception Exception テンプレートの取得、ファイル出力に失敗した場合
	 */
	public String generateSelectAllScriptFile(
		String jobId,
		String exportTableId,
		DBObject dbObject,
		String outputDir,
		SQLCreatorTemplates templates)
		throws Exception {

		// File name is selectAll_<jobId>_<exportTableId>.sql under outputDir; for example job J1
		// and export E2 give "selectAll_J1_E2.sql".
		String path = outputDir + "/selectAll_"
			+ jobId + "_" + exportTableId
			+ ".sql";

		// The schema prefix is removed before filling the template, so "SCH.ORDERS" is queried as
		// "ORDERS".
		String objectName = eliminateSchemaName(dbObject.dbObjectName);

		// Written in the SQL-file charset; FileOutputStream replaces any existing file at that
		// path.
		toFile(generateSelectAllSQL(objectName, templates), path);

		return path;
	}

	/**
	 * 移行元データ取得のための汎用性の高いＳＱＬ文を生成します。<br>
	 *
	 * @param dbObjectName テーブル・ビュー名
	 * @param templates テンプレート情報
	 * @return 移行元データ取得のための汎用性の高いＳＱＬ文
	 * @exception Exception テンプレートの取得に失敗した場合
	 */
	public String generateSelectAllSQL(
		String dbObjectName, SQLCreatorTemplates templates)
		throws Exception {

		String sql = templates.getValue("Syntax/Select/All");

		// Only the first %table_name% in the All template is replaced.
		return replaceTemplate(sql, "table_name", dbObjectName);

	}

	/**
	 * 元ＳＱＬの取得件数を指定されたサイズに制限したＳＱＬ文を生成します。<br>
	 *
	 * @param limitCount 取得件数
	 * @param selectSQL 元ＳＱＬ文
	 * @param templates テンプレート
	 * @return 取得件数をlimitCountに制限したＳＱＬ文
	 * @exception Exception 不正なＸＭＬの場合などに発生
	 */
	public String generateLimitedSelectSQL(
		int limitCount, String selectSQL, SQLCreatorTemplates templates)
		throws Exception {

		// Wraps the complete statement in the Limit template; limitCount 100 fills
		// %select_statement% with the original SQL and %limit_count% with "100", at every
		// occurrence.
		String sql = templates.getValue("Syntax/Select/Limit");

		String[] keys = new String[] {
			"select_statement",
			"limit_count"
		};
		String[] values = new String[] {
			selectSQL,
			Integer.toString(limitCount)
		};

		return replaceTemplates(sql, keys, values);
	}

	// Extractの直前がTableViewのケース以外は未考慮

	/**
	 * データ抽出のための汎用性の高いＳＱＬ文を生成します。<br>
	 *
	 * @param prevs 前隣WorkObject群
	 * @param bridge JDBC Bridge
	 * @param connectObject connectObject
	 * @param templates テンプレート情報
	 * @return データ抽出のための汎用性の高いＳＱＬ文
	 * @exception Exception 不正ＸＭＬの場合に発生
	 */
	String generateSelectSQL(
		WorkObject[] prevs,
		DBBridgeWorkObject bridge,
		ConnectObject connectObject,
		SQLCreatorTemplates templates)
		throws Exception {

		// JDBC-bridge variant: selects every column of the table behind prevs[0] only, cast to
		// TableViewWorkObject.
		String sql = null;

		// Any failure here, such as a wrong work object type, an unknown object ID or a missing
		// template key, is turned into a JobXMLParseException naming prevs[0]'s work object ID;
		// the original exception is not attached.
		try {

			sql
				= templates.getValue("Syntax/Select/All");

			sql = replaceTemplates(sql, "table_name",
				connectObject.getObject(
				((TableViewWorkObject)prevs[0]).dbObjectId).dbObjectName);

			// maxRecordCount of -1 means no limit; any other value wraps the statement with
			// generateLimitedSelectSQL.
			if (bridge.maxRecordCount != -1) {
				sql = generateLimitedSelectSQL(
					bridge.maxRecordCount, sql, templates);
			}

		} catch (Exception e) {

			throw new JobXMLParseException("work object(jdbc bridge) id["
					+ prevs[0].workObjectId
					+ "]のデータベースに関する定義が不正です");
		}

		return sql;
	}

	// Extractの直前がTableViewのケース以外は未考慮

	/**
	 * データ抽出のための汎用性の高いＳＱＬ文を生成します。<br>
	 *
	 * @param prevs 前隣WorkObject群
	 * @param extract ExtractWorkObject
	 * @param connectObject connectObject
	 * @param templates テンプレート情報
	 * @return データ抽出のための汎用性の高いＳＱＬ文
	 * @exception Exception 不正ＸＭＬの場合に発生
	 */
	String generateSelectSQL(
		WorkObject[] prevs,
		ExtractWorkObject extract,
		ConnectObject connectObject,
		SQLCreatorTemplates templates)
		throws Exception {

		// Builds the SELECT in stages: a pass over the items collects select, group by and order
		// by parts and the widest where set; a second pass builds the WHERE/HAVING rows; join
		// conditions and FROM come next; then keywords are prefixed, order by is sorted, the
		// Normal template is filled, and an optional limit wraps the result.
		String sql = templates.getValue("Syntax/Select/Normal");

		String LP = templates.getValue("Syntax/Operator/LP");
		String RP = templates.getValue("Syntax/Operator/RP");

		String COMMA
			= templates.getValue("Syntax/Operator/Separator");

		String AS = templates.getValue("Syntax/Operator/Alias");

		String AND = templates.getValue("Syntax/Operator/AND");
		String OR = templates.getValue("Syntax/Operator/OR");

		String WHERE = templates.getValue("Syntax/Operator/Where");
		String GROUP_BY = templates.getValue(
			"Syntax/Operator/GroupBy");
		String ORDER_BY = templates.getValue(
			"Syntax/Operator/OrderBy");
		String HAVING = templates.getValue(
			"Syntax/Operator/Having");

		// Extractの抽出カラムでの別名をgroup byに利用するか
		boolean aliasAtGroupBy = false;
		try {
			String str = templates.getValue(
				"Syntax/Select/AliasAtGroupBy");
			if (str.equalsIgnoreCase("true")) {
				aliasAtGroupBy = true;
			}
		} catch (Exception e) {
		}

		// SELECT句用
		String selectClause = "";
		// FROM句用
		String fromClause = "";
		// WHERE句用
		String whereClause = "";
		// ORDER BY句用
		String orderByClause = "";
		// GROUP BY句用
		String groupByClause = "";
		// HAVING句用
		String havingClause = "";

		// Items keep getItemList order, which fixes the column order in SELECT and GROUP BY and
		// the AND order within each WHERE row.
		Object[] items = extract.getItemList().toArray();

		// maxWhere ends as the largest number of where cells in any item, which is the number of
		// OR-ed condition rows.
		int maxWhere = 0;

		ArrayList<OrderByItem> orderBys = new ArrayList<OrderByItem>();

		// SELECT処理、GROUP処理、ORDER BY処理、WHERE句の桁数確認
		for (int i = 0; i < items.length; i++) {

			// An item counts as aliased when anotherName is non-empty; anotherName is
			// dereferenced, so it must not be null.
			boolean alias = false;

			SelectItem item = (SelectItem)items[i];

			if (item.anotherName.length() > 0) {
				alias = true;
			}

			// 抽出すべきカラム名を取得
			String name = "";
			// The select expression is resolved from "[%obj.col%]" variables to real names; an
			// item without one keeps name as an empty string.
			if (item.selectClause.length() > 0) {
				name = parseExpressionOfExtractItem(item.selectClause,
						connectObject);
			}

			// SELECTフラグがTrue
			if (item.selectFlg) {

				// A separator is added only after something is already in the clause, so
				// unselected items leave no stray commas.
				if (selectClause.length() > 0) {
					selectClause = selectClause + COMMA;
				}

				// Aggregated items wrap the expression in their function, for example groupBy
				// "MAX" and name "T.C" give "MAX(T.C)" using the template parentheses.
				if (item.groupBy.length() > 0) {
					// 集計条件あり

					// Count(Distinct)の場合
					if ("Count(Distinct)".equals(item.groupBy)) {
						// "Count(Distinct)" is special-cased into "Count(Distinct T.C)", because
						// wrapping it the generic way would give "Count(Distinct)(T.C)".
						selectClause += "Count" + LP + "Distinct " + name + RP;
					} else {
						selectClause += item.groupBy + LP + name + RP;
					}
				} else {
					// 集計条件なし
					selectClause += name;
				}
				// The alias follows any aggregate, giving for example "MAX(T.C) AS M".
				if (alias) {
					selectClause += " " + AS + " " + item.anotherName;
				}

			}

			// Group by
			if (item.groupByFlg.compareToIgnoreCase("true") == 0) {

				// groupByFlg is compared to "true" ignoring case. GROUP BY uses the alias only
				// when the item has one and AliasAtGroupBy is on; otherwise it uses the resolved
				// expression, without any aggregate.
				if (groupByClause.length() > 0) {
					groupByClause = groupByClause + COMMA;
				}

				if (alias && aliasAtGroupBy) {
					groupByClause += item.anotherName;
				} else {
					groupByClause += name;
				}

			}

			// ORDER BY句の定義
			if (item.orderByNo != -1) {
				// Each ordered item keeps its alias if it has one, else the resolved expression,
				// along with its sort number and direction text for the sort later on.
				orderBys.add(new OrderByItem(
						alias ? item.anotherName : name, item.orderByNo,
						item.orderBy));
			}

			// WHERE句の桁数確認
			int whereClauses = item.getWhereClauses().values().size();
			if (whereClauses > maxWhere) {
				maxWhere = whereClauses;
			}
		}

		// WHERE句用
		// 桁数（行数）分ループ
		for (int i = 0; i < maxWhere; i++) {

			// 行内の条件
			String whereClauseRow = "";
			// Row i collects the cell under key i+1 from every item. Plain cells are AND-ed into
			// the WHERE row and cells of aggregated items into the HAVING row; rows are then
			// OR-ed. Example: item A with {1:">1", 2:"<0"} and item B with {1:"=2"} give WHERE
			// ((A)>1 AND (B)=2) OR ((A)<0).
			String havingClauseRow = "";

			// ItemList数分ループ
			for (int j = 0; j < items.length; j++) {

				// 処理対象の要素
				String clauseCell = (String)
					((SelectItem)items[j]).getWhereClauses().get(
					new Integer(i + 1));

				// 処理対象の要素が空の場合のガード処理
				if (clauseCell == null || clauseCell.length() == 0) {
					// A missing or empty cell is skipped, so a row in which every cell is empty
					// adds nothing to either clause.
					continue;
				}

				// 集計条件の指定あり
				if (((SelectItem)items[j]).groupBy != null
					&& ((SelectItem)items[j]).groupBy.length() > 0) {

					// Conditions on aggregated items go to HAVING, wrapped as in SELECT:
					// groupBy(selectClause) followed by the cell, for example "SUM([%T.C%])>100",
					// or "Count(Distinct [%T.C%])>1". The "[%...%]" variables are resolved only
					// afterwards by parseExpressionOfExtractItem.
					clauseCell =
						("Count(Distinct)".equals(((SelectItem)items[j]).groupBy)
							? "Count" + LP + "Distinct "
							: ((SelectItem)items[j]).groupBy + LP)
						+ ((SelectItem)items[j]).selectClause
						+ RP + clauseCell;

					// AND goes only between conditions already in this HAVING row.
					if (havingClauseRow.length() > 0) {
						havingClauseRow = havingClauseRow + " " +
							AND + " ";
					}

					havingClauseRow = havingClauseRow +
						parseExpressionOfExtractItem(clauseCell,
							connectObject);
				} else {
					// A plain condition is prefixed by the raw item expression in parentheses and
					// then resolved, so "[%T.C%]" with cell ">10" becomes "(TAB.COL)>10".
					clauseCell =
						LP + ((SelectItem)items[j]).selectClause + RP
						+ clauseCell;

					if (whereClauseRow.length() > 0) {
						whereClauseRow = whereClauseRow + " " +
							AND + " ";
					}

					whereClauseRow = whereClauseRow +
						parseExpressionOfExtractItem(clauseCell,
							connectObject);
				}
			}

			// Each non-empty row is wrapped in parentheses and rows are joined with OR, which
			// keeps AND binding tighter within a row.
			if (whereClauseRow.length() > 0) {
				if (whereClause.length() > 0) {
					whereClause = whereClause + " " + OR + " ";
				}
				whereClause = whereClause + LP + whereClauseRow + RP;
			}

			// HAVING rows follow the same OR-of-parenthesised-rows shape as WHERE.
			if (havingClauseRow.length() > 0) {
				if (havingClause.length() > 0) {
					havingClause = havingClause + " " + OR + " ";
				}
				havingClause = havingClause + LP + havingClauseRow + RP;
			}
		}

		// 簡易モードの場合
		if (extract.isMappingAllInnerJoin()) {
			// In simple all-inner-join mode the join equalities go into WHERE: an existing WHERE
			// is wrapped as "( ... ) AND " before them, so the OR rows cannot absorb the join
			// condition.
			String whereClauseOfInnerJoin
				= toSQLfromMappings(extract.getMappings(),
				connectObject, templates);
			if (whereClauseOfInnerJoin.length() > 0) {
				if (whereClause.length() > 0) {
					whereClause = LP + " " + whereClause + " " + RP
						+ " " + AND + " " + whereClauseOfInnerJoin;
				} else {
					whereClause = whereClauseOfInnerJoin;
				}
			}
		}

		// FROM句用
		if (extract.getMappings().size() > 0
				&& !extract.isMappingAllInnerJoin()) {

			// 結合条件が定義されている場合
			List<MappingTree> mappingTrees = extract.getMappingTrees();
			// Join trees are used only when mappings exist and simple mode is off; the tree text
			// already contains its own join conditions.
			fromClause = toSQLfromMappingTrees(mappingTrees, connectObject,
				templates);
		} else {

			// 結合条件の定義がない場合

			// 直前のTableViewが表すテーブル群をFROM句と判断する。

			WorkObject[] prevTables = prevs;

			// Without join trees, FROM is the comma-separated list of every preceding table; each
			// prev must be a TableViewWorkObject for the cast to succeed, and in simple mode the
			// join conditions are the WHERE equalities added above.
			for (int i = 0; i < prevTables.length; i++) {
				if (fromClause.length() > 0) {
					fromClause = fromClause + COMMA;
				}
				fromClause = fromClause
					+ connectObject.getObject(
					((TableViewWorkObject)prevTables[i]).dbObjectId)
					.dbObjectName;
			}
		}

		// WHEREが設定されている場合
		if (whereClause.length() > 0) {
			// Keywords are prefixed only to non-empty clauses, so absent clauses fill their
			// placeholders with empty strings.
			whereClause = WHERE + " " + whereClause;
		}

		// Group Byが設定されている場合
		if (groupByClause.length() > 0) {
			groupByClause = GROUP_BY + " " + groupByClause;
		}

		// HAVINGが設定されている場合
		if (havingClause.length() > 0) {
			havingClause = HAVING + " " + havingClause;
		}

		// ORDER BYが設定されている場合
		if (orderBys.size() > 0) {

			// Entries are sorted with OrderByComparator and then emitted as "name direction"
			// separated by the template Separator, followed by the ORDER BY keyword.
			Object[] sortedOrderBys = orderBys.toArray();
			Arrays.sort(sortedOrderBys, new OrderByComparator());

			for (int i = 0; i < sortedOrderBys.length; i++) {

				OrderByItem item = (OrderByItem)sortedOrderBys[i];

				if (orderByClause.length() > 0) {
					orderByClause += COMMA;
				}
				orderByClause
					+= item.name + " " + item.orderBy;

			}
			orderByClause = ORDER_BY + " " + orderByClause;
		}

		// Each placeholder is replaced at every occurrence; %table_name% receives the full FROM
		// text built above, not a single table name.
		sql = replaceTemplates(sql,"select_clause",selectClause);
		sql = replaceTemplates(sql,"table_name",fromClause);
		sql = replaceTemplates(sql,"where_clause",whereClause);
		sql = replaceTemplates(sql,
			"group_by_clause", groupByClause);
		sql = replaceTemplates(sql,
			"having_clause", havingClause);
		sql = replaceTemplates(sql,
			"order_by_clause", orderByClause);

		// maxRecordCount -1 means unlimited; otherwise the finished statement is wrapped by the
		// Limit template.
		if (extract.maxRecordCount != -1) {
			sql = generateLimitedSelectSQL(extract.maxRecordCount,
				sql, templates);
		}

		return sql;
	}

	/**
	 * ＳＱＬ形式でのＬｏｏｋｕｐ処理の結果置換を行う処理を生成します。<br>
	 *
	 * @param extract ExtractWorkObject定義オブジェクト
	 * @param transforms TransformWorkObject定義オブジェクトの配列
	 * @param lookupWorkObject LookupWorkObject定義オブジェクト
	 * @param connect コネクション接続先情報
	 * @param templates テンプレート設定
	 * @return プロシージャ文
	 * @exception Exception Exception XMLの解析に失敗した場合
	 */
	protected String generateLookupReplaceStatement(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LookupWorkObject lookupWorkObject,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// For each lookup item with replaceData, emits an assignment of that text to the item's
		// final variable. replaceData is inserted verbatim as the right side, so it must already
		// be a valid expression in the procedure language.
		String sql
			= templates.getValue("Procedure/Statement/AssignMent");

		String EOS
			= templates.getValue("Syntax/Operator/EOS");

		StringBuilder sb = new StringBuilder();

		// リスト取得
		List<LookupItem> itemList
			= lookupWorkObject.getItems();

		for (int i = 0; i < itemList.size(); i++) {

			LookupItem lookupItem = itemList.get(i);

			String val = lookupItem.replaceData;

			// Null or empty replaceData marks an item with nothing to replace.
			if (val == null || val.length() == 0) {
				continue;
			}

			// 左辺
			String var = getProcVarName(extract, transforms, lookupItem.index,
				connect, templates);

			String[] keys = new String[] {
				"variable",
				"value"
			};

			String[] values = new String[] {
				var,
				val
			};

			String line = replaceTemplates(sql, keys, values);

			// Every line, including the first, gets five leading tabs and a newline.
			sb.append("\t\t\t\t\t").append(line).append(EOS).append("\n");

		}

		// When no item has a replacement, a bare "null" statement is returned so the placeholder
		// still becomes a valid statement.
		if (sb.length() == 0) {
			sb.append("null").append(EOS);
		}

		return sb.toString();
	}

	/**
	 * Lookupによる除外処理のＳＱＬ文を生成します。<br>
	 *
	 * @param sql ｓｑｌ文
	 * @param jobDefinition ジョブ定義
	 * @param extract ExtractWorkObject定義値
	 * @param transforms TransformWorkObject定義値の配列
	 * @param load LoadWorkObject定義値
	 * @param lookups LookupWorkObject定義値の配列
	 * @param connect データベースなどに関する定義
	 * @param templates ＳＱＬ定型文を格納する設定情報
	 * @return ＳＱＬ文
	 * @exception Exception XMLの解析に失敗した場合など
	 */
	protected abstract String generateLookupRemoveStatements(
		String sql,
		ETLJob jobDefinition,
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		LookupWorkObject[] lookups,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception;

	/**
	 * Replaces only the first literal occurrence of key (indexOf, no regex). When key is absent,
	 * the same String instance is returned, and callers detect "nothing left to replace" by
	 * comparing references.
	 */
	protected String replaceString(
		String template, String key, String value) {

		int start_pos = template.indexOf(key);

		if (start_pos < 0) {
			return template;
		}

		int key_length = key.length();
		// end_pos is just past the matched key, so the text after the key is kept; "a%k%b" with
		// key "%k%" and value "X" gives "aXb".
		int end_pos = start_pos + key_length;

		return template.substring(0, start_pos)
			+ value + template.substring(end_pos);
	}

	/** %key%の最初の出現箇所を置換します。 */
	protected String replaceTemplate(
		String template, String key, String value) {
		// Wraps the bare key in percent signs, so key "table_name" matches "%table_name%".
		return replaceString(template, "%" + key + "%",
			value);
	}

	/**
	 * Repeats replaceTemplate until it returns the same instance, so every occurrence of %key% is
	 * replaced; each pass rescans from the start of the string.
	 */
	protected String replaceTemplates(
		String template, String key, String value) {

		for (;;) {
			String r = replaceTemplate(template, key, value);
			if (r == template) {
				break;
			}
			template = r;
		}

		return template;
	}

	protected String replaceTemplates(
		String template, String[] keys, String[] values) {

		// Keys are applied in array order and paired with values by index; text inserted for an
		// earlier key is still seen by later keys, so the order can matter.
		for (int i = 0; i < keys.length; i++) {
			template = replaceTemplates(template,
				keys[i], values[i]);
		}

		return template;
	}

	protected boolean lookups(LookupWorkObject[] lookups) {

		// True when at least one lookup has execute set; an empty array gives false.
		for (int i = 0; i < lookups.length; i++) {
			if (lookups[i].execute) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 該当テーブルの全行削除のためのＳＱＬ文を登録したスクリプト
	 * ファイルを生成します。<br>
	 *
	 * @param jobId 移行ジョブID
	 * @param exportTableId 抽出ＩＤ
	 * @param dbObject オブジェクト情報
	 * @param outputDir 出力対象ディレクトリ
	 * @param templates テンプレート情報
	 * @return スクリプトファイルのファイルパス
	 * @exception Exception テンプレートの取得、ファイル出力に失敗した場合
	 */
	public String generateTruncateScriptFile(
		String jobId,
		String exportTableId,
		DBObject dbObject,
		String outputDir,
		SQLCreatorTemplates templates)
		throws Exception {

		// File name is truncate_<jobId>_<exportTableId>.sql under outputDir, with the schema
		// removed from the table name before filling the template.
		String path
			= outputDir + "/truncate_"
			+ jobId + "_" + exportTableId
			+ ".sql";

		String objectName = eliminateSchemaName(dbObject.dbObjectName);

		toFile(generateTruncateSQL(objectName, templates), path);

		return path;
	}

	/**
	 * 該当テーブルの全行削除のためのＳＱＬ文を生成します。<br>
	 *
	 * @param dbObjectName テーブル・ビュー名
	 * @param templates テンプレート情報
	 * @return 全行削除のためのＳＱＬ文
	 * @exception Exception テンプレートの取得に失敗した場合
	 */
	public String generateTruncateSQL(
		String dbObjectName,
		SQLCreatorTemplates templates)
		throws Exception {

		String sql = templates.getValue("Syntax/Truncate");

		// Only the first %table_name% in the Truncate template is replaced.
		return replaceTemplate(sql, "table_name", dbObjectName);

	}

	/**
	 * ロード対象テーブルの全行削除のためのＳＱＬを生成します。<br>
	 *
	 * @param target ロードワークオブジェクトの情報
	 * @param connect コネクト情報
	 * @param templates テンプレート
	 * @return TRUNCATE文
	 * @exception Exception 例外
	 */
	protected String generateTruncateSQL(
		LoadItemTarget target,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Load-target variant: uses the object's full dbObjectName, schema included, replaces
		// every %table_name%, and appends EOS so the result can be dropped into a procedure body.
		String sql = templates.getValue("Syntax/Truncate");

		String EOS = templates.getValue("Syntax/Operator/EOS");

		sql = replaceTemplates(sql, "table_name",
			connect.getObject(target.dbObjectId).dbObjectName);

		return sql + EOS;
	}

	/**
	 * JAVA例外発生時のエラー処理文を生成します。<br>
	 *
	 * @param job ETLJob定義オブジェクト
	 * @param extract ExtractWorkObject定義オブジェクト
	 * @param transforms TransformWorkObject定義オブジェクトの配列
	 * @param load LoadWorkObject定義オブジェクト
	 * @param connect コネクション接続先情報
	 * @param templates テンプレート設定
	 * @return プロシージャ文
	 * @exception Exception Exception XMLの解析に失敗した場合
	 */
	protected String generateInsertErrorSQLOnException(
		ETLJob job,
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		try {

			// Only job and load are read: the template gets the job ID and the load work object ID
			// at every %JobId% and %workObjectId%.
			String sql = templates.getValue(
				"Procedure/Statement/InsertErrorOnException");

			String[] keys = new String[] {
				"JobId",
				"workObjectId"
			};
			String[] values = new String[] {
				job.getJobId(),
				load.getWorkObjectId()
			};

			return replaceTemplates(sql, keys, values);

		} catch (Exception e) {

			// A JobXMLParseException passes through unchanged; any other failure, such as a
			// missing template key, is wrapped with the load work object's ID and keeps the cause.
			if (e instanceof JobXMLParseException) {
				throw e;
			}
			throw new JobXMLParseException(
					"load work object[id:" + load.workObjectId
					+ "]が正しく定義されていません", e);
		}
	}

	/**
	 * JAVA例外発生時のエラー処理文を生成します。<br>
	 * 既定では空文字列を返します。<br>
	 *
	 * @param job ETLJob定義オブジェクト
	 * @param extract ExtractWorkObject定義オブジェクト
	 * @param transforms TransformWorkObject定義オブジェクトの配列
	 * @param load LoadWorkObject定義オブジェクト
	 * @param connect コネクション接続先情報
	 * @param templates テンプレート設定
	 * @return プロシージャ文
	 * @exception Exception Exception XMLの解析に失敗した場合
	 */
	protected String generateInsertError2SQLOnException(
		ETLJob job,
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Returning an empty string makes %load_insert_error_statement2_on_exception% vanish from
		// the load templates unless a subclass overrides this method.
		return "";
	}

	protected String[] generateInsertSQLs(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		try {

			// repairLoad groups the pairs {LoadItem, LoadItemTarget} per target table (dbObjectId).
			// One statement is built for each group, in the map's iteration order.
			HashMap<String, List<Object[]>> map = load.repairLoad();

			// One INSERT is built per group returned by repairLoad, in the order of the HashMap
			// values, which does not follow insertion order. generateLoadStatements and
			// generateFactLoadStatements use only element 0.
			int num = map.size();
			String[] sqls = new String[num];
			// Each value is a List of Object[] pairs {LoadItem, LoadItemTarget}; the cast to
			// List<Object[]> is unchecked.
			Object[] lists = map.values().toArray();

			for (int i = 0; i < num; i++) {

				sqls[i] = generateInsertSQL(
					extract, transforms, load, (List<Object[]>)lists[i],
					connect, templates);
			}

			return sqls;

		} catch (Exception e) {

			if (e instanceof JobXMLParseException) {
				throw e;
			}
			throw new JobXMLParseException(
					"load work object[id:" + load.workObjectId
					+ "]が正しく定義されていません", e);
		}
	}

	protected String[] generateUpdateSQLs(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// The update flag is true only for DATALOAD_INSERT_UPDATE, and it makes generateUpdateSQL
		// reject targets without a mapped primary-key column. Failures here are not wrapped the
		// way generateInsertSQLs wraps them.
		boolean update = load.dataLoad == LoadWorkObject.DATALOAD_INSERT_UPDATE;

		HashMap<String, List<Object[]>> map = load.repairLoad();

		int num = map.size();
		String[] sqls = new String[num];
		Object[] lists = map.values().toArray();

		for (int i = 0; i < num; i++) {

			sqls[i] = generateUpdateSQL(extract, transforms,
				load.autoCast, update, (List<Object[]>)lists[i],
				connect, templates);
		}

		return sqls;
	}

	protected String generateTruncateSQLs(
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// One TRUNCATE per repairLoad group, each followed by a newline; the table comes from the
		// LoadItemTarget of the group's first pair.
		StringBuffer buffer = new StringBuffer();
		HashMap<String, List<Object[]>> map = load.repairLoad();
		int num = map.size();
		Object[] lists = map.values().toArray();

		for (int i = 0; i < num; i++) {

			Object[] pairs = ((List<Object[]>)lists[i]).toArray();

			LoadItemTarget target = (LoadItemTarget)((Object[])pairs[0])[1];

			buffer.append(generateTruncateSQL(target, connect, templates));
			buffer.append("\n");
		}

		return buffer.toString();
	}

	///////////////////////////////////////////////////////////////////
	//
	//                          ★ Base Method ★
	//
	///////////////////////////////////////////////////////////////////

	/**
	 * 文字列からファイルを生成します。<br>
	 *
	 * @param str 文字列を格納した変数
	 * @param path できあがったファイルのパス
	 * @param charSet 文字セット
	 * @exception Exception 入出力に例外が発生した場合
	 */
	static void toFile(String str, String path, String charSet)
		throws Exception {

		// The writer is created before the try, so when the file cannot be opened there is nothing
		// to close. Closing the writer in finally also flushes its buffer to disk.
		OutputStreamWriter writer
			= new OutputStreamWriter(new BufferedOutputStream(
			new FileOutputStream(path)), charSet);

		char[] buf = str.toCharArray();

		try {
			writer.write(buf);
		} finally {
			writer.close();
		}
	}

	/**
	 * 文字列からファイルを生成します。
	 * 設定されたＳＱＬファイル用の文字セットで出力します。<br>
	 *
	 * @param str 文字列を格納した変数
	 * @param path できあがったファイルのパス
	 * @exception Exception 入出力に例外が発生した場合
	 */
	static void toFile(String str, String path)
		throws Exception {

		// The charset comes from the Messages key SQLFile.Charset, so every generated script uses
		// the same encoding.
		toFile(str, path, Messages.getString("SQLFile.Charset"));
	}

	/**
	 * データ抽出スクリプトを生成します。<br>
	 *
	 * @param job 移行ジョブ情報
	 * @param extract DBBridgeWorkObject情報
	 * @param connect ConnectObject情報
	 * @param outputDir 出力ディレクトリ
	 * @param templates テンプレート情報
	 * @return スクリプトファイルのパス
	 * @exception Exception 不正なＸＭＬ定義情報の場合に発生
	 */
	public String generateSelectScriptFile(
		ETLJob job,
		DBBridgeWorkObject extract,
		ConnectObject connect,
		String outputDir,
		SQLCreatorTemplates templates)
		throws Exception {

		// File name is extract_<jobId>_<workObjectId>.sql; the DBBridgeWorkObject overload of
		// generateSelectSQL is chosen, using the bridge's preceding work objects from the job.
		String path
			= outputDir + "/extract_"
			+ job.getJobId() + "_" + extract.getWorkObjectId()
			+ ".sql";

		toFile(generateSelectSQL(job.getPreviousWorkObjects(extract),
			extract, connect, templates), path);

		return path;
	}

	/**
	 * インポートテーブル新規作成スクリプトを生成します。<br>
	 *
	 * @param jobId 移行ジョブＩＤ
	 * @param exportTableId 抽出ＩＤ
	 * @param dbObject オブジェクト情報
	 * @param outputDir 出力対象ディレクトリ
	 * @param templates テンプレート情報
	 * @return スクリプトファイルのファイルパス
	 * @exception Exception 不正なＸＭＬ定義情報の場合に発生
	 */
	public String generateCreateImportTableScriptFile(
		String jobId, String exportTableId, DBObject dbObject,
		String outputDir, SQLCreatorTemplates templates)
		throws Exception {

		// File name is createImportTable_<jobId>_<exportTableId>.sql; the one-argument
		// generateCreateTableSQL drops the schema from the table name.
		String path
			= outputDir + "/createImportTable_"
			+ jobId + "_" + exportTableId
			+ ".sql";

		toFile(generateCreateTableSQL(dbObject, templates), path);

		return path;
	}

	/**
	 * 索引新規作成スクリプトを生成します。<br>
	 *
	 * @param jobId 移行ジョブＩＤ
	 * @param exportTableId 抽出ＩＤ
	 * @param indexObject オブジェクト情報
	 * @param outputDir 出力対象ディレクトリ
	 * @param templates テンプレート情報
	 * @return スクリプトのファイルパス
	 * @exception Exception 不正なＸＭＬ定義情報の場合に発生
	 */
	public String generateCreateIndexScriptFile(
		String jobId, String exportTableId, DBIndex indexObject,
		String outputDir, SQLCreatorTemplates templates)
		throws Exception {

		// One file per index, named createIndex_<jobId>_<exportTableId>_<dbIndexId>.sql.
		String path = outputDir + "/createIndex_"
			+ jobId + "_" + exportTableId + "_" + indexObject.dbIndexId
			+ ".sql";

		toFile(generateCreateIndexSQL(indexObject, templates), path);

		return path;
	}

	/**
	 * 索引新規作成スクリプトを生成します。<br>
	 *
	 * @param jobId 移行ジョブＩＤ
	 * @param exportTableId 抽出ＩＤ
	 * @param dbObject オブジェクト情報
	 * @param indexIdList インデックスＩＤのリスト
	 * @param outputDir 出力対象ディレクトリ
	 * @param templates テンプレート情報
	 * @return スクリプトのファイルパス
	 * @exception Exception 不正なＸＭＬ定義情報の場合に発生
	 */
	public String generateCreateIndexScriptFile(
		String jobId, String exportTableId, DBObject dbObject,
		List<String> indexIdList, String outputDir, SQLCreatorTemplates templates)
		throws Exception {

		// Every listed index goes into one file, each statement followed by a newline, in list
		// order; the getIndex result is used directly.
		String path = outputDir + "/createAllIndex_"
			+ jobId + "_" + exportTableId + ".sql";

		StringBuilder sb = new StringBuilder();

		for (String indexId : indexIdList) {
			DBIndex indexObject = dbObject.getIndex(indexId);
			sb.append(generateCreateIndexSQL(indexObject, templates)).append("\n");
		}

		toFile(sb.toString(), path);

		return path;
	}

	/**
	 * 一時テーブル新規作成のためのＳＱＬ文を登録した
	 * スクリプトファイルを生成します。<br>
	 *
	 * @param job 移行ジョブオブジェクト
	 * @param tempTable 一時テーブルワークオブジェクト
	 * @param dbObject 一時テーブルデータベースオブジェクト
	 * @param tableName テーブル名
	 * @param outputDir 出力ディレクトリ
	 * @param templates テンプレート
	 * @return スクリプトファイルのパス
	 * @exception Exception 例外
	 */
	public String generateCreateScriptFile(
		ETLJob job,
		TempTableWorkObject tempTable,
		DBObject dbObject,
		String tableName,
		String outputDir,
		SQLCreatorTemplates templates)
		throws Exception {

		// The caller's tableName is used as given, so a temp table can be created under a name
		// other than the DBObject's own.
		String path = outputDir + "/createTempTable_"
			+ job.getJobId() + "_" + tempTable.getWorkObjectId()
			+ ".sql";

		toFile(generateCreateTableSQL(dbObject, tableName, templates), path);

		return path;
	}

	/**
	 * テーブルへの挿入のためのＳＱＬ文を登録したスクリプトファイルを生成します。<br>
	 *
	 * @param job 移行ジョブオブジェクト
	 * @param tempTable テーブル・ビューワークオブジェクト
	 * @param dbObject データベースオブジェクト
	 * @param tableName テーブル名
	 * @param outputDir 出力ディレクトリ
	 * @param templates テンプレート
	 * @return スクリプトファイルのパス
	 * @exception Exception 例外
	 */
	public String generateInsertTableScriptFile(
		ETLJob job,
		TableViewWorkObject tempTable,
		DBObject dbObject,
		String tableName,
		String outputDir,
		SQLCreatorTemplates templates)
		throws Exception {

		// The statement inserts into the explicit tableName with one "?" per column of dbObject.
		String path = outputDir + "/insertTable_"
			+ job.getJobId() + "_" + tempTable.getWorkObjectId()
			+ ".sql";

		toFile(generateInsertTableSQL(dbObject, tableName, templates), path);

		return path;
	}

	/**
	 * テーブルへの挿入のためのＳＱＬ文を登録した
	 * スクリプトファイルを生成します。<br>
	 *
	 * @param jobId 移行ジョブID
	 * @param exportTableId 抽出ＩＤ
	 * @param dbObject オブジェクト情報
	 * @param outputDir 出力対象ディレクトリ
	 * @param templates テンプレート情報
	 * @return スクリプトファイルのファイルパス
	 * @exception Exception テンプレートの取得、ファイル出力に失敗した場合
	 */
	public String generateInsertTableScriptFile(
		String jobId, String exportTableId, DBObject dbObject,
		String outputDir, SQLCreatorTemplates templates)
		throws Exception {

		// The table name is dbObject's name with the schema removed, via
		// generateInsertTableSQL(dbObject, templates).
		String path = outputDir + "/insertTable_"
			+ jobId + "_" + exportTableId
			+ ".sql";

		toFile(generateInsertTableSQL(dbObject, templates), path);

		return path;
	}

	/**
	 * Lookup実行履歴テーブル作成のためのＳＱＬ文を生成します。<br>
	 *
	 * @param tableName テーブル名
	 * @param templates テンプレート情報
	 * @return 作成のためのＳＱＬ文
	 */
	protected String generateCreateLookupTableSQL(
		String tableName,
		SQLCreatorTemplates templates)
		throws Exception {

		// Every %table_name% in the CreateLookupLogTable template is replaced.
		String sql = templates.getValue(
			"Procedure/Statement/CreateLookupLogTable");
		return replaceTemplates(sql, "table_name", tableName);

	}

	/**
	 * Lookup定義の実行履歴テーブルの作成処理ファイルを生成します。<br>
	 *
	 * @param job 移行ジョブ
	 * @param lookup 生成対象となるルックアップワークオブジェクト
	 * @param outputDir 生成対象ディレクトリ
	 * @param templates 設定情報
	 * @return テーブル作成ファイル名
	 * @exception Exception 例外
	 */
	public String generateLookupLogScriptFile(
		ETLJob job,
		LookupWorkObject lookup,
		String outputDir,
		SQLCreatorTemplates templates)
		throws Exception {

		// File and table names share the job and lookup IDs: job J1 and lookup L2 give
		// "lookuplog_J1_L2.sql", which creates table "os_t_lookuplog_J1_L2".
		String fname
			= outputDir + "/lookuplog_"
			+ job.getJobId() + "_" + lookup.getWorkObjectId()
			+ ".sql";

		String tableName
			= "os_t_lookuplog_"
			+ job.getJobId() + "_" + lookup.getWorkObjectId();

		toFile(generateCreateLookupTableSQL(
			tableName, templates), fname);

		return fname;
	}

	/**
	 * Load処理失敗時のエラーログテーブルの作成ＳＱＬを生成します。<br>
	 *
	 * @param dbObject テーブル
	 * @param tableName テーブル名
	 * @param templates テンプレート設定
	 * @return テーブル作成ＳＱＬ
	 */
	protected String generateCreateLoadErrorLogTableSQL(
		DBObject dbObject,
		String tableName,
		SQLCreatorTemplates templates)
		throws Exception {

		// Builds a column list from dbObject into the CreateLoadErrorLogTable template. Every
		// column, the first included, is preceded by the Separator, so %columns% receives text
		// such as ",NAME VARCHAR(20),QTY INT".
		String sql = templates.getValue(
			"Procedure/Statement/CreateLoadErrorLogTable");
		String COMMA = templates.getValue(
			"Syntax/Operator/Separator");
		String LP = templates.getValue(
			"Syntax/Operator/LP");
		String RP = templates.getValue(
			"Syntax/Operator/RP");

		StringBuffer sqlBuffer = new StringBuffer("");

		Iterator<DBColumn> i = dbObject.getColumnList().iterator();

		while (i.hasNext()) {

			DBColumn dbColumn = i.next();

			sqlBuffer.append(COMMA);
			sqlBuffer.append(dbColumn.dbColumnName);
			sqlBuffer.append(" ");
			sqlBuffer.append(dbColumn.dataType);
			// A dataLength of "-1" (compared as text) means the type takes no length, so no
			// parenthesised length is added.
			if (dbColumn.dataLength.compareToIgnoreCase("-1") != 0) {
				sqlBuffer.append(LP);
				sqlBuffer.append(dbColumn.dataLength);
				sqlBuffer.append(RP);
			}
		}

		String[] keys = new String[] {
			"table_name",
			"columns",
		};
		String[] values = new String[] {
			tableName,
			sqlBuffer.toString()
		};

		return replaceTemplates(sql, keys, values);
	}

	/**
	 * Load処理失敗時のエラーログテーブルの作成処理ファイルを生成します。<br>
	 *
	 * @param job 移行ジョブ
	 * @param load 生成対象となるロードワークオブジェクト
	 * @param connect コネクト情報
	 * @param outputDir 生成対象ディレクトリ
	 * @param templates 設定情報
	 * @param typesDef データタイプクラス
	 * @return String[0] 作成テーブル名、String[1] 作成ファイル名
	 * @exception Exception 例外
	 */
	public String[] generateLoadErrorLogScriptFile(
		ETLJob job,
		LoadWorkObject load,
		ConnectObject connect,
		String outputDir,
		SQLCreatorTemplates templates,
		SQLTypesDef typesDef)
		throws Exception {

		// The file is named loaderrorlog_<jobId>_<workObjectId>.sql, and the table
		// os_t_loaderrorlog_<jobId>_<workObjectId>.
		String fname
			= outputDir + "/loaderrorlog_"
			+ job.getJobId() + "_" + load.getWorkObjectId()
			+ ".sql";

		String tableName
			= "os_t_loaderrorlog_"
			+ job.getJobId() + "_" + load.getWorkObjectId();

		// ロード対象行の一つ目をテーブルとして採用
		List pairs = (List)load.repairLoad().values().toArray()[0];
		// The layout comes from the first pair of the first repairLoad group, in HashMap order.
		LoadItemTarget target = (LoadItemTarget)((Object[])pairs.get(0))[1];
		DBObject dbObject = connect.getObject(target.dbObjectId);

		// データベースオブジェクトの変換
		CommandCreatorDAO.convertDBObject(
			dbObject, connect, connect, typesDef);

		// The DDL is generated from dbObject only after the convertDBObject call has run on it.
		toFile(generateCreateLoadErrorLogTableSQL(
			dbObject, tableName, templates), fname);

		// The caller gets both names: index 0 is the table name, index 1 the script path.
		String[] names = new String[2];

		names[0] = tableName;
		names[1] = fname;

		return names;
	}

	/**
	 * エクゼキュートスクリプトを生成します。<br>
	 *
	 * @param job 移行ジョブ情報
	 * @param sources ソーステーブル情報群
	 * @param extract ExtractWorkObject情報
	 * @param transforms TransformWorkObject情報群
	 * @param load LoadWorkObject情報
	 * @param lookups LookupWorkObject情報群
	 * @param connect コネクト情報
	 * @param templates 設定情報
	 * @param outputDir 出力ディレクトリ
	 * @return スクリプトファイルのパス
	 * @exception Exception 例外
	 */
	public String generateExecuteScriptFile(
		ETLJob job,
		TableViewWorkObject[] sources,
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		LookupWorkObject[] lookups,
		ConnectObject connect,
		SQLCreatorTemplates templates,
		String outputDir)
		throws Exception {

		// プロパティの準備
		HashMap<String, String> properties = new HashMap<String, String>();
		// The subclass fills properties with bare keys; each key is replaced as %key% in the whole
		// procedure template templates.all.
		prepareProperties(job, sources, extract, transforms,
			load, lookups, connect, templates, properties);

		String src = templates.all;

		// プロパティでの置き換えを実施
		Set<String> keys = properties.keySet();
		for (String key : keys) {

			// Every value goes through encodeSQL, which returns it unchanged unless a subclass
			// overrides it.
			String value = encodeSQL(properties.get(key));

			// All occurrences of one key are replaced before the next key. Keys come in HashMap
			// order, so a value that contains another %key% is expanded only if that key is
			// visited later.
			for(;;) {
				String dest = replaceTemplate(src, key, value);
				if (dest == src) {
					break;
				}
				src = dest;
			}
		}

		// The procedure script is named etlprc_<jobId>_<loadWorkObjectId>.sql.
		String fname = outputDir + "/etlprc_"
			+ job.getJobId() + "_" + load.getWorkObjectId()
			+ ".sql";

		toFile(src, fname);

		return fname;
	}

	/**
	 * テンプレートエンジンが利用するテンプレートを取得します。<br>
	 *
	 * @param path 絶対パス
	 * @return テンプレートを格納した変数
	 * @exception Exception 入力に例外が発生した場合
	 */
	static String getTemplate(String path)
		throws Exception{

		// The template charset comes from the Messages key TemplateFile.Charset, separate from the
		// output SQL charset.
		return getTemplate(path,
			Messages.getString("TemplateFile.Charset"));
	}

	/**
	 * テンプレートエンジンが利用するテンプレートを取得します。<br>
	 *
	 * @param path 絶対パス
	 * @param charSet 文字セット
	 * @return テンプレートを格納した変数
	 * @exception Exception 入力に例外が発生した場合
	 */
	protected static String getTemplate(String path, String charSet)
		throws Exception{

		InputStreamReader reader = null;
		try {

			// The whole file is read into memory in 1024-character chunks.
			StringBuffer buffer = new StringBuffer();
			char[] buf = new char[1024];

			reader =
				new InputStreamReader(new BufferedInputStream(
				new FileInputStream(path)), charSet);

			int len;
			// Reading continues until the end of the file (a read may return fewer characters
			// than the buffer holds before that).
			do {
				len = reader.read(buf);
				// A read can return fewer characters than the buffer holds; only the characters
				// actually read are appended, and the loop runs until read returns -1 at end of
				// file.
				if (len > 0)
					buffer.append(buf, 0, len);
			} while (len != -1);

			reader.close();

			return buffer.toString();

		} catch (Exception e) {
			// 読み込みに失敗した場合は呼出し元に例外を返す
			throw e;
		} finally {
			// The finally block closes the reader when reading fails part way, so the file handle
			// is released before the exception reaches the caller.
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * 該当テーブル新規作成のためのＳＱＬ文を取得します。
	 * スキーマ名を除いたテーブル名を指定する処理を利用します。<br>
	 *
	 * @param dbObject テーブルレイアウト
	 * @param templates テンプレート情報
	 * @return 該当テーブル新規作成のためのＳＱＬ文
	 * @exception Exception 不正ＸＭＬの場合などに発生
	 */
	public String generateCreateTableSQL(
		DBObject dbObject,
		SQLCreatorTemplates templates)
		throws Exception {

		// Removes the schema and delegates, so "SCH.T" is created as "T".
		String objectName = eliminateSchemaName(dbObject.dbObjectName);

		return generateCreateTableSQL(dbObject, objectName, templates);
	}

	/**
	 * 該当テーブル新規作成のためのＳＱＬ文を取得します。<br>
	 *
	 * @param dbObject テーブルレイアウト
	 * @param tableName テーブル名、スキーマ名なし
	 * @param templates テンプレート情報
	 * @return 該当テーブル新規作成のためのＳＱＬ文
	 * @exception Exception 不正ＸＭＬの場合などに発生
	 */
	public String generateCreateTableSQL(
		DBObject dbObject,
		String tableName,
		SQLCreatorTemplates templates)
		throws Exception {

		// Builds "name type(len)" per column in getColumnList order plus a constraint suffix from
		// the pk columns. Example: ID INT (length -1, pk) and NAME VARCHAR (length 20) give
		// columns "ID INT,NAME VARCHAR(20)" and constraints ", primary key (ID)", with the
		// template Separator and parentheses.
		String sql
			= templates.getValue("Syntax/CreateTable");

		String COMMA
			= templates.getValue("Syntax/Operator/Separator");

		String LP = templates.getValue("Syntax/Operator/LP");
		String RP = templates.getValue("Syntax/Operator/RP");

		StringBuilder columns = new StringBuilder();
		StringBuilder pk = new StringBuilder("");

		boolean first = true;
		boolean pkFirst = true;

		Iterator iterator = dbObject.getColumnList().iterator();

		while (iterator.hasNext()) {

			DBColumn dbColumn = (DBColumn)iterator.next();

			// The separator goes only between columns, not before the first.
			if (!first) {
				columns.append(COMMA);
			} else {
				first = false;
			}
			columns.append(dbColumn.dbColumnName);
			columns.append(" ");
			columns.append(dbColumn.dataType);
			if (dbColumn.dataLength.compareToIgnoreCase("-1") != 0) {
				columns.append(LP);
				columns.append(dbColumn.dataLength);
				columns.append(RP);
			}

			if (dbColumn.pk) {

				if (pkFirst) {
					pkFirst = false;
					// The ", primary key " text is fixed in code rather than taken from the
					// templates; later pk columns are appended with ", ".
					pk.append(", primary key ").append(LP).append(
						dbColumn.dbColumnName);
				} else {
					pk.append(", ").append(dbColumn.dbColumnName);
				}

			}
		}

		// The closing parenthesis is added only when a primary key was started; with no pk
		// columns, %constraints% becomes empty.
		if (!pkFirst) {
			pk.append(RP);
		}

		String[] keys = new String[] {
			"table_name",
			"columns",
			"constraints"
		};
		String[] values = new String[] {
			tableName,
			columns.toString(),
			pk.toString()
		};

		return replaceTemplates(sql, keys, values);
	}

	/**
	 * 該当テーブル削除のためのＳＱＬ文を登録したスクリプトファイルを生成します。<br>
	 *
	 * @param jobId 移行ジョブID
	 * @param exportTableId 抽出ＩＤ
	 * @param dbObject オブジェクト情報
	 * @param outputDir 出力対象ディレクトリ
	 * @param templates テンプレート情報
	 * @return スクリプトファイルのファイルパス
	 * @exception Exception テンプレートの取得、ファイル出力に失敗した場合
	 */
	public String generateDropTableScriptFile(
		String jobId,
		String exportTableId,
		DBObject dbObject,
		String outputDir,
		SQLCreatorTemplates templates)
		throws Exception {

		// Delegates with cascade false, so the plain DropTable template is used.
		return generateDropTableScriptFile(jobId, exportTableId,
			dbObject, false, outputDir, templates);
	}

	/**
	 * 該当テーブル削除のためのＳＱＬ文を登録したスクリプトファイルを生成します。<br>
	 *
	 * @param jobId 移行ジョブID
	 * @param exportTableId 抽出ＩＤ
	 * @param dbObject オブジェクト情報
	 * @param cascade 制約も同時に削除する場合はtrue
	 * @param outputDir 出力対象ディレクトリ
	 * @param templates テンプレート情報
	 * @return スクリプトファイルのファイルパス
	 * @exception Exception テンプレートの取得、ファイル出力に失敗した場合
	 */
	public String generateDropTableScriptFile(
		String jobId,
		String exportTableId,
		DBObject dbObject,
		boolean cascade,
		String outputDir,
		SQLCreatorTemplates templates)
		throws Exception {

		// File name is dropTable_<jobId>_<exportTableId>.sql under outputDir.
		String path = outputDir + "/dropTable_"
			+ jobId + "_" + exportTableId
			+ ".sql";

		toFile(generateDropTableSQL(dbObject, cascade, templates), path);

		return path;
	}

	/**
	 * 該当テーブル削除のためのＳＱＬ文を取得します。<br>
	 *
	 * @param dbObject オブジェクト情報
	 * @param templates テンプレート情報
	 * @return 該当テーブル削除のためのＳＱＬ文
	 * @exception Exception テンプレートの取得に失敗した場合
	 */
	public String generateDropTableSQL(
		DBObject dbObject,
		SQLCreatorTemplates templates)
		throws Exception {

		return generateDropTableSQL(dbObject, false, templates);
	}

	/**
	 * 該当テーブル削除のためのＳＱＬ文を取得します。<br>
	 *
	 * @param dbObject オブジェクト情報
	 * @param cascade 制約も同時に削除する場合はtrue
	 * @param templates テンプレート情報
	 * @return 該当テーブル削除のためのＳＱＬ文
	 * @exception Exception テンプレートの取得に失敗した場合
	 */
	public String generateDropTableSQL(
		DBObject dbObject,
		boolean cascade,
		SQLCreatorTemplates templates)
		throws Exception {

		// Passes the full name; the String overload removes the schema.
		return generateDropTableSQL(dbObject.dbObjectName,
			cascade, templates);
	}

	/**
	 * 該当テーブル削除のためのＳＱＬ文を取得します。<br>
	 *
	 * @param dbObjectName オブジェクト名
	 * @param cascade 制約も同時に削除する場合はtrue
	 * @param templates テンプレート情報
	 * @return 該当テーブル削除のためのＳＱＬ文
	 * @exception Exception テンプレートの取得に失敗した場合
	 */
	public String generateDropTableSQL(
		String dbObjectName,
		boolean cascade,
		SQLCreatorTemplates templates)
		throws Exception {

		String sql = null;

		// cascade picks the DropTableCascade template over DropTable.
		if (cascade) {
			sql = templates.getValue("Syntax/DropTableCascade");
		} else {
			sql = templates.getValue("Syntax/DropTable");
		}

		// The schema is removed before filling, so "SCH.T" becomes "T" at every %table_name%.
		String objectName = eliminateSchemaName(dbObjectName);

		return replaceTemplates(sql, "table_name", objectName);
	}

	/**
	 * 索引削除のためのＳＱＬ文を登録したスクリプトファイルを生成します。<br>
	 *
	 * @param jobId 移行ジョブID
	 * @param exportTableId 抽出ＩＤ
	 * @param indexObject オブジェクト情報
	 * @param outputDir 出力対象ディレクトリ
	 * @param templates テンプレート情報
	 * @return スクリプトファイルのファイルパス
	 * @exception Exception テンプレートの取得、ファイル出力に失敗した場合
	 */
	public String generateDropIndexScriptFile(
		String jobId,
		String exportTableId,
		DBIndex indexObject,
		String outputDir,
		SQLCreatorTemplates templates)
		throws Exception {

		String path
			= outputDir + "/dropIndex_"
			+ jobId + "_" + exportTableId + "_" + indexObject.dbIndexId
			+ ".xml";

		toFile(generateDropIndexSQL(indexObject, templates), path);

		return path;
	}

	/**
	 * 索引削除のためのＳＱＬ文を登録したスクリプトファイルを生成します。<br>
	 *
	 * @param jobId 移行ジョブID
	 * @param exportTableId 抽出ＩＤ
	 * @param dbObject オブジェクト情報
	 * @param indexIdList インデックスＩＤのリスト
	 * @param outputDir 出力対象ディレクトリ
	 * @param templates テンプレート情報
	 * @return スクリプトファイルのファイルパス
	 * @exception Exception テンプレートの取得、ファイル出力に失敗した場合
	 */
	public String generateDropIndexScriptFile(
		String jobId,
		String exportTableId,
		DBObject dbObject,
		List<String> indexIdList,
		String outputDir,
		SQLCreatorTemplates templates)
		throws Exception {

		// Every listed index's drop statement goes into one
		// dropAllIndex_<jobId>_<exportTableId>.sql file, each followed by a newline.
		String path
			= outputDir + "/dropAllIndex_"
			+ jobId + "_" + exportTableId + ".sql";

		StringBuilder sb = new StringBuilder();

		for (String indexId : indexIdList) {
			DBIndex indexObject = dbObject.getIndex(indexId);
			sb.append(generateDropIndexSQL(indexObject, templates)).append("\n");
		}

		toFile(sb.toString(), path);

		return path;
	}

	/**
	 * 索引削除のためのＳＱＬ文を取得します。<br>
	 *
	 * @param indexObject オブジェクト情報
	 * @param templates テンプレート情報
	 * @return 索引削除のためのＳＱＬ文
	 * @exception Exception テンプレートの取得に失敗した場合
	 */
	public String generateDropIndexSQL(
		DBIndex indexObject,
		SQLCreatorTemplates templates)
		throws Exception {

		// Both %table_name% (the owning table, schema removed) and %index_name% are filled; a
		// template without %table_name% is left as it is by that step.
		String sql = templates.getValue("Syntax/DropIndex");

		// MySQLの索引削除には表名が要る
		sql = replaceTemplates(sql, "table_name",
			eliminateSchemaName(indexObject.getDBObject().dbObjectName));
		return replaceTemplates(sql, "index_name",
			indexObject.dbIndexName);
	}

	/**
	 * 該当テーブルの索引作成のためのＳＱＬ文を取得します。<br>
	 *
	 * @param indexObject オブジェクト情報
	 * @param templates テンプレート情報
	 * @return 索引作成のためのＳＱＬ文
	 * @exception Exception テンプレートの取得に失敗した場合
	 */
	public String generateCreateIndexSQL(
		DBIndex indexObject,
		SQLCreatorTemplates templates)
		throws Exception {

		// %index_type% is "unique" when dbIndexType equals "unique" ignoring case, else empty.
		// Columns follow getColumnList order; a unique index IX on (A, B) of "SCH.T" fills
		// "unique", "IX", "T" and "A,B" with the template Separator.
		String sql = templates.getValue("Syntax/CreateIndex");

		String COMMA
			= templates.getValue("Syntax/Operator/Separator");

		String indexType = null;

		if ("unique".equalsIgnoreCase(indexObject.dbIndexType)) {
			indexType = "unique";
		} else {
			indexType = "";
		}

		StringBuilder sb = new StringBuilder();

		boolean first = true;

		List<DBColumn> columnList = indexObject.getColumnList();

		for (DBColumn column : columnList) {
			if (first) {
				first = false;
			} else {
				sb.append(COMMA);
			}
			sb.append(column.dbColumnName);
		}

		String[] keys = new String[] {
			"index_type",
			"index_name",
			"table_name",
			"columns",
		};
		String[] values = new String[] {
			indexType,
			indexObject.dbIndexName,
			eliminateSchemaName(indexObject.getDBObject().dbObjectName),
			sb.toString()
		};

		return replaceTemplates(sql, keys, values);
	}

	/**
	 * 該当テーブルへの挿入のためのＳＱＬ文を取得します。<br>
	 *
	 * @param dbObject テーブルレイアウト
	 * @param templates テンプレート情報
	 * @return 該当テーブルへの挿入のためのＳＱＬ文
	 * @exception Exception 不正ＸＭＬの場合などに発生
	 */
	protected String generateInsertTableSQL(
		DBObject dbObject,
		SQLCreatorTemplates templates)
		throws Exception {

		// Removes the schema from the table name and delegates.
		String objectName = eliminateSchemaName(dbObject.dbObjectName);

		return generateInsertTableSQL(dbObject, objectName, templates);
	}

	/**
	 * 該当テーブルへの挿入のためのＳＱＬ文を取得します。<br>
	 *
	 * @param dbObject テーブルレイアウト
	 * @param tableName テーブル名、スキーマ名なし
	 * @param templates テンプレート情報
	 * @return 該当テーブルへの挿入のためのＳＱＬ文
	 * @exception Exception 不正ＸＭＬの場合などに発生
	 */
	protected String generateInsertTableSQL(
		DBObject dbObject,
		String tableName,
		SQLCreatorTemplates templates)
		throws Exception {

		// Emits one JDBC parameter marker per column of dbObject, so three columns give "?,?,?"
		// with the template Separator; the caller binds values in column-list order.
		String sql
			= templates.getValue("Syntax/Insert/All");

		String COMMA
			= templates.getValue("Syntax/Operator/Separator");

		int columns = dbObject.getColumnList().size();

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < columns; i++) {
			if (i != 0) {
				buffer.append(COMMA);
			}
			buffer.append("?");
		}

		String[] keys = new String[] {
			"table_name",
			"values"
		};
		String[] values = new String[] {
			tableName,
			buffer.toString()
		};

		return replaceTemplates(sql, keys, values);

	}

	/**
	 * 式中の[%index%]表記をTransform処理途中の変数名に置き換えて出力します。<br>
	 *
	 * @param transforms トランスフォームワークオブジェクト群
	 * @param pos transforms配列上での位置
	 * @param extract ExtractWorkObject定義情報
	 * @param srcExpression 置き換える文法情報
	 * @param connectObject コネクト情報
	 * @param templates 設定情報
	 * @return srcExpressionの置き換え後の文字列
	 * @exception Exception XMLの解析に失敗した場合
	 */
	protected String parseExpressionOfTransformItem(
		TransformWorkObject[] transforms,
		int pos,
		ExtractWorkObject extract,
		String srcExpression,
		ConnectObject connectObject,
		SQLCreatorTemplates templates)
		throws Exception {

		// For every extract item, replaces all "[%index%]" markers in the expression with that
		// item's variable name as it stands at position pos in transforms. For example "[%4%]*2"
		// becomes "<var of item 4 at pos>*2".
		List<SelectItem> selectItems = extract.getItemList();

		Iterator<SelectItem> itrSelectItems = selectItems.iterator();

		while (itrSelectItems.hasNext()) {

			SelectItem selectItem = itrSelectItems.next();

			// The marker is built from the numeric item index, so "[%4%]" and "[%40%]" are
			// different literal strings.
			String var = "[%" + selectItem.index + "%]";

			String dest = getProcVarName(extract, transforms, pos,
				selectItem.index, connectObject, templates);

			// Replaces every occurrence of this marker, using the reference check on
			// replaceString's result to detect when none are left.
			for (;;) {
				String destExpression = replaceString(srcExpression, var, dest);
				if (destExpression == srcExpression) {
					break;
				}
				srcExpression = destExpression;
			}

		}

		return srcExpression;
	}

	/** 結合対象データが存在しない場合のログファイル書き出し処理 */
	protected String generateLookupNoExistStatementFile(
		ETLJob job,
		LookupWorkObject lookup,
		SQLCreatorTemplates templates)
		throws Exception {

		// Fills %JobId% and %workObjectId% of the LookupNoExistFile template with the job ID and
		// the lookup's work object ID.
		String sql = templates.getValue(
			"Procedure/Statement/LookupNoExistFile");

		String[] keys = new String[] {
			"JobId",
			"workObjectId"
		};
		String[] values = new String[] {
			job.getJobId(),
			lookup.getWorkObjectId()
		};

		return replaceTemplates(sql, keys, values);
	}

	/** 結合対象データが存在しない場合の履歴追加処理 */
	protected String generateLookupNoExistStatement(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LookupWorkObject lookup,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Inserts the final variables of every extract item, in getItemList order, into the table
		// named by the lookup's to-table action; no column list is built, so the values follow
		// item order.
		String sql = templates.getValue(
			"Procedure/Statement/LookupNoExist");

		String COMMA
			= templates.getValue("Syntax/Operator/Separator");

		DBObject target
			= connect.getObject(lookup.getToTableAction().dbObjectId);

		StringBuffer buffer = new StringBuffer();

		Object[] items = extract.getItemList().toArray();

		// Separator between values only; with no items, %values% becomes empty.
		for (int i = 0; i < items.length; i++) {
			if (i != 0) {
				buffer.append(COMMA);
			}
			buffer.append(getProcVarName(
				extract, transforms, ((SelectItem)items[i]).index,
				connect, templates));
		}

		String[] keys = new String[] {
			"table_name",
			"values"
		};
		String[] values = new String[] {
			target.dbObjectName,
			buffer.toString()
		};

		return replaceTemplates(sql, keys, values);
	}

	/**
	 * 確認テーブル用のデータタイプを取得します。<br>
	 *
	 * @param templates テンプレート情報
	 * @return データタイプ
	 * @exception Exception テンプレートの取得に失敗した場合
	 */
	public String getDataTypeForConfirmTable(
		SQLCreatorTemplates templates)
		throws Exception {

		// Confirm-table columns use the same generic type as CSV columns.
		return getDataTypeForCsv(templates);
	}

	public String getDataTypeForCsv(SQLCreatorTemplates templates)
		throws Exception {

		// The type comes from the Syntax/GenericCsvType template key.
		return templates.getValue("Syntax/GenericCsvType");
	}

	/**
	 * ＳＥＱＵＥＮＣＥの名前を作成します。<br>
	 *
	 * @param job ジョブ定義
	 * @param load ロードワークオブジェクト
	 * @param connect コネクトオブジェクト
	 * @return 作成するＳＥＱＵＥＮＣＥの名前
	 */
	public String createSequenceName(
		ETLJob job, LoadWorkObject load, ConnectObject connect) {

		// Takes the first target of the first load item that has any targets.
		LoadItemTarget target = null;

		Iterator<LoadItem> loadItems = load.getItems().iterator();

		while (loadItems.hasNext()) {

			LoadItem loadItem = loadItems.next();

			if (loadItem.getTargets().size() == 0) {
				continue;
			}

			target = loadItem.getTargets().get(0);

			if (target != null) {
				break;
			}
		}

		DBObject dbObject = connect.getObject(target.dbObjectId);

		// Dots in the object name become underscores, so job J1 and table "SCH.T" give
		// "os_s_J1_SCH_T".
		return "os_s_"
			+ job.getJobId() + "_"
			+ dbObject.dbObjectName.replace('.', '_');
	}

	/**
	 * ＳＥＱＵＥＮＣＥ作成スクリプトファイルを生成します。<br>
	 *
	 * @param job ジョブ定義
	 * @param load ロードワークオブジェクト
	 * @param connect コネクトオブジェクト
	 * @param scriptDir スクリプトファイルのベースとなるディレクトリ
	 * @param templates テンプレート情報
	 * @return シーケンス生成スクリプトファイルのパス
	 * @exception Exception 例外が発生した場合に伝播します
	 */
	public String generateCreateSequenceScriptFile(
		ETLJob job,
		LoadWorkObject load,
		ConnectObject connect,
		String scriptDir,
		SQLCreatorTemplates templates)
		throws Exception {

		// The CreateSequence template gets its name from createSequenceName and is written to
		// createSequence_<jobId>_<loadWorkObjectId>.sql.
		String sql
			= templates.getValue("Syntax/CreateSequence");

		String fname
			= scriptDir + "/createSequence_"
			+ job.getJobId() + "_" + load.workObjectId
			+ ".sql";

		sql = replaceTemplates(
			sql,
			"sequence_name",
			createSequenceName(job, load, connect));

		toFile(sql, fname);

		return fname;
	}

	/**
	 * ジョブ定義内に定義したチェックレコードがあるか否かを判断します。<br>
	 *
	 * @param job 移行ETLJobオブジェクト
	 * @return ある場合はtrue、ない場合はfalse
	 */
	public boolean hasCheckRecordSequence(ETLJob job) {

		// Any positive check-record count counts as having check records.
		if (job.getCheckRecordCount() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * プロシージャを登録します。<br>
	 *
	 * @param connect 接続情報
	 * @param procedureName プロシージャ名
	 * @param procPath 文字列パラメータ
	 * @param templates テンプレート設定情報
	 * @exception Exception ＳＱＬ発行に失敗した場合など
	 */
	protected abstract void registProcedure(
		ConnectObject connect,
		String procedureName,
		String procPath,
		SQLCreatorTemplates templates)
		throws Exception;

	/**
	 * 一時テーブルの作成ＤＤＬ処理を実行します。<br>
	 *
	 * @param connect データベース接続先の情報
	 * @param tempTableName 作成する一時テーブル名
	 * @param scriptPath 実行されるＤＤＬが
	 *                   記載されたスクリプトの絶対ファイルパス
	 * @param templates 設定情報
	 * @exception Exception 例外
	 */
	public void createTempTable(
		ConnectObject connect,
		String tempTableName,
		String scriptPath,
		SQLCreatorTemplates templates)
		throws Exception {

		// Runs in order: open a connection, run the connect object's init script if one is set,
		// drop the temp table while ignoring errors, then execute the DDL read from scriptPath.
		// Statement and connection are closed in finally.
		Connection conn = null;
		Statement stmt = null;

		try {

			conn = DBUtilManager.getConnection(connect);
			stmt = conn.createStatement();

			// initScriptがあれば実行。
			String initScript = connect.getInitScript();
			if (initScript != null && initScript.length() > 0) {
				// The whole init script is executed as one statement through executeUpdate.
				stmt.executeUpdate(initScript);
			}

			String sql = replaceTemplates(
				templates.getValue(
				"Syntax/DropTable"),
				"table_name", tempTableName);

			// A failed drop, for example when the table does not exist yet, is ignored so that
			// creation still runs.
			try {
				stmt.executeUpdate(sql);
			} catch (Exception e) {
			}

			// getTemplate throws when the file cannot be read, so the create is not skipped
			// silently.
			sql = getTemplate(scriptPath);

			// The whole script file is executed as one statement.
			stmt.executeUpdate(sql);

		} catch (Exception e) {
			throw e;
		} finally {

			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * ＳＱＬ内でのLookup失敗件数保持処理のＤＥＣＬＡＲＥ文を生成します。<br>
	 * 11以上のLookup定義については失敗件数の変数を生成しません。<br>
	 *
	 * @param lookups ルックアップワークオブジェクト群
	 * @param templates 設定情報
	 * @return ＳＱＬ内での設定文字列
	 * @exception Exception XMLの解析に失敗した場合
	 */
	protected String generateLookupFailCountDeclares(
		LookupWorkObject[] lookups,
		SQLCreatorTemplates templates)
		throws Exception {

		// Declares ten counters, prefix0 to prefix9 (MAX_LOOKUP_FAIL_COUNT), whatever the length
		// of lookups, plus a total counter named by the bare prefix. Example: two lookups with
		// only the first executing give prefix0=0, prefix1 to prefix9=-1 and prefix=0.
		String[] keys = new String[] {
			"variable",
			"value"
		};

		String[] values;

		String sql = templates.getValue(
			"Procedure/Statement/LookupDeclare");

		String EOS
			= templates.getValue("Syntax/Operator/EOS");

		String LOOKUP_FAIL_COUNT_PREFIX = templates.getValue(
			"Procedure/Variable/LOOKUP_FAIL_COUNT");

		boolean lookups_all = false;

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < MAX_LOOKUP_FAIL_COUNT; i++) {

			String s = new String(sql);

			String var = LOOKUP_FAIL_COUNT_PREFIX + i;
			// "0" starts counting for an executing lookup; "-1" marks a disabled lookup or a
			// position past the end of the array.
			String val = (i < lookups.length)
				? ((lookups[i].execute) ? "0" : "-1") : "-1";
			values = new String[] {
				var,
				val
			};

			s = replaceTemplates(s, keys, values);
			s = "\t" + s + EOS + "\n";

			buffer.append(s);

			// The total is enabled when any of the first ten lookups executes; lookups past the
			// tenth are not consulted.
			if (i < lookups.length) {
				if (lookups[i].execute) {
					lookups_all = true;
				}
			}

		}

		// 全体の失敗件数
		String s = new String(sql);
		// The total counter uses the bare prefix with no number, so it cannot clash with prefix0
		// to prefix9.
		values = new String[] {
			LOOKUP_FAIL_COUNT_PREFIX,
			(lookups_all) ? "0" : "-1"
		};

		s = replaceTemplates(s, keys, values);
		s = "\t" + s + EOS + "\n";

		buffer.append(s);

		return buffer.toString();
	}

	/**
	 * ＳＱＬ内でのLookup失敗行のテーブルへの移動フラグのＤＥＣＬＡＲＥ文を生成します。<br>
	 *
	 * @param lookups ルックアップワークオブジェクト群
	 * @param templates 設定情報
	 * @return ＳＱＬ内での設定文字列
	 * @exception Exception XMLの解析に失敗した場合
	 */
	protected String generateLookupRemoveToTableDeclares(
		LookupWorkObject[] lookups,
		SQLCreatorTemplates templates)
		throws Exception {

		// One flag per lookup, numbered from 1 and including disabled lookups: 1 when a to-table
		// action exists and executes, otherwise 0.
		String sql = templates.getValue(
			"Procedure/Statement/LookupDeclare");

		String var_prefix = templates.getValue(
			"Procedure/Variable/LOOKUP_REMOVE_TO_TABLE");

		String EOS
			= templates.getValue("Syntax/Operator/EOS");

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < lookups.length; i++) {

			String s = new String(sql);

			// The 1-based suffix matches the cursor and record names used in
			// generateLookupStatements.
			String var = var_prefix + (i + 1);
			String val = Integer.toString(
				(lookups[i].getToTableAction() != null
					&& lookups[i].getToTableAction().execute) ? 1 : 0);

			String[] keys = new String[] {
				"variable",
				"value"
			};

			String[] values = new String[] {
				var,
				val
			};

			s = replaceTemplates(s, keys, values);
			buffer.append("\t" + s + EOS + "\n");
		}

		return buffer.toString();
	}

	/**
	 * ＳＱＬ内でのLookup失敗行のファイルへの移動フラグのＤＥＣＬＡＲＥ文を生成します。<br>
	 *
	 * @param lookups ルックアップワークオブジェクト群
	 * @param templates 設定情報
	 * @return ＳＱＬ内での設定文字列
	 * @exception Exception XMLの解析に失敗した場合
	 */
	protected String generateLookupRemoveToFileDeclares(
		LookupWorkObject[] lookups,
		SQLCreatorTemplates templates)
		throws Exception {

		// Same shape as the to-table flags, but based on the to-file action: 1 when present and
		// executing, else 0.
		String sql = templates.getValue(
			"Procedure/Statement/LookupDeclare");

		String var_prefix = templates.getValue(
			"Procedure/Variable/LOOKUP_REMOVE_TO_FILE");

		String EOS
			= templates.getValue("Syntax/Operator/EOS");

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < lookups.length; i++) {

			String s = new String(sql);

			String var = var_prefix + (i + 1);
			String val = Integer.toString(
				(lookups[i].getToFileAction() != null
					&& lookups[i].getToFileAction().execute) ? 1 : 0);

			String[] keys = new String[] {
				"variable",
				"value"
			};

			String[] values = new String[] {
				var,
				val
			};

			s = replaceTemplates(s, keys, values);
			buffer.append("\t" + s + EOS + "\n");
		}

		return buffer.toString();
	}

	/**
	 * Lookup処理による結合対象が存在しない場合の除外フラグ変数の
	 * ＤＥＣＬＡＲＥ文を生成します。<br>
	 *
	 * @param lookups ルックアップワークオブジェクト群
	 * @param templates 設定情報
	 * @return ＳＱＬ内での設定文字列
	 * @exception Exception XMLの解析に失敗した場合
	 */
	protected String generateLookupNoExistDeclares(
		LookupWorkObject[] lookups,
		SQLCreatorTemplates templates)
		throws Exception {

		// One flag per lookup, numbered from 1: 1 when removeExecute is set, else 0.
		String sql = templates.getValue(
			"Procedure/Statement/LookupDeclare");

		String var_prefix = templates.getValue(
			"Procedure/Variable/LOOKUP_NO_EXIST");

		String EOS
			= templates.getValue("Syntax/Operator/EOS");

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < lookups.length; i++) {

			String s = new String(sql);

			String var = var_prefix + (i + 1);
			String val = Integer.toString(
				(lookups[i].removeExecute) ? 1 : 0);

			String[] keys = new String[] {
				"variable",
				"value"
			};

			String[] values = new String[] {
				var,
				val
			};

			s = replaceTemplates(s, keys, values);
			buffer.append("\t" + s + EOS + "\n");
		}

		return buffer.toString();
	}

	/**
	 * Lookupに関するカーソルと変数のＤＥＣＬＡＲＥ文を生成します。<br>
	 *
	 * @param extract 抽出処理定義のオブジェクト
	 * @param transforms 変換処理定義オブジェクトの配列
	 * @param lookups ルックアップワークオブジェクト群
	 * @param co ConnectObject接続先情報
	 * @param templates 設定情報
	 * @return ＳＱＬ内での設定文字列
	 * @exception Exception XMLの解析に失敗した場合
	 */
	protected String generateLookupCursorDeclares(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LookupWorkObject[] lookups,
		ConnectObject co,
		SQLCreatorTemplates templates)
		throws Exception {

		// For each executing lookup with items this emits three declarations: a cursor over the
		// lookup table filtered by item variables, a record variable shaped like that table, and a
		// key-convert flag (0 for check lookups, 1 otherwise).
		String cursor_sql = templates.getValue(
			"Procedure/Statement/LookupCursorDeclare");

		String record_sql = templates.getValue(
			"Procedure/Statement/LookupRecordDeclare");

		String cursor_prefix = templates.getValue(
			"Procedure/Variable/LOOKUP_CURSOR");

		String record_prefix = templates.getValue(
			"Procedure/Variable/LOOKUP_RECORD");

		String key_convert_prefix = templates.getValue(
			"Procedure/Variable/LOOKUP_KEY_CONVERT");

		String lookupDeclare = templates.getValue(
			"Procedure/Statement/LookupDeclare");

		String EOS
			= templates.getValue("Syntax/Operator/EOS");

		String EQ
			= templates.getValue("Syntax/Operator/Equal");

		String LT
			= templates.getValue("Syntax/Operator/LT");

		String GT
			= templates.getValue("Syntax/Operator/GT");

		String LTEqual
			= templates.getValue("Syntax/Operator/LTEqual");

		String GTEqual
			= templates.getValue("Syntax/Operator/GTEqual");

		String AND
			= templates.getValue("Syntax/Operator/AND");

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < lookups.length; i++) {

			LookupWorkObject lookup = lookups[i];

			// Disabled lookups and lookups without items emit nothing but keep their 1-based
			// position in the names.
			if (!lookup.execute) {
				continue;
			}

			boolean containsMin = lookup.containsMin;
			boolean containsMax = lookup.containsMax;

			String cursor = cursor_prefix + (i + 1);

			List<LookupItem> itemList = lookup.getItems();

			if (itemList.isEmpty()) {
				continue;
			}

			// The cursor's table is the object of the first target met; later targets add only
			// their column names, with no table prefix.
			String lookupObjectName = null;
			StringBuilder whereClause = new StringBuilder();

			for (int j = 0; j < itemList.size(); j++) {

				LookupItem item = itemList.get(j);
				List<LookupItemTarget> targetList = item.getTargets();

				// Items without targets add no condition and no AND.
				if (targetList.isEmpty()) {
					continue;
				}

				// AND separates conditions both between items and between the targets of one item.
				if (whereClause.length() > 0) {
					whereClause.append(" ").append(AND).append(" ");
				}

				boolean notFirst = false;

				for (LookupItemTarget target : targetList) {

					DBObject lookupObject
						= co.getObject(target.dbObjectId);

					String objectName = lookupObject.dbObjectName;
					String columnName
						= lookupObject.getColumn(target.dbColumnId).dbColumnName;

					if (lookupObjectName == null) {
						lookupObjectName = objectName;
					}

					if (notFirst) {
						whereClause.append(" ").append(AND).append(" ");
					}

					String varName
						= getProcVarName(extract, transforms, item.index,
						co, templates);

					// LookupTargetType毎に変更
					String operator = null;

					// MIN targets become lower bounds (>= with containsMin, else >), MAX targets
					// upper bounds (<= with containsMax, else <), and others equality. Example:
					// variable v3 with MIN FROM_DT (containsMin true) and MAX TO_DT (containsMax
					// false) gives "v3>=FROM_DT AND v3<TO_DT".
					if (LookupTargetTypeEnum.MIN
							== target.lookupTargetType) {
						operator = (containsMin) ? GTEqual : GT;
					} else if (LookupTargetTypeEnum.MAX
							== target.lookupTargetType) {
						operator = (containsMax) ? LTEqual : LT;
					} else {
						operator = EQ;
					}

					// Every condition starts with a space, so the where clause begins with one.
					whereClause.append(" ").append(
						varName).append(operator).append(columnName);

					notFirst = true;
				}
			}

			String[] keys;
			String[] values;
			String line;

			// カーソル定義
			keys = new String[] {
				"cursor_name",
				"table_name",
				"where_clause"
			};

			values = new String[] {
				cursor,
				lookupObjectName,
				whereClause.toString()
			};

			// The cursor template gets name, table and the combined condition at every placeholder
			// occurrence.
			line = replaceTemplates(cursor_sql, keys, values);
			sb.append("\t").append(line).append(EOS).append("\n");

			// レコード定義
			keys = new String[] {
				"variable",
				"table_name"
			};

			values = new String[] {
				record_prefix + (i + 1),
				lookupObjectName
			};

			line = replaceTemplates(record_sql, keys, values);
			sb.append("\t").append(line).append(EOS).append("\n");

			// LookupTypeがチェックの場合はキー変換を行わない
			String lookupKeyConvert = (LookupTypeEnum.check == lookup.lookupType)
				? "0" : "1";

			// キーコンバート用変数定義
			keys = new String[] {
				"variable",
				"value"
			};

			values = new String[] {
				key_convert_prefix + (i + 1),
				lookupKeyConvert
			};

			// The key-convert flag declaration uses the same 1-based suffix as the cursor and
			// record.
			line = replaceTemplates(lookupDeclare, keys, values);
			sb.append("\t").append(line).append(EOS).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Lookup置換用変数のＤＥＣＬＡＲＥ文を生成します。<br>
	 *
	 * @param lookups ルックアップワークオブジェクト群
	 * @param co ConnectObject接続先情報
	 * @param templates 設定情報
	 * @return ＳＱＬ内での設定文字列
	 * @exception Exception XMLの解析に失敗した場合
	 */
	protected String generateLookupReplaceDeclares(
		LookupWorkObject[] lookups,
		ConnectObject co,
		SQLCreatorTemplates templates)
		throws Exception {

		// Declares one replacement variable per item with targets, typed like the item's first
		// target column, for every lookup that is not a check lookup.
		String sql = templates.getValue(
			"Procedure/Statement/LookupReplaceDeclare");

		String var_prefix = templates.getValue(
			"Procedure/Variable/LOOKUP_REPLACE");

		String EOS
			= templates.getValue("Syntax/Operator/EOS");

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < lookups.length; i++) {

			LookupWorkObject lookup = lookups[i];

			if (LookupTypeEnum.check == lookup.lookupType) {
				continue;
			}

			String var = null;

			List<LookupItem> itemList = lookup.getItems();

			for (LookupItem item : itemList) {
				List<LookupItemTarget> targetList = item.getTargets();

				if (targetList.isEmpty()) {
					continue;
				}

				// 先頭のターゲットの型で変数を定義する
				LookupItemTarget target = targetList.get(0);

				DBObject targetObject
					= co.getObject(target.dbObjectId);
				DBColumn targetColumn
					= targetObject.getColumn(target.dbColumnId);

				// The name combines the 1-based lookup position and the item index: lookup 2, item
				// index 5 gives "<prefix>2_5".
				var = var_prefix + (i + 1) + "_" + item.index;

				String[] keys = new String[] {
					"variable",
					"table_name",
					"column_name"
				};

				String[] values = new String[] {
					var,
					targetObject.dbObjectName,
					targetColumn.dbColumnName
				};

				sb.append("\t").append(replaceTemplates(sql, keys, values))
					.append(EOS).append("\n");
			}
		}

		return sb.toString();
	}

	protected String generateLookupResultDeclares(
		LookupWorkObject[] lookups,
		SQLCreatorTemplates templates)
		throws Exception {

		// One result variable per lookup, disabled ones included, numbered from 1; the template
		// receives only %variable%.
		String sql = templates.getValue(
			"Procedure/Statement/LookupDeclare2");

		String var_prefix = templates.getValue(
			"Procedure/Variable/LOOKUP_RESULT");

		String EOS
			= templates.getValue("Syntax/Operator/EOS");

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < lookups.length; i++) {

			String s = new String(sql);

			String var = var_prefix + (i + 1);

			String[] keys = new String[] {
				"variable"
			};

			String[] values = new String[] {
				var
			};

			s = replaceTemplates(s, keys, values);
			buffer.append("\t" + s + EOS + "\n");
		}

		return buffer.toString();
	}

	/** Lookup結果を初期化します。 */
	protected String generateLookupResultInitStatements(
		LookupWorkObject[] lookups,
		SQLCreatorTemplates templates)
		throws Exception {

		// Sets every lookup result variable to 1, numbered from 1 like the declarations in
		// generateLookupResultDeclares.
		String sql = templates.getValue(
			"Procedure/Statement/AssignMent");

		String var_prefix = templates.getValue(
			"Procedure/Variable/LOOKUP_RESULT");

		String EOS
			= templates.getValue("Syntax/Operator/EOS");

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < lookups.length; i++) {

			String s = new String(sql);

			String var = var_prefix + (i + 1);
			String val = Integer.toString(
				(1));

			String[] keys = new String[] {
				"variable",
				"value"
			};

			String[] values = new String[] {
				var,
				val
			};

			s = replaceTemplates(s, keys, values);
			buffer.append("\t" + s + EOS + "\n");
		}

		return buffer.toString();
	}

	/**
	 * プロシージャ文のＳＱＬをエンコードします。<br>
	 * 既定ではそのまま返します。必要に応じてオーバーライドしてください。<br>
	 *
	 * @param sql ＳＱＬ
	 * @return ＳＱＬをエンコードしたもの
	 */
	protected String encodeSQL(String sql) {

		// Identity by default; generateExecuteScriptFile passes every property value through this
		// method before substitution.
		return sql;
	}

	/**
	 * ディメンションのサロゲートキーとして設定された情報を
	 * 文字列として取得します。<br>
	 *
	 * @param load ロードワークオブジェクト情報
	 * @param target ロードワークオブジェクト構成要素に対するターゲット情報
	 * @param connect コネクト情報
	 * @return サロゲートキーとして設定された文字列
	 */
	protected String parseDimensionSurrogateKey(
		LoadWorkObject load,
		LoadItemTarget target,
		ConnectObject connect)
		throws Exception {

		// Expects the load's surrogate key in the form "[%objectId.columnId%]" with objectId equal
		// to the target's. Example: "[%D1.SK%]" with target D1 returns the real name of column SK;
		// any other object prefix throws.
		String dimensionSurrogateKey = load.dimensionSurrogateKey;

		String prefix = "[%" + target.dbObjectId + ".";

		if (!dimensionSurrogateKey.startsWith(prefix)) {
			throw new JobXMLParseException("不正なサロゲートキーです");
		}

		// The column ID runs up to the first "%]" after the start of the string.
		int lastIndex = dimensionSurrogateKey.indexOf("%]");

		String dbColumnId
			= dimensionSurrogateKey.substring(prefix.length(), lastIndex);

		return connect.getObject(target.dbObjectId).getColumn(dbColumnId).dbColumnName;
	}

	/**
	 * ディメンションのサロゲートキーを指す変数名を取得します。<br>
	 *
	 * @param load ロードワークオブジェクト情報
	 * @param target ロードワークオブジェクト構成要素に対するターゲット情報
	 * @param connect コネクト情報
	 * @param templates テンプレート
	 * @return サロゲートキーを指す変数名
	 */
	protected String getDimensionSurrogateKeyProcName(
		LoadWorkObject load,
		LoadItemTarget target,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// By default the variable name is just the surrogate key column name; subclasses can map
		// it to a procedure variable instead.
		return parseDimensionSurrogateKey(load, target, connect);
	}

	/**
	 * ディメンションのロードで履歴管理対象項目の値に
	 * 変更があるかを判定する式を文字列として出力します。<br>
	 *
	 * @param extract ExtractWorkObject情報
	 * @param transforms TransformWorkObject情報配列
	 * @param load ロードワークオブジェクト情報
	 * @param connect コネクト情報
	 * @param templates テンプレート
	 * @return 変数を使用したExpression文字列
	 */
	protected String generateDimensionCheckNbtExpr(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Builds an "existing value differs from new value" test for the history-managed targets
		// of the first repairLoad group, joined with OR and using the template NotEqual operator;
		// the result is empty when no target is history-managed.
		String OR = templates.getValue("Syntax/Operator/OR");
		String EQ = templates.getValue("Syntax/Operator/NotEqual");

		String expr = "";

		Object[] pairs = ((List<Object[]>)load.repairLoad().values().toArray()[0]).toArray();

		boolean first = true;

		for (int i = 0; i < pairs.length; i++) {

			LoadItem loadItem = (LoadItem)((Object[])pairs[i])[0];
			LoadItemTarget target = (LoadItemTarget)((Object[])pairs[i])[1];

			// 履歴管理対象項目が対象
			if (target.historyManagementFlg) {
				if (first) {
					first = false;
				} else {
					// A char plus a String concatenates, giving " OR " with the template's OR
					// text.
					expr += ' ' + OR + ' ';
				}

				// Left side is the column of the dimension-check record, right side the item's
				// final variable, e.g. "<res>.NAME<>v2".
				expr += getDimensionProcVarName(target, connect, templates);
				expr += EQ;
				expr += getProcVarName(
					extract,
					transforms,
					loadItem.index,
					connect,
					templates);
			}
		}

		return expr;
	}

	/**
	 * ディメンションのロードで使用する変数名を取得します。<br>
	 *
	 * @param target ロードワークオブジェクトの構成要素に対するターゲット
	 * @param connect コネクト情報
	 * @param templates テンプレート
	 * @return ディメンションのロードで使用する変数名
	 */
	protected String getDimensionProcVarName(
		LoadItemTarget target,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Names a field of the dimension-check record: prefix + Structure operator + real column
		// name, e.g. "<res>.NAME".
		String DIMENSION_CHECK_RESULT
			= templates.getValue(
			"Procedure/Variable/DIMENSION_CHECK_RESULT");
		String DOT
			= templates.getValue("Syntax/Operator/Structure");

		return DIMENSION_CHECK_RESULT + DOT
			+ connect.getObject(target.dbObjectId).getColumn(target.dbColumnId).dbColumnName;
	}

	/**
	 * ディメンションのロードで履歴管理対象外の項目の値に
	 * 変更があるかを判定する式を文字列として出力します。<br>
	 *
	 * @param extract ExtractWorkObject情報
	 * @param transforms TransformWorkObject情報配列
	 * @param load ロードワークオブジェクト情報
	 * @param connect コネクト情報
	 * @param templates テンプレート
	 * @return 変数を使用したExpression文字列
	 */
	protected String generateDimensionCheckOtherExpr(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Same OR-of-NotEqual shape as generateDimensionCheckNbtExpr, but over targets that are
		// neither history-managed nor the dimension code.
		String OR = templates.getValue("Syntax/Operator/OR");
		String EQ = templates.getValue("Syntax/Operator/NotEqual");

		String expr = "";

		Object[] pairs = ((List<Object[]>)load.repairLoad().values().toArray()[0]).toArray();

		boolean first = true;

		for (int i = 0; i < pairs.length; i++) {

			LoadItem loadItem = (LoadItem)((Object[])pairs[i])[0];
			LoadItemTarget target = (LoadItemTarget)((Object[])pairs[i])[1];

			// 履歴管理対象項目、ディメンションコードが対象外
			if (target.historyManagementFlg || target.dimensionCodeFlg) {
				// History-managed and dimension-code columns are left out, so only the remaining
				// attribute columns are compared.
				continue;
			}

			if (first) {
				first = false;
			} else {
				expr += ' ' + OR + ' ';
			}

			expr += getDimensionProcVarName(target, connect, templates);
			expr += EQ;
			expr += getProcVarName(
				extract,
				transforms,
				loadItem.index,
				connect,
				templates);
		}

		return expr;
	}

	/**
	 * ディメンションのロードで既存データを確認する
	 * SQL文を生成します。<br>
	 *
	 * @param job ジョブ定義
	 * @param extract ExtractWorkObject情報
	 * @param transforms TransformWorkObject情報配列
	 * @param load ロードワークオブジェクト情報
	 * @param connect コネクト情報
	 * @param templates テンプレート
	 * @return 変数を使用したSQL文字列
	 */
	protected String generateDimensionCheckSQL(
		ETLJob job,
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Fills the DimensionCheck template with every target column of the first repairLoad
		// group, the table, the job ID, the dimension code column, the variable compared with it,
		// and the surrogate key column.
		StringBuffer selectClause = new StringBuffer();

		String COMMA
			= templates.getValue("Syntax/Operator/Separator");

		String sql
			= templates.getValue("Procedure/Statement/DimensionCheck");

		String dimensionCodeItem = null;
		String variable = null;

		Object[] pairs = ((List<Object[]>)load.repairLoad().values().toArray()[0]).toArray();

		LoadItemTarget target = (LoadItemTarget)((Object[])pairs[0])[1];
		DBObject dbTargetObject = connect.getObject(target.dbObjectId);

		boolean first = true;

		for (int i = 0; i < pairs.length; i++) {

			if (!first) {
				selectClause.append(COMMA);
			} else {
				first = false;
			}

			LoadItemTarget target2 = (LoadItemTarget)((Object[])pairs[i])[1];

			// ディメンションコードと比較
			if (target2.dimensionCodeFlg) {
				// The dimension code column and its variable come from a target with
				// dimensionCodeFlg; when several have it the last one wins, and when none has it
				// both stay null.
				dimensionCodeItem = dbTargetObject.getColumn(target2.dbColumnId).dbColumnName;
				LoadItem loadItem = (LoadItem)((Object[])pairs[i])[0];
				variable = getProcVarName(
					extract,
					transforms,
					loadItem.index,
					connect,
					templates);
			}

			// Every pair adds its column, whatever its flags.
			selectClause.append(dbTargetObject.getColumn(target2.dbColumnId).dbColumnName);
		}

		// The surrogate key is checked against the first pair's target object.
		String sKeyItem = parseDimensionSurrogateKey(load, target, connect);

		String[] keys = new String[] {
			"select_clause",
			"table_name",
			"jobId",
			"dimension_code_item",
			"variable",
			"skey_item"
		};
		String[] values = new String[] {
			selectClause.toString(),
			dbTargetObject.dbObjectName,
			job.getJobId(),
			dimensionCodeItem,
			variable,
			sKeyItem
		};

		return replaceTemplates(sql, keys, values);
	}

	/**
	 * ディメンションのロードで登録処理を実行するＳＱＬを
	 * 文字列として出力します。<br>
	 *
	 * @param extract ExtractWorkObject情報
	 * @param transforms TransformWorkObject情報配列
	 * @param load ロードワークオブジェクト情報
	 * @param connect コネクト情報
	 * @param templates テンプレート
	 * @return 変数を使用したSQL文字列
	 */
	protected String generateDimensionInsertSQL_1(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Columns and values come from two passes with the same selectFlg filter, so the n-th
		// column always pairs with the n-th value.
		String sql = templates.getValue(
			"Procedure/Statement/DimensionInsert_1");

		String COMMA
			= templates.getValue("Syntax/Operator/Separator");

		StringBuffer columns = new StringBuffer();
		StringBuffer values = new StringBuffer();

		Object[] pairs = ((List<Object[]>)load.repairLoad().values().toArray()[0]).toArray();

		LoadItemTarget target = (LoadItemTarget)((Object[])pairs[0])[1];
		DBObject dbTargetObject = connect.getObject(target.dbObjectId);

		boolean first = true;

		for (int i = 0; i < pairs.length; i++) {

			LoadItem item = (LoadItem)((Object[])pairs[i])[0];
			SelectItem selectItem = extract.findItem(item.index);

			if (!selectItem.selectFlg) {
				// フラグがたっていない場合は無視
				continue;
			}
			// カラムの列挙
			if (!first) {
				columns.append(COMMA);
			} else {
				first = false;
			}

			// 所望のカラム
			LoadItemTarget target2 = (LoadItemTarget)((Object[])pairs[i])[1];
			columns.append(dbTargetObject.getColumn(target2.dbColumnId).dbColumnName);
		}

		first = true;

		for (int i = 0; i < pairs.length; i++) {

			LoadItem item = (LoadItem)((Object[])pairs[i])[0];
			SelectItem selectItem = extract.findItem(item.index);

			if (!selectItem.selectFlg) {
				// フラグがたってない場合は無視
				continue;
			}

			if (!first) {
				values.append(COMMA);
			} else {
				first = false;
			}

			LoadItemTarget target2 = (LoadItemTarget)((Object[])pairs[i])[1];
			DBColumn column = dbTargetObject.getColumn(target2.dbColumnId);
			String varname = getProcVarName(
				extract,
				transforms,
				item.index,
				connect,
				templates);

			// With autoCast, the value is wrapped by the type's cast rule from castVariable.
			if (load.autoCast) {
				// 自動Cast変換の実施
				varname = castVariable(varname, column, templates);
			}

			values.append(varname);
		}

		String skeyItem = parseDimensionSurrogateKey(load, target, connect);

		String[] keys = new String[] {
			"table_name",
			"columns",
			"values",
			"skey_item"
		};
		String[] _values = new String[] {
			dbTargetObject.dbObjectName,
			columns.toString(),
			values.toString(),
			skeyItem
		};

		return replaceTemplates(sql, keys, _values);
	}

	/**
	 * ディメンションのロードで更新処理を実行するＳＱＬを
	 * 文字列として出力します。<br>
	 *
	 * @param extract ExtractWorkObject情報
	 * @param transforms TransformWorkObject情報配列
	 * @param load ロードワークオブジェクト情報
	 * @param connect コネクト情報
	 * @param templates テンプレート
	 * @return 変数を使用したSQL文字列
	 */
	protected String generateDimensionUpdateSQL_3(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// SET covers the selected columns that are neither the dimension code nor history-managed;
		// each value is the item's final variable, cast when autoCast is on.
		String sql = templates.getValue(
			"Procedure/Statement/DimensionUpdate_3");

		String COMMA
			= templates.getValue("Syntax/Operator/Separator");
		String EQ
			= templates.getValue("Syntax/Operator/Equal");

		StringBuffer setClause = new StringBuffer();

		Object[] pairs = ((List<Object[]>)load.repairLoad().values().toArray()[0]).toArray();

		LoadItemTarget target = (LoadItemTarget)((Object[])pairs[0])[1];
		DBObject dbTargetObject = connect.getObject(target.dbObjectId);

		boolean first = true;

		for (int i = 0; i < pairs.length; i++) {

			LoadItem item = (LoadItem)((Object[])pairs[i])[0];
			SelectItem selectItem = extract.findItem(item.index);

			if (!selectItem.selectFlg) {
				// フラグがたっていない場合は無視
				continue;
			}

			LoadItemTarget target2 = (LoadItemTarget)((Object[])pairs[i])[1];

			// ディメンションコードと履歴管理対象項目は対象外
			if (target2.dimensionCodeFlg || target2.historyManagementFlg) {
				continue;
			}

			if (!first) {
				setClause.append(COMMA);
			} else {
				first = false;
			}

			DBColumn column = dbTargetObject.getColumn(target2.dbColumnId);
			setClause.append(column.dbColumnName);
			setClause.append(EQ);
			String varname = getProcVarName(extract, transforms,
				item.index, connect,templates);
			if (load.autoCast) {
				varname = castVariable(varname, column, templates);
			}
			setClause.append(varname);
		}

		// skey_item is the surrogate key column name, and skey_var the name given by
		// getDimensionSurrogateKeyProcName, which is the same name unless overridden.
		String skeyItem = parseDimensionSurrogateKey(load, target, connect);
		String skeyVar = getDimensionSurrogateKeyProcName(
			load, target, connect, templates);

		String[] keys = new String[] {
			"table_name",
			"set_clause",
			"skey_item",
			"skey_var"
		};
		String[] _values = new String[] {
			dbTargetObject.dbObjectName,
			setClause.toString(),
			skeyItem,
			skeyVar
		};

		return replaceTemplates(sql, keys, _values);
	}

	/**
	 * ディメンションのロードでNBTテーブルへの登録を行うＳＱＬを取得します。<br>
	 *
	 * @param job ジョブ定義
	 * @param templates テンプレート
	 * @return 作成したＳＱＬ
	 */
	protected String generateDimensionNbtInsertSQL_1(
		ETLJob job,
		SQLCreatorTemplates templates)
		throws Exception {

		// Fills the NBT insert template with the job ID and the current-date and to-date
		// expressions taken from other template keys.
		String sql = templates.getValue(
			"Procedure/Statement/DimensionInsertNbt_1");

		String current_date = templates.getValue(
			"Procedure/Statement/DimensionCurrentDate");

		String to_date = templates.getValue(
			"Procedure/Statement/DimensionToDate");

		String[] keys = new String[] {
			"JobID",
			"current_date",
			"to_date"
		};
		String[] _values = new String[] {
			job.getJobId(),
			current_date,
			to_date
		};

		return replaceTemplates(sql, keys, _values);
	}

	/**
	 * ディメンションのロードでNBTテーブルを更新するＳＱＬを生成します。<br>
	 *
	 * @param job ジョブ定義
	 * @param load ロードワークオブジェクト情報
	 * @param connect コネクト情報
	 * @param templates テンプレート
	 * @return 作成したＳＱＬ
	 */
	protected String generateDimensionNbtUpdateSQL_2_1(
		ETLJob job,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Fills the NBT update template with the job ID, current-date and process-date
		// expressions, and the surrogate key variable of the first pair's target.
		String sql = templates.getValue(
			"Procedure/Statement/DimensionUpdateNbt_2_1");

		String current_date = templates.getValue(
			"Procedure/Statement/DimensionCurrentDate");

		String process_date = templates.getValue(
			"Procedure/Statement/DimensionProcessDate");

		LoadItemTarget target =
			(LoadItemTarget)((Object[])((List<Object[]>)load.repairLoad().values().toArray()[0]).
				toArray()[0])[1];

		String skeyVar = getDimensionSurrogateKeyProcName(
			load, target, connect, templates);

		String[] keys = new String[] {
			"JobID",
			"current_date",
			"skey_var",
			"process_date"
		};

		String[] _values = new String[] {
			job.getJobId(),
			current_date,
			skeyVar,
			process_date
		};

		return replaceTemplates(sql, keys, _values);
	}

	/**
	 * ディメンションのロードでNBTテーブルを更新するＳＱＬを生成します。<br>
	 *
	 * @param job ジョブ定義
	 * @param load ロードワークオブジェクト情報
	 * @param connect コネクト情報
	 * @param templates テンプレート
	 * @return 作成したＳＱＬ
	 */
	protected String generateDimensionNbtUpdateSQL_2_2(
		ETLJob job,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Same as the 2_1 variant but without the process-date expression.
		String sql = templates.getValue(
			"Procedure/Statement/DimensionUpdateNbt_2_2");

		String current_date = templates.getValue(
			"Procedure/Statement/DimensionCurrentDate");

		LoadItemTarget target =
			(LoadItemTarget)((Object[])((List<Object[]>)load.repairLoad().values().toArray()[0]).
				toArray()[0])[1];

		String skeyVar = getDimensionSurrogateKeyProcName(
			load, target, connect, templates);

		String[] keys = new String[] {
			"JobID",
			"current_date",
			"skey_var"
		};

		String[] _values = new String[] {
			job.getJobId(),
			current_date,
			skeyVar
		};

		return replaceTemplates(sql, keys, _values);
	}

	/**
	 * ディメンションのロードでNBTテーブルを更新するＳＱＬを生成します。<br>
	 *
	 * @param job ジョブ定義
	 * @param load ロードワークオブジェクト情報
	 * @param connect コネクト情報
	 * @param templates テンプレート
	 * @return 作成したＳＱＬ
	 */
	protected String generateDimensionNbtUpdateSQL_3(
		ETLJob job,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Same inputs as the 2_2 variant but with the DimensionUpdateNbt_3 template.
		String sql = templates.getValue(
			"Procedure/Statement/DimensionUpdateNbt_3");

		String current_date = templates.getValue(
			"Procedure/Statement/DimensionCurrentDate");

		LoadItemTarget target =
			(LoadItemTarget)((Object[])((List<Object[]>)load.repairLoad().values().toArray()[0]).
				toArray()[0])[1];

		String skeyVar = getDimensionSurrogateKeyProcName(
			load, target, connect, templates);

		String[] keys = new String[] {
			"JobID",
			"current_date",
			"skey_var"
		};

		String[] _values = new String[] {
			job.getJobId(),
			current_date,
			skeyVar
		};

		return replaceTemplates(sql, keys, _values);
	}

	/** ファクトのサロゲートキー取得のためのＤＥＣＬＡＲＥ文群を生成します。 */
	protected String generateFactDeclares(
		LoadWorkObject load,
		SQLCreatorTemplates templates)
		throws Exception {

		// Declares one variable per surrogate-key target across all load items, named prefix +
		// dimensionJobId; these are the variables that getFactSkeyVarName refers to.
		String sql = templates.getValue(
			"Procedure/Statement/FactDeclare");

		String var_prefix = templates.getValue(
			"Procedure/Variable/FACT");

		String EOS
			= templates.getValue("Syntax/Operator/EOS");

		StringBuffer buffer = new StringBuffer();

		Iterator<LoadItem> i = load.getItems().iterator();

		while(i.hasNext()) {

			LoadItem item = i.next();

			Iterator<LoadItemTarget> ii = item.getTargets().iterator();

			while(ii.hasNext()) {

				LoadItemTarget target = ii.next();

				if (target.surrogateKeyFlg) {

					// The dimensionJobId is appended as given, so the variable name depends
					// directly on that ID's text.
					String var = var_prefix + target.dimensionJobId;

					String sqlTo
						= "\t" + replaceTemplates(sql, "variable", var)
						+ EOS + "\n";

					buffer.append(sqlTo);
				}
			}
		}

		return buffer.toString();
	}

	/** ファクト取得に有効とする日付定義を生成します。 */
	protected String generateFactGetDateExpression(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// The last target flagged dateColumnFlg decides the item, since the loop continues after a
		// match.
		LoadItem itemDate = null;

		Iterator<LoadItem> i = load.getItems().iterator();

		while(i.hasNext()) {

			LoadItem item = i.next();

			Iterator<LoadItemTarget> ii = item.getTargets().iterator();

			while(ii.hasNext()) {

				LoadItemTarget target = ii.next();

				if (target.dateColumnFlg) {
					itemDate = item;
				}
			}
		}

		// The date expression is that item's final variable.
		return getProcVarName(extract, transforms, itemDate.index,
			connect, templates);
	}

	/** ファクト取得のＳＱＬを生成します。 */
	protected String generateFactGetSKeyStatements(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		String sql = templates.getValue(
			"Procedure/Statement/FactGetSKey");

		String EOS
			= templates.getValue("Syntax/Operator/EOS");

		// Surrogate-key targets and their owning items are collected into two lists kept in step,
		// so the second loop can walk them together.
		ArrayList<LoadItemTarget> targetsSkey = new ArrayList<LoadItemTarget>();
		ArrayList<LoadItem> itemsSkey = new ArrayList<LoadItem>();

		StringBuffer buffer = new StringBuffer();

		Iterator<LoadItem> i = load.getItems().iterator();

		while(i.hasNext()) {

			LoadItem item = i.next();

			Iterator<LoadItemTarget> ii = item.getTargets().iterator();

			while(ii.hasNext()) {

				LoadItemTarget target = ii.next();

				if (target.surrogateKeyFlg) {
					targetsSkey.add(target);
					itemsSkey.add(item);
				}
			}
		}

		i = itemsSkey.iterator();
		Iterator<LoadItemTarget> ii = targetsSkey.iterator();

		while(i.hasNext()) {

			LoadItem item = i.next();
			LoadItemTarget target = ii.next();

			// The item's final variable goes into %var% and the dimensionJobId into %JobID%.
			String var = getProcVarName(extract, transforms, item.index,
				connect, templates);

			String[] _keys = new String[] {
				"JobID",
				"var"
			};
			String[] _values = new String[] {
				target.dimensionJobId,
				var
			};

			// Each statement gets four leading tabs, EOS and a newline.
			String sqlTo
				= "\t\t\t\t" + replaceTemplates(sql, _keys, _values)
				+ EOS + "\n";

			buffer.append(sqlTo);
		}

		return buffer.toString();
	}

	/** NBTテーブル作成のためのＳＱＬ文を生成します。 */
	public String generateCreateNbtTableSQL(
		String nbtTableName,
		SQLCreatorTemplates templates)
		throws Exception {

		// Fills every %table_name% in the CreateNbtTable template.
		String sql = templates.getValue(
			"Procedure/Statement/CreateNbtTable");

		return replaceTemplates(sql, "table_name", nbtTableName);
	}

	/** NBTビュー作成のためのＳＱＬ文を生成します。 */
	public String generateCreateNbtViewSQL(
		String nbtViewName,
		ETLJob job,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		String sql = templates.getValue(
			"Procedure/Statement/CreateNbtView");

		String DOT
			= templates.getValue("Syntax/Operator/Structure");
		String COMMA
			= templates.getValue("Syntax/Operator/Separator");
		String AS
			= templates.getValue("Syntax/Operator/Alias");

		// Lists every target column of the first repairLoad group, qualified with the first pair's
		// table name, and aliases the dimension code column as os_c_dimension_code. Example: pairs
		// for CODE (dimension code) and NAME on table DIM give "DIM.CODE AS
		// os_c_dimension_code,DIM.NAME".
		String columns = "";
		String tableName = "";

		DBObject dbObject = null;
		LoadItemTarget target = null;

		Object[] pairs =
			((List<Object[]>)load.repairLoad().values().toArray()[0]).toArray();

		for (int i = 0; i < pairs.length; i++) {

			target = (LoadItemTarget)((Object[])pairs[i])[1];

			// The table is resolved once, from the first pair; every column is looked up on that
			// object.
			if (i == 0) {
				dbObject = connect.getObject(target.dbObjectId);
				tableName = dbObject.dbObjectName;
			}

			String columnName
				= dbObject.getColumn(target.dbColumnId).dbColumnName;

			if (i != 0) {
				columns += COMMA;
			}
			columns += tableName + DOT + columnName;

			if (target.dimensionCodeFlg) {
				columns += " " + AS + " " + "os_c_dimension_code";
			}
		}

		// After the loop, target holds the last pair's target, which is the one used to check the
		// surrogate key's object prefix.
		String skeyItem = parseDimensionSurrogateKey(load, target, connect);

		String[] _keys = new String[] {
			"view_name",
			"columns",
			"JobID",
			"table_name",
			"skey_item"
		};
		String[] _values = new String[] {
			nbtViewName,
			columns,
			job.getJobId(),
			tableName,
			skeyItem
		};

		return replaceTemplates(sql, _keys, _values);
	}

	/**
	 * Returns the same name that prepareDimension builds for the view.
	 */
	public String getNbtViewName(ETLJob job) {

		return "os_v_nbt_" + job.getJobId();
	}

	public String generateCreateNbtViewScriptFile(
		ETLJob job, LoadWorkObject load,
		ConnectObject connect,
		String scriptDir,
		SQLCreatorTemplates templates)
		throws Exception {

		// File name is createNbtView_<jobId>.sql under scriptDir.
		String path
			= scriptDir + "/createNbtView_"
			+ job.getJobId() + ".sql";

		String nbtViewName = getNbtViewName(job);

		String createNbtViewSql
			= generateCreateNbtViewSQL(
			nbtViewName, job, load, connect, templates);

		toFile(createNbtViewSql, path);

		return path;
	}

	public String getNbtTableName(ETLJob job) {

		// Returns the same name that prepareDimension builds for the table.
		return "os_t_nbt_" + job.getJobId();
	}

	public String generateCreateNbtTableScriptFile(
		ETLJob job, LoadWorkObject load,
		ConnectObject connect,
		String scriptDir,
		SQLCreatorTemplates templates)
		throws Exception {

		// File name is createNbtTable_<jobId>.sql under scriptDir.
		String path
			= scriptDir + "/createNbtTable_"
			+ job.getJobId() + ".sql";

		String createNbtTableSql = generateCreateNbtTableSQL(
			getNbtTableName(job), templates);

		toFile(createNbtTableSql, path);

		return path;
	}

	public void prepareDimension(
		ETLJob job,
		WorkObjectSet wos,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Creates the NBT table only when it is missing, then recreates the NBT view: it drops the
		// view while ignoring errors and then runs the create statement. Both names follow
		// getNbtTableName and getNbtViewName.
		Connection conn = null;
		Statement stmt = null;

		try {

			conn = DBUtilManager.getConnection(connect);

			String nbtTableName
				= "os_t_nbt_" + job.getJobId();
			String createNbtTableSql
				= generateCreateNbtTableSQL(nbtTableName, templates);

			if (!DBUtilManager.isTableExist(
				nbtTableName, conn, connect)) {

				// The statement used for table creation is closed in its own finally before stmt
				// is reassigned for the view statements.
				try {
					stmt = conn.createStatement();
					stmt.execute(createNbtTableSql);
				} finally {
					if (stmt != null) {
						stmt.close();
					}
				}
			}

			String nbtViewName
				= "os_v_nbt_" + job.getJobId();
			String createNbtViewSql
				= generateCreateNbtViewSQL(
				nbtViewName, job, wos.load, connect, templates);

			stmt = conn.createStatement();

			// A failed view drop, for example when the view does not exist yet, is ignored so that
			// creation still runs.
			try {
				String sql = templates.getValue("Syntax/DropView");
				sql = replaceTemplates(sql, "view_name", nbtViewName);
				stmt.executeUpdate(sql);
			} catch (Exception e) {
			}

			stmt.executeUpdate(createNbtViewSql);

		} catch (Exception e) {
			throw e;
		} finally {
			// Errors while closing are swallowed, so they cannot hide an exception already thrown
			// by the try block.
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * ファクトロード処理による各種プロシージャ文を構成する要素を
	 * 生成します。<br>
	 *
	 * @param job ETLJob定義オブジェクト
	 * @param extract ExtractWorkObject定義オブジェクト
	 * @param transforms TransformWorkObject定義オブジェクトの配列
	 * @param load LoadWorkObject定義オブジェクト
	 * @param connect コネクション接続先情報
	 * @param templates テンプレート設定
	 * @return プロシージャ文
	 * @exception Exception Exception XMLの解析に失敗した場合
	 */
	protected String generateFactLoadStatements(
		ETLJob job,
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Only the first INSERT (first repairLoad group) goes into the fact template.
		String[] sqls = generateInsertSQLs(
			extract, transforms, load, connect, templates);

		String insertErrorSQL = generateInsertErrorSQL(
			job, extract, transforms, load, connect, templates);
		String insertErrorOnExceptionSQL = generateInsertErrorSQLOnException(
			job, extract, transforms, load, connect, templates);
		String insertError2OnExceptionSQL = generateInsertError2SQLOnException(
			job, extract, transforms, load, connect, templates);

		String getSkeys = generateFactGetSKeyStatements(
			extract, transforms, load, connect, templates);

		String dateExpression = generateFactGetDateExpression(
			extract, transforms, load, connect, templates);


		StringBuffer buffer = new StringBuffer();

		// The loadFact template receives the insert, the surrogate-key fetch statements, the three
		// error statements and the date expression, each at every occurrence of its placeholder.
		String template = templates.loadFact;

		String[] keys = new String[] {
			"load_insert_statement",
			"fact_get_skey_statements",
			"load_insert_error_statement",
			"load_insert_error_statement_on_exception",
			"load_insert_error_statement2_on_exception",
			"fact_date_expression"
		};
		String[] values = new String[] {
			sqls[0],
			getSkeys,
			insertErrorSQL,
			insertErrorOnExceptionSQL,
			insertError2OnExceptionSQL,
			dateExpression
		};

		template = replaceTemplates(template, keys, values);

		buffer.append(template);

		return buffer.toString();
	}

	/**
	 * ディメンションロード処理による各種プロシージャ文を構成する要素を
	 * 生成します。<br>
	 *
	 * @param job ETLJob定義オブジェクト
	 * @param extract ExtractWorkObject定義オブジェクト
	 * @param transforms TransformWorkObject定義オブジェクトの配列
	 * @param load LoadWorkObject定義オブジェクト
	 * @param connect コネクション接続先情報
	 * @param templates テンプレート設定
	 * @return プロシージャ文
	 * @exception Exception Exception XMLの解析に失敗した場合
	 */
	protected String generateDimensionLoadStatements(
		ETLJob job,
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// The loop has no break, so target ends as the first target of the last item that has
		// targets; it is used only for skey_item.
		LoadItemTarget target = null;

		Iterator<LoadItem> i = load.getItems().iterator();

		while(i.hasNext()) {
			LoadItem item = i.next();
			if (item.getTargets().size() > 0) {
				// ターゲットを取得
				target = item.getTargets().get(0);
			}
		}

		String dimension_check_statement = generateDimensionCheckSQL(
			job, extract, transforms, load, connect, templates);

		String dimension_check_nbt_expr = generateDimensionCheckNbtExpr(
			extract, transforms, load, connect, templates);

		String dimension_check_other_expr = generateDimensionCheckOtherExpr(
			extract, transforms, load, connect, templates);

		String JobID = job.getJobId();

		String dimension_insert_statement_1 = generateDimensionInsertSQL_1(
			extract, transforms, load, connect, templates);

		String dimension_insert_statement_nbt_1
			= generateDimensionNbtInsertSQL_1(job, templates);

		String dimension_update_statement_nbt_2_1
			= generateDimensionNbtUpdateSQL_2_1(job, load, connect, templates);

		String dimension_update_statement_nbt_2_2
			= generateDimensionNbtUpdateSQL_2_2(job, load, connect, templates);

		String dimension_update_statement_3
			= generateDimensionUpdateSQL_3(
			extract, transforms, load, connect, templates);

		String dimension_update_statement_nbt_3
			= generateDimensionNbtUpdateSQL_3(job, load, connect, templates);

		String insertErrorSQL
			= generateInsertErrorSQL(job, extract, transforms, load, connect, templates);

		String insertErrorOnExceptionSQL
			= generateInsertErrorSQLOnException(job, extract, transforms, load, connect, templates);

		String insertError2OnExceptionSQL = generateInsertError2SQLOnException(
			job, extract, transforms, load, connect, templates);

		String skeyItem = parseDimensionSurrogateKey(load, target, connect);

		StringBuffer buffer = new StringBuffer();

		// The loadDimension template receives every generated part at all occurrences of each
		// placeholder; JobID is the plain job ID.
		String template = templates.loadDimension;

		String[] keys = new String[] {
			"dimension_check_statement",
			"dimension_check_nbt_expr",
			"dimension_check_other_expr",
			"JobID",
			"dimension_insert_statement_1",
			"dimension_insert_statement_nbt_1",
			"dimension_update_statement_nbt_2_1",
			"dimension_update_statement_nbt_2_2",
			"dimension_update_statement_3",
			"dimension_update_statement_nbt_3",
			"load_insert_error_statement",
			"load_insert_error_statement_on_exception",
			"load_insert_error_statement2_on_exception",
			"skey_item"
		};
		String[] values = new String[] {
			dimension_check_statement,
			dimension_check_nbt_expr,
			dimension_check_other_expr,
			JobID,
			dimension_insert_statement_1,
			dimension_insert_statement_nbt_1,
			dimension_update_statement_nbt_2_1,
			dimension_update_statement_nbt_2_2,
			dimension_update_statement_3,
			dimension_update_statement_nbt_3,
			insertErrorSQL,
			insertErrorOnExceptionSQL,
			insertError2OnExceptionSQL,
			skeyItem
		};

		template = replaceTemplates(template, keys, values);

		buffer.append(template);

		return buffer.toString();
	}

	/**
	 * ファクトのサロゲートキー取得において使用されている
	 * 変数名を生成します。<br>
	 *
	 * @param target ロードワークオブジェクト構成要素に対するターゲット
	 * @param templates 設定情報
	 * @return 変数名
	 */
	protected String getFactSkeyVarName(
		LoadItemTarget target,
		SQLCreatorTemplates templates)
		throws Exception {

		// Builds "<FACT><dimensionJobId>.os_c_oldkey", a field of the record declared by
		// generateFactDeclares for that dimension job.
		String FACT_VAR
			= templates.getValue("Procedure/Variable/FACT");

		String DOT
			= templates.getValue("Syntax/Operator/Structure");

		return FACT_VAR + target.dimensionJobId + DOT + "os_c_oldkey";
	}

	/** Insert文を生成します。 */
	protected String generateInsertSQL(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		List list,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Two passes with the same selectFlg filter keep columns and values aligned. Surrogate-key
		// targets take the fact lookup variable instead of the item's own variable, e.g. values
		// "v1,<FACT>D1.os_c_oldkey".
		String sql
			= templates.getValue("Syntax/Insert/Normal");

		String COMMA
			= templates.getValue("Syntax/Operator/Separator");

		StringBuffer columns = new StringBuffer();
		StringBuffer values = new StringBuffer();

		Object[] pairs = list.toArray();

		// The target table comes from the first pair, and every column is resolved on that one
		// object.
		LoadItemTarget target = (LoadItemTarget)((Object[])pairs[0])[1];
		DBObject dbTargetObject = connect.getObject(target.dbObjectId);

		boolean first = true;

		for (int i = 0; i < pairs.length; i++) {

			LoadItem item = (LoadItem)((Object[])pairs[i])[0];
			SelectItem selectItem = extract.findItem(item.index);

			if (!selectItem.selectFlg) {
				// フラグがたってない場合は無視
				continue;
			}
			// カラムの列挙
			if (!first) {
				columns.append(COMMA);
			} else {
				first = false;
			}

			// 所望のカラム
			LoadItemTarget target2
				= (LoadItemTarget)((Object[])pairs[i])[1];
			columns.append(
				dbTargetObject.getColumn(target2.dbColumnId).dbColumnName);
		}

		first = true;

		for (int i = 0; i < pairs.length; i++) {

			LoadItem item = (LoadItem)((Object[])pairs[i])[0];
			SelectItem selectItem = extract.findItem(item.index);

			if (!selectItem.selectFlg) {
				// フラグがたってない場合は無視
				continue;
			}

			if (!first) {
				values.append(COMMA);
			} else {
				first = false;
			}

			LoadItemTarget target2 = (LoadItemTarget)((Object[])pairs[i])[1];
			DBColumn column = dbTargetObject.getColumn(target2.dbColumnId);
			String varname = "";
			if (!target2.surrogateKeyFlg) {
				 varname = getProcVarName(
					extract, transforms, item.index, connect, templates);
			} else {
				varname = getFactSkeyVarName(target2, templates);
			}
			// With autoCast, each value, fact key variables included, is wrapped by its column's
			// cast rule.
			if (load.autoCast) {
				varname = castVariable(varname, column, templates);
			}
			values.append(varname);
		}

		String[] keys = new String[] {
			"table_name",
			"columns",
			"values"
		};
		String[] _values = new String[] {
			dbTargetObject.dbObjectName,
			columns.toString(),
			values.toString()
		};

		return replaceTemplates(sql, keys, _values);
	}

	/**
	 * Load処理失敗時のエラー処理文を生成します。<br>
	 *
	 * @param job ETLJob定義オブジェクト
	 * @param extract ExtractWorkObject定義オブジェクト
	 * @param transforms TransformWorkObject定義オブジェクトの配列
	 * @param load LoadWorkObject定義オブジェクト
	 * @param connect コネクション接続先情報
	 * @param templates テンプレート設定
	 * @return プロシージャ文
	 * @exception Exception Exception XMLの解析に失敗した場合
	 */
	protected String generateInsertErrorSQL(
		ETLJob job,
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		try {

			// Unlike generateInsertSQL, there is no selectFlg filter here: every pair of the first
			// group adds both a column and a value.
			String sql = templates.getValue(
				"Procedure/Statement/InsertError");

			String COMMA
				= templates.getValue("Syntax/Operator/Separator");

			Object[] pairs
				= ((List<Object[]>)load.repairLoad().values().toArray()[0]).toArray();

			LoadItemTarget target = (LoadItemTarget)((Object[])pairs[0])[1];
			DBObject dbTargetObject = connect.getObject(target.dbObjectId);

			StringBuffer columnsClause = new StringBuffer();
			StringBuffer valuesClause = new StringBuffer();

			for (int i = 0; i < pairs.length; i++) {

				if (i != 0) {
					columnsClause.append(COMMA);
				}
				LoadItemTarget target2 = (LoadItemTarget)((Object[])pairs[i])[1];
				columnsClause.append(
					dbTargetObject.getColumn(target2.dbColumnId).dbColumnName);
			}
			for (int i = 0; i < pairs.length; i++) {

				if (i != 0) {
					valuesClause.append(COMMA);
				}
				LoadItem item = (LoadItem)((Object[])pairs[i])[0];
				LoadItemTarget target2 = (LoadItemTarget)((Object[])pairs[i])[1];
				DBColumn column = dbTargetObject.getColumn(target2.dbColumnId);
				String varname = "";
				if (!target2.surrogateKeyFlg) {
					 varname = getProcVarName(
						extract, transforms, item.index, connect, templates);
				} else {
					varname = getFactSkeyVarName(target2, templates);
				}
				if (load.autoCast) {
					varname = castVariable(
						varname, column, templates);
				}
				valuesClause.append(varname);
			}

			String[] keys = new String[] {
				"JobId",
				"workObjectId",
				"columns",
				"values"
			};
			String[] values = new String[] {
				job.getJobId(),
				load.getWorkObjectId(),
				columnsClause.toString(),
				valuesClause.toString()
			};

			return replaceTemplates(sql, keys, values);

		} catch (Exception e) {

			// JobXMLParseException is rethrown as is; other failures are wrapped with the load
			// work object's ID.
			if (e instanceof JobXMLParseException) {
				throw e;
			}
			throw new JobXMLParseException(
					"load work object[id:" + load.workObjectId
					+ "]が正しく定義されていません", e);
		}
	}

	/**
	 * カラムタイプとしてキャスト操作を行った変数定義文を生成します。<br>
	 *
	 * @param variable 変数文字列
	 * @param column カラム定義情報
	 * @param templates テンプレート
	 * @return キャスト操作を行った変数定義文
	 */
	protected String castVariable(String variable, DBColumn column, SQLCreatorTemplates templates)
		throws Exception {

		// Strips any length suffix from the type, so "VARCHAR(20)" looks up the rule
		// "Procedure/AutoCastOnLoad/VARCHAR", and puts the variable into that rule's %variable%.
		String dataType = column.dataType;

		int lpIndex = dataType.indexOf("(");
		if (lpIndex >= 0) {
			dataType = dataType.substring(0, lpIndex);
		}

		try {
			String function = templates.getValue(
				"Procedure/AutoCastOnLoad/"
				+ dataType);

			return replaceTemplates(function, "variable", variable);

		} catch (JXPathException e) {
			// No rules found
			return variable;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Update文の生成を行います。<br>
	 *
	 * @param extract ExtractWorkObject情報
	 * @param transforms TransformWorkObject情報
	 * @param autoCast 代入時にキャスト文を用いるかなどオートキャストのONOFF
	 * @param update UPDATEか否かのフラグ
	 * @param list LoadItemTargetとLoadItemの対応表
	 * @param connect コネクト情報
	 * @param templates テンプレート
	 * @return UPDATE文
	 * @exception Exception 例外
	 */
	protected String generateUpdateSQL(
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		boolean autoCast,
		boolean update,
		List list,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// First pass: non-pk, selected columns go into SET and any pk column is noted. Second
		// pass: pk columns are AND-ed into WHERE, without the selectFlg filter and without
		// casting. Example: pk ID, column NAME gives SET "NAME=v2" and WHERE "WHERE ID=v1".
		String sql
			= templates.getValue("Syntax/Update");

		String COMMA
			= templates.getValue("Syntax/Operator/Separator");
		String EQ
			= templates.getValue("Syntax/Operator/Equal");
		String WHERE
			= templates.getValue("Syntax/Operator/Where");
		String AND
			= templates.getValue("Syntax/Operator/AND");

		Object[] pairs = list.toArray();

		LoadItemTarget target = (LoadItemTarget)((Object[])pairs[0])[1];
		DBObject dbTargetObject = connect.getObject(target.dbObjectId);

		boolean firstColumn = true;
		boolean no_pk = true;

		StringBuffer setClause = new StringBuffer();
		StringBuffer whereClause = new StringBuffer();

		for (int i = 0; i < pairs.length; i++) {

			// まず最初にLoadItemTargetの定義情報から主キーがあるかないかを
			// 確認する
			LoadItemTarget target2
				= (LoadItemTarget)((Object[])pairs[i])[1];
			DBColumn dbColumn
				= dbTargetObject.getColumn(target2.dbColumnId);

			// A pk column is never put into SET; it only marks that a key exists.
			if (dbColumn.pk) {
				no_pk = false;

			} else {
				// 主キーでない場合は変更対象の可能性あり
				LoadItem item = (LoadItem)((Object[])pairs[i])[0];
				SelectItem selectItem = extract.findItem(item.index);

				if (!selectItem.selectFlg) {
					// フラグがたってない場合は設定しない
					continue;
				}

				if (!firstColumn) {
					setClause.append(COMMA);
				} else {
					firstColumn = false;
				}
				setClause.append(dbColumn.dbColumnName);
				setClause.append(EQ);
				String varname
					= getProcVarName(extract, transforms,
					item.index, connect, templates);
				if (autoCast) {
					varname
						= castVariable(varname, dbColumn, templates);
				}
				setClause.append(varname);
			}
		}

		// DataLoadがUPDATEの場合でPKとして定義されているカラムがない場合は
		// UPDATE文の作成はあきらめる。
		if (update) {
			// With update set and no pk column mapped, generation stops with a
			// JobXMLParseException naming the connect object and table; without update,
			// where_clause stays empty.
			if (no_pk) {
				throw new JobXMLParseException("connect object id["
					+ connect.getConnectObjectId()
					+ "] dbObjectId[" + target.dbObjectId
					+ "]にはPKが定義されてないため、update文生成はできません");
			}
		}

		if (!no_pk) {
			// The WHERE keyword is added here, followed by the key equalities.
			whereClause.append(WHERE + " ");
			firstColumn = true;
			for (int i = 0; i < pairs.length; i++) {

				LoadItemTarget target2 = (LoadItemTarget)((Object[])pairs[i])[1];
				DBColumn dbColumn =
					dbTargetObject.getColumn(target2.dbColumnId);

				if (dbColumn.pk) {
					if (!firstColumn) {
						whereClause.append(" " + AND + " ");
					} else {
						firstColumn = false;
					}
					whereClause.append(dbColumn.dbColumnName);
					whereClause.append(EQ);

					LoadItem item = (LoadItem)((Object[])pairs[i])[0];
					whereClause.append(
						getProcVarName(
						extract, transforms, item.index, connect, templates));
				}
			}
		}

		String[] keys = new String[] {
			"update_table",
			"set_clause",
			"where_clause"
		};
		String[] values = new String[] {
			dbTargetObject.dbObjectName,
			setClause.toString(),
			whereClause.toString()
		};

		return replaceTemplates(sql, keys, values);
	}

	/**
	 * ロード処理に関する各種プロシージャの文群を生成します。<br>
	 *
	 * @param job ETLJob定義オブジェクト
	 * @param extract ExtractWorkObject定義オブジェクト
	 * @param transforms TransformWorkObject定義オブジェクトの配列
	 * @param load LoadWorkObject定義オブジェクト
	 * @param connect コネクション接続先情報
	 * @param templates テンプレート設定
	 * @return プロシージャ文
	 * @exception Exception Exception XMLの解析に失敗した場合
	 */
	protected String generateLoadStatements(
		ETLJob job,
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// The load template takes only element 0 of the insert and update arrays, i.e. the first
		// repairLoad group.
		String[] sqls = generateInsertSQLs(
			extract, transforms, load, connect, templates);

		String updateSqls[] = generateUpdateSQLs(
			extract, transforms, load, connect, templates);

		String insertErrorSQL = generateInsertErrorSQL(
			job, extract, transforms, load, connect, templates);

		String insertErrorOnExceptionSQL = generateInsertErrorSQLOnException(
			job, extract, transforms, load, connect, templates);

		String insertError2OnExceptionSQL = generateInsertError2SQLOnException(
			job, extract, transforms, load, connect, templates);

		// The difference-update statement is built only when load.differenceUpdate is set;
		// otherwise its placeholder becomes empty.
		String differenceUpdateSQL
			= (load.differenceUpdate) ? generateDifferenceUpdateSQL_1(
			job, extract, transforms, load, connect, templates) : "";


		StringBuffer buffer = new StringBuffer();

		String template = templates.load;

		String[] keys = new String[] {
			"load_insert_statement",
			"load_update_statement",
			"load_insert_error_statement",
			"load_insert_error_statement_on_exception",
			"load_insert_error_statement2_on_exception",
			"load_difference_update_statement_1"
		};
		String[] values = new String[] {
			sqls[0],
			updateSqls[0],
			insertErrorSQL,
			insertErrorOnExceptionSQL,
			insertError2OnExceptionSQL,
			differenceUpdateSQL
		};

		template = replaceTemplates(template, keys, values);

		buffer.append(template);

		return buffer.toString();
	}

	/** 差分更新用のＳＱＬ文を主キー条件付きで生成します。 */
	protected String generateDifferenceUpdateSQL_1(
		ETLJob job,
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Builds the AND-ed pk equalities for the first repairLoad group; the WHERE keyword is not
		// added here. Example: pk columns ID and SEQ give "ID=v1 AND SEQ=v2".
		String sql = templates.getValue(
			"Procedure/Statement/DifferenceUpdate_1");

		String EQ
			= templates.getValue("Syntax/Operator/Equal");
		String AND
			= templates.getValue("Syntax/Operator/AND");

		List pairs =
			(List)load.repairLoad().values().toArray()[0];

		LoadItemTarget target =
			(LoadItemTarget)((Object[])pairs.toArray()[0])[1];

		DBObject targetDb = connect.getObject(target.dbObjectId);

		String tableName = targetDb.dbObjectName;

		String whereClause = "";

		Iterator i = pairs.iterator();

		while (i.hasNext()) {
			Object[] pair = (Object[])i.next();
			LoadItem item = (LoadItem)pair[0];

			target = (LoadItemTarget)pair[1];
			DBColumn column = targetDb.getColumn(target.dbColumnId);

			if (column.pk) {
				if (whereClause.length() > 0) {
					whereClause += " " + AND + " ";
				}

				whereClause += column.dbColumnName + EQ
					+ getProcVarName(
					extract, transforms, item.index, connect, templates);
			}
		}

		String[] _keys = new String[] {
			"table_name",
			"where_clause"
		};
		String[] _values = new String[] {
			tableName,
			whereClause
		};
		return replaceTemplates(sql, _keys, _values);
	}

	/** 差分更新用のＳＱＬ文を生成します。 */
	protected String generateDifferenceUpdateSQL_2(
		ETLJob job,
		ExtractWorkObject extract,
		TransformWorkObject[] transforms,
		LoadWorkObject load,
		ConnectObject connect,
		SQLCreatorTemplates templates)
		throws Exception {

		// Fills only %table_name%, taken from the first pair's target object.
		String sql = templates.getValue(
			"Procedure/Statement/DifferenceUpdate_2");

		List pairs =
			(List)load.repairLoad().values().toArray()[0];

		LoadItemTarget target =
			(LoadItemTarget)((Object[])pairs.toArray()[0])[1];

		DBObject targetDb = connect.getObject(target.dbObjectId);

		String tableName = targetDb.dbObjectName;


		return replaceTemplates(sql, "table_name", tableName);
	}


	public String generateAddColumnScriptFile(
		ETLJob job,
		LoadWorkObject load,
		ConnectObject connect,
		String scriptDir,
		SQLCreatorTemplates templates)
		throws Exception {

		// The table comes from load.getFirstTargetItem(), and the file is
		// addColumn_<jobId>_<loadWorkObjectId>.sql.
		String sql = templates.getValue(
			"Procedure/Statement/DifferenceUpdateAddColumn");

		String fname
			= scriptDir + "/addColumn_"
			+ job.getJobId() + "_" + load.workObjectId
			+ ".sql";

		String tableName = connect.getObject(
			load.getFirstTargetItem().dbObjectId).dbObjectName;

		sql = replaceTemplates(sql, "table_name", tableName);

		toFile(sql, fname);

		return fname;
	}

	public String generateDropColumnScriptFile(
		ETLJob job,
		LoadWorkObject load,
		ConnectObject connect,
		String scriptDir,
		SQLCreatorTemplates templates)
		throws Exception {

		// Same lookup as generateAddColumnScriptFile, written to
		// dropColumn_<jobId>_<loadWorkObjectId>.sql.
		String sql = templates.getValue(
			"Procedure/Statement/DifferenceUpdateDropColumn");

		String fname
			= scriptDir + "/dropColumn_"
			+ job.getJobId() + "_" + load.workObjectId
			+ ".sql";

		String tableName = connect.getObject(
			load.getFirstTargetItem().dbObjectId).dbObjectName;

		sql = replaceTemplates(sql, "table_name", tableName);

		toFile(sql, fname);

		return fname;
	}

	/**
	 * 抽出定義のGROUP BY、ORDER BY、WHERE句および結合条件で使用されている
	 * 指定データベースオブジェクトのカラムを抽出します。<br>
	 *
	 * @param extract ExtractWorkObject定義情報
	 * @param dbObject DBオブジェクト情報
	 * @return カラム情報のリスト
	 * @exception Exception 実行時例外
	 */
	protected List<DBColumn> getIndexedColumns(
		ExtractWorkObject extract,
		DBObject dbObject)
		throws Exception {

		// カラムＩＤ
		List<String> columnIds = new ArrayList<String>();

		// Collects the IDs of dbObject's columns used by GROUP BY or ORDER BY items, by where
		// cells and by join mappings, with no duplicates and in first-seen order, and then
		// resolves them to DBColumn.
		Object[] items = extract.getItemList().toArray();
		for (int i = 0; i < items.length; i++) {
			SelectItem item = (SelectItem)items[i];
			if (item.groupByFlg.compareToIgnoreCase("true") == 0
				|| item.orderByNo != -1) {
				// group by orderbyが存在する場合対象カラムを追加
				if (item.selectClause.length() > 0) {
					// An item's select expression takes precedence; only when it is empty is the
					// item's own object and column checked against dbObject.
					getColumnId(item.selectClause, dbObject.dbObjectId, columnIds);
				} else if (item.dbObjectId.equals(dbObject.dbObjectId) && !columnIds.contains(item.dbColumnId)) {
					columnIds.add(item.dbColumnId);
				}
			}

			// Every where cell of every item is scanned, whatever the item's flags.
			Iterator itr = item.getWhereClauses().values().iterator();
			while (itr.hasNext()) {
				String whereClause = (String)itr.next();
				if (whereClause.length() > 0) {
					getColumnId(whereClause, dbObject.dbObjectId, columnIds);
				}
			}
		}

		// mappingを解析
		Iterator<Mapping> mappings = extract.getMappings().iterator();
		while (mappings.hasNext()) {
			Mapping mapping = mappings.next();
			// A mapping can add up to two columns, one from each side, when that side refers to
			// dbObject.
			if (mapping.dbObjectId1.equals(dbObject.dbObjectId) && !columnIds.contains(mapping.dbColumnId1)) {
				columnIds.add(mapping.dbColumnId1);
			}
			if (mapping.dbObjectId2.equals(dbObject.dbObjectId) && !columnIds.contains(mapping.dbColumnId2)) {
				columnIds.add(mapping.dbColumnId2);
			}
		}

		List<DBColumn> columns = new ArrayList<DBColumn>();
		Iterator<String> ids = columnIds.iterator();
		while (ids.hasNext()) {
			// IDs become DBColumn objects in collection order; the result is empty when dbObject
			// is never referenced.
			columns.add(dbObject.getColumn(ids.next()));
		}

		return columns;
	}

	/**
	 * プロシージャーを実行するステートメント文字列を生成します。<br>
	 *
	 * @param procedureName プロシージャー名
	 * @param params パラメータ配列
	 * @param templates 設定
	 * @return call文字列
	 * @exception Exception 実行時例外
	 */
	public String generateCallProcedureSQL(
		String procedureName,
		String[] params,
		SQLCreatorTemplates templates)
		throws Exception {

		// Joins params with ", ", e.g. {"1", "'a'"} gives "1, 'a'"; a null or empty array gives an
		// empty parameter list.
		String sql
			= templates.getValue("Syntax/CallProcedure");

		StringBuilder sb = new StringBuilder();

		if (params != null && params.length > 0) {

			sb.append(params[0]);

			for (int i = 1; i < params.length; i++) {
				sb.append(", ").append(params[i]);
			}
		}

		String[] keys = new String[] {
			"proc_name",
			"proc_params"
		};
		String[] values = new String[] {
			procedureName,
			sb.toString()
		};

		return replaceTemplates(sql, keys, values);
	}

	/**
	 * 一時テーブルのインデックス作成文を生成します。<br>
	 *
	 * @param job ETLJob定義オブジェクト
	 * @param temptable 一時テーブル定義オブジェクト
	 * @param dbObject データベースオブジェクト定義オブジェクト
	 * @param extract ExtractWorkObject定義オブジェクト
	 * @param templates テンプレート設定
	 * @return インデックス作成文（対象カラムがない場合は空文字列）
	 * @exception Exception Exception XMLの解析に失敗した場合
	 */
	public String generateTempTableIndex(
		ETLJob job,
		TempTableWorkObject temptable,
		DBObject dbObject,
		ExtractWorkObject extract,
		SQLCreatorTemplates templates)
		throws Exception {

		// The base index name is "os_i_temp_" + jobId + "_" + temp table ID; when no column needs
		// an index, an empty string is returned and no statement is built.
		String indexName
			= "os_i_temp_"
			+ job.getJobId() + "_" + temptable.dbObjectId;

		List<DBColumn> indexedColumns
			= getIndexedColumns(extract, dbObject);

		if (indexedColumns.size() == 0) {
			return "";
		}

		// The full dbObjectName, schema included, is passed as the table name.
		return generateTempTableIndex(dbObject.dbObjectName, indexedColumns, indexName, templates);
	}

	/**
	 * インデックス作成文を作成します。<br>
	 * カラムごとに単一項目のインデックスを作成し、インデックス名には
	 * 接頭辞にカラムの連番を付加します。<br>
	 * @param tempTableName テーブル名
	 * @param columns カラム情報のリスト
	 * @param indexName インデックス名
	 * @param templates テンプレート設定
	 * @exception Exception 実行時例外
	 */
	protected String generateTempTableIndex(
		String tempTableName, List<DBColumn> columns, String indexName, SQLCreatorTemplates templates)
		throws Exception {

		// Indexの作成
		String sql = templates.getValue("Syntax/CreateIndex");

		// Emits one non-unique single-column index per column, numbered from 0: base
		// "os_i_temp_J1_T" with columns A and B gives "..._0" on A and "..._1" on B, each
		// statement followed by a newline.
		StringBuffer sqlBuffer = new StringBuffer();
		int size = columns.size();
		for (int i = 0; i < size; i++) {
			String s = new String(sql);
			String[] keys = new String[]{
				"index_type",
				"index_name",
				"table_name",
				"columns"
			};

			String[] values = new String[]{
				 "",
				indexName + "_" + i,
				tempTableName,
				columns.get(i).dbColumnName
			};

			s = replaceTemplates(s, keys, values);

			s = s + "\n";
			sqlBuffer.append(s);
		}

		return sqlBuffer.toString();
	}

	/**
	 * プロシージャーログテーブル作成SQLを生成します。<br>
	 *
	 * @param templates 設定
	 * @return テーブル作成SQL
	 * @exception Exception 実行時例外
	 */
	public String generateCreateETLProcedureLogTableSQL(
		SQLCreatorTemplates templates)
		throws Exception {

		// Only the first %table_name% is replaced, with the constant log table name.
		String sql = templates.getValue(
			"Procedure/Statement/CreateETLProcedureLogTable");

		return replaceTemplate(
			sql, "table_name",
			Constants.ETL_PROCEDURE_LOG_TABLE_NAME);

	}

	/** テーブル名からスキーマ部分を除いたものを取得します。 */
	public static String eliminateSchemaName(String tableNameWithSchemaName) {

		// Keeps the part after the last dot: "DB.SCH.T" gives "T", a name without dots is returned
		// as is, and null gives null.
		if (tableNameWithSchemaName == null) {
			return null;
		}

		String[] strArray
			= DOT_PATTERN.split(tableNameWithSchemaName);

		// A name made only of dots splits into an empty array, so it is returned unchanged.
		if (strArray.length > 0) {
			return strArray[strArray.length - 1];
		} else {
			return tableNameWithSchemaName;
		}
	}

	public FunctionList readFunctions(SQLCreatorTemplates templates)
		throws Exception {

		// Reads the FunctionList node: each FunctionGroup child becomes a group named by its
		// GroupName text, holding Functions built from the Format, Name and Introduction texts and
		// the Parameter texts under Parameters.
		FunctionList fncs = new FunctionList();

		Node FunctionsNode = templates.getNode("FunctionList");

		List<FunctionGroup> functionGroupList = new ArrayList<FunctionGroup>();

		XMLConverter xmlCon = new XMLConverter();
		NodeList FunctionGroupNodeList
			= xmlCon.selectNodes(FunctionsNode, "./FunctionGroup");

		for (int i = 0; i < FunctionGroupNodeList.getLength(); i++) {

			FunctionGroup fncgrp = new FunctionGroup();

			Node FunctionGroupNode = FunctionGroupNodeList.item(i);

			Node GroupNameNode
				= xmlCon.selectSingleNode(FunctionGroupNode, "./GroupName");
			// Values are read from each element's first child node, so an element without text
			// content gives no child to read.
			String groupName
				= ((Element)GroupNameNode).getFirstChild().getNodeValue();

			fncgrp.setGroupName(groupName);
			// The group joins the list before its functions are read, so functions are added to a
			// group already in the result.
			functionGroupList.add(fncgrp);

			List<Function> functionList = new ArrayList<Function>();

			NodeList FunctionNodeList
				= xmlCon.selectNodes(FunctionGroupNode, "./Function");
			for (int j = 0; j < FunctionNodeList.getLength(); j++) {

				Function fnc = new Function();

				Node FunctionNode = FunctionNodeList.item(j);

				String format = ((Element)xmlCon.selectSingleNode(
					FunctionNode, "./Format")).getFirstChild().getNodeValue();

				String funcName = ((Element)xmlCon.selectSingleNode(
					FunctionNode, "./Name")).getFirstChild().getNodeValue();

				String introduction = ((Element)xmlCon.selectSingleNode(
					FunctionNode, "./Introduction"))
					.getFirstChild().getNodeValue();

				Node ParametersNode
					= xmlCon.selectSingleNode(FunctionNode, "./Parameters");

				List<String> parameterList = new ArrayList<String>();

				NodeList ParameterNodeList
					= xmlCon.selectNodes(ParametersNode, "./Parameter");

				for (int k = 0; k < ParameterNodeList.getLength(); k++) {

					Node ParameterNode = ParameterNodeList.item(k);
					String parameterText
						= ((Element)ParameterNode).getFirstChild().getNodeValue();

					parameterList.add(parameterText);
				}

				fnc.setFormat(format);
				fnc.setFunctionName(funcName);
				fnc.setIntroduction(introduction);
				fnc.setParameterList(parameterList);

				functionList.add(fnc);

				// The same list is set on the group after each function; a group with no Function
				// elements never has setFunctionList called.
				fncgrp.setFunctionList(functionList);
			}
		}

		fncs.setFunctionGroupList(functionGroupList);

		return fncs;
	}
}
