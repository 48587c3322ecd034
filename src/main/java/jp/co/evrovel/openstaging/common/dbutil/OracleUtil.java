/*
 * Oracle-specific database helper that checks whether tables and indexes exist and builds a
 * DBRepository snapshot of the tables, views, columns and indexes visible to a connection.
 * getDBRepository first reads the object list. The schema.name keys it collects are then turned by
 * the nested SQLs helpers into an OR-joined predicate, which is substituted for the %object_names%
 * placeholder in the column and index queries. Each index row triggers one more query for its
 * columns. Indexes that end up with no matched columns are removed at the end. convertSQLType
 * unwraps Oracle TIMESTAMP values for callers.
 */
package jp.co.evrovel.openstaging.common.dbutil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBRepository;
import jp.co.evrovel.openstaging.sqlmanager.dao.OracleSQLCreatorDAO;
import jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO;

import oracle.sql.TIMESTAMP;

import org.apache.log4j.Logger;

/**
 * ORACLEのユーティリティクラス
 */
public class OracleUtil extends GenericDBUtil implements DBUtil {

	// JDBCドライバ名
	private static final String JDBC_DRIVER = "oracle.jdbc.driver.OracleDriver";

	public String getJDBCDriverName() {
		return JDBC_DRIVER;
	}

	/**
	 * The schema searched is always the connection user, upper-cased, and only the last
	 * dot-separated segment is used as the table name. For example, "hr.emp" with user scott looks
	 * up SCOTT.EMP. Names with more than two segments throw IllegalArgumentException. The method
	 * returns true when the metadata query yields at least one row.
	 */
	public boolean isTableExist(String tableName, Connection conn, ConnectObject co)
			throws SQLException {
		String[] tableTypes = {"TABLE"};
		String catalogTableName = null;
		String schemaName = co.getUser().toUpperCase();

		List<String> nameList = StringUtil.splitString(tableName, "\\.");
		int listSize = nameList.size();

		if (listSize == 1 || listSize == 2) {
			catalogTableName = nameList.get(listSize - 1).toUpperCase();
		} else {
			// TODO メッセージID設定
			throw new IllegalArgumentException();
		}

		ResultSet rs = null;
		try {
			DatabaseMetaData dbmd = conn.getMetaData();
			rs = dbmd.getTables(null, schemaName, catalogTableName, tableTypes);
			return rs.next();
		} finally {
			// A failure while closing the result set is swallowed, so the return value or the
			// original exception from the query is what reaches the caller.
			if (rs != null) {
				try{
					rs.close();
				} catch(SQLException e) {}
			}
		}
	}

	/**
	 * Requires exactly schema.table, otherwise IllegalArgumentException. The index, schema and
	 * table names are upper-cased before binding. For example, ("scott.emp", "emp_ix") binds
	 * EMP_IX, SCOTT and EMP in the placeholder order of INDEX_EXIST_SQL.
	 */
	public boolean isIndexExist(String tableName, String indexName, Connection connection)
			throws SQLException {
		String schemaName = null;
		String objectName = null;

		List<String> nameList = StringUtil.splitString(tableName, "\\.");
		int listSize = nameList.size();

		if (listSize == 2) {
			schemaName = nameList.get(0).toUpperCase();
			objectName = nameList.get(nameList.size() - 1).toUpperCase();
		} else {
			// TODO メッセージID設定
			throw new IllegalArgumentException();
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = connection.prepareStatement(
					SQLs.INDEX_EXIST_SQL);
			stmt.setString(1, indexName.toUpperCase());
			stmt.setString(2, schemaName);
			stmt.setString(3, objectName);

			rs = stmt.executeQuery();

			return rs.next();
		} finally {
			// Unlike isTableExist, an SQLException thrown while closing here propagates to the
			// caller.
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	public SQLCreatorDAO getSQLCreatorDAO() {
		return new OracleSQLCreatorDAO();
	}

	public DBRepository getDBRepository(ConnectObject connectObject) throws Exception {
		DBRepository repository = null;
		Connection connection = null;
		try {
			connection = getConnection(connectObject);
			repository = new DBRepository();

			Statement stmt = connection.createStatement();
			ResultSet tableRsltSet = stmt.executeQuery(SQLs.TABLE_INFO_SQL);
			// 一時的増にDBオブジェクト名をキーにしたMap
			Map<String, DBObject> dbObjMap = new HashMap<String, DBObject>();
			// 表の情報をルポジとリに格納
			int i = 0;
			// The counter i also advances for skipped rows, so each object's id reflects its row
			// position in the query result. If the second row is skipped, the third row still gets
			// id "3".
			while (tableRsltSet.next()) {
				String schemaName = tableRsltSet.getString(1);
				String objectName = tableRsltSet.getString(2);

				if (StringUtil.isApplicationObjectName(objectName)) {
					// OpenStagingで作成したオブジェクトは読み込まない
					Logger.getLogger("commonLogger").debug(
							"データソース取得 - OpenStagingで作成したオブジェクトのためスキップ("
									+ objectName + ")");
					i++;
					continue;
				}

				String objectType = tableRsltSet.getString(3);

				DBObject dbObject = new DBObject(String
						.valueOf(i + 1), objectType, schemaName + "." + objectName);
				repository.addDBObject(dbObject);
				// The key is owner + "." + name exactly as the dictionary returned it. The column
				// and index loops rebuild keys the same way to look objects up in this map.
				dbObjMap.put(dbObject.dbObjectName, dbObject);
				i++;
			}
			tableRsltSet.close();

			// With an empty key set, the generated predicate would be empty and leave "AND (  )"
			// in the SQL, so the method stops here.
			if (dbObjMap.size() == 0) {
				// 取得結果が0件の場合はここで終わる
				return repository;
			}

			// カラムの情報を取得し、先ほどのルポジトリに格納
			String columnInfoSQL = SQLs.getColumnInfoSQL(dbObjMap.keySet());
			// The same Statement is reused. Under JDBC, running a new query on a Statement closes
			// the result set it produced before.
			ResultSet columnRsltSet = stmt.executeQuery(columnInfoSQL);
			String currentObj = null;
			int currentNo = 1;
			while (columnRsltSet.next()) {
				String schemaName = columnRsltSet.getString(1);
				String objectName = columnRsltSet.getString(2);
				String dbObjectName = schemaName + "." + objectName;
				
				// Column rows arrive ordered by owner, table and COLUMN_ID, so a change of
				// owner.table restarts numbering. For example, EMP gets columns 1 to 3, then DEPT
				// starts again at 1.
				if (!dbObjectName.equalsIgnoreCase(currentObj)) {
					currentObj = dbObjectName;
					currentNo = 1;
				}
				
				DBObject dbObject = dbObjMap.get(dbObjectName);

				String columnName = columnRsltSet.getString(3);
				String columnDataType = columnRsltSet.getString(4);
				String columnDataLength = columnRsltSet.getString(5);
				String columnPkFlg = columnRsltSet.getString(6);
				String columnNullFlg = columnRsltSet.getString(7);
				// The query's DECODE produces the strings 'true' or 'false'. Any other value,
				// including null, gives false.
				boolean primaryKey = "true".equalsIgnoreCase(columnPkFlg);
				boolean notNull = "true".equalsIgnoreCase(columnNullFlg);

				DBColumn dbColumn = new DBColumn(
						String.valueOf(currentNo), currentNo, columnName, columnDataType,
						columnDataLength, primaryKey, notNull);
				dbObject.addColumn(dbColumn);
				
				currentNo++;
			}
			columnRsltSet.close();
			
			// インデックス情報を取得し、ルポジトリに設定する
			String indexInfoSQL = SQLs.getIndexInfoSQL(dbObjMap.keySet());
			ResultSet indexInfoRsltSet = stmt.executeQuery(indexInfoSQL);
			currentObj = null;
			currentNo = 1;
			// Index rows are ordered by table owner and table, so currentNo restarts at 1 for each
			// table, as in the column loop. Primary-key indexes and index types other than NORMAL
			// are filtered out by the query.
			while (indexInfoRsltSet.next()) {
				String indexOwner = indexInfoRsltSet.getString(1);
				String indexName = indexInfoRsltSet.getString(2);
				String tableOwner = indexInfoRsltSet.getString(3);
				String tableName = indexInfoRsltSet.getString(4);
				String indexType = indexInfoRsltSet.getString(5);
				
				String dbObjectName = tableOwner + "." + tableName;
				if (!dbObjectName.equalsIgnoreCase(currentObj)) {
					currentObj = dbObjectName;
					currentNo = 1;
				}
				
				DBObject dbObject = dbObjMap.get(dbObjectName);
				DBIndex dbIndex = new DBIndex(String.valueOf(currentNo), indexType, indexName, dbObject);
				dbObject.addIndex(dbIndex);
				
				// インデックスのカラムを取得する
				PreparedStatement pStmt = connection.prepareStatement(
						SQLs.INDEX_COLUMN_INFO_SQL);
				pStmt.setString(1, tableOwner);
				pStmt.setString(2, tableName);
				pStmt.setString(3, indexOwner);
				pStmt.setString(4, indexName);
				ResultSet indexColumnRsltSet = pStmt.executeQuery();
				while (indexColumnRsltSet.next()) {
					String columnName = indexColumnRsltSet.getString(2);
					DBColumn column = dbObject.findColumn(columnName);
					if (column != null) {
						dbIndex.addColumn(column);
					}
				}
				// Closing the statement also closes its result set under JDBC.
				pStmt.close();
				currentNo++;
			}
			indexInfoRsltSet.close();
			// カラム数0のインデックスは削除する
			cleanUpIndexes(repository);
		} catch (SQLException sqle) {
			// The SQL error code is logged before the exception is rethrown. Whatever the outcome,
			// the finally block closes the connection and swallows any failure from closing it.
			Logger.getLogger("commonLogger").error(
					"データソース取得時にSQL例外\n\tエラーコード=" + sqle.getErrorCode(), sqle);
			throw sqle;
		} catch (Exception e) {
			Logger.getLogger("commonLogger").error("データソース取得時に例外", e);
			throw e;
		} finally {
			try {
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
			} catch(Exception ex) {}
		}
		return repository;
	}

	@Override
	public Object convertSQLType(Object object) throws SQLException {
		if (object == null) {
			return null;
		} else if (object instanceof TIMESTAMP) {
			TIMESTAMP oraTimestamp = (TIMESTAMP)object;
			return oraTimestamp.timestampValue();
		}
		return object;
	}

	/**
	 * SQLを作成するためのインナークラス
	 */
	private static class SQLs {

		// 全体情報取得SQL
		private static final String TABLE_INFO_SQL =
			"select   owner,          object_name,          object_type "
			+ "from     all_objects "
			+ "where    object_type in ('TABLE','VIEW')          "
			+ "and object_name not like '%$%'          "
			+ "and owner not in ('CTXSYS', 'DMSYS', 'EXFSYS', "
			+ "'MDSYS', 'OLAPSYS', 'MDSYS', 'OLAPSYS', 'ORDSYS', "
			+ "'SYS', 'SYSMAN', 'TSMSYS', 'SYSTEM', 'WKSYS', 'WMSYS', 'XDB') "
			+ "order by 1,2,3 ";

		// カラム情報取得SQL
		private static final String COLUMN_INFO_SQL =
			"SELECT   T.OWNER,          T.TABLE_NAME,          T.COLUMN_NAME,          "
			+ "DATA_TYPE ,          DECODE( DATA_TYPE, 'VARCHAR2',TO_CHAR(DATA_LENGTH),                             "
			+ "'NUMBER', DECODE( DATA_PRECISION,NULL,NULL,TO_CHAR(DATA_PRECISION) "
			+ "|| DECODE(DATA_SCALE,'0','',',' || TO_CHAR(DATA_SCALE)) ),                             "
			+ "'CHAR', TO_CHAR(DATA_LENGTH),                             "
			+ "'DATE', NULL ) DATA_LENGTH,          DECODE(C.CONSTRAINT_TYPE, 'P', 'true', "
			+ "'false') pkFlg,          DECODE(T.NULLABLE, 'N', 'true', "
			+ "'false') nullFlg,          T.DATA_DEFAULT "
			+ "FROM     ALL_TAB_COLUMNS T,          ( SELECT   ALL_CONSTRAINTS.OWNER,                     "
			+ "ALL_CONSTRAINTS.TABLE_NAME,                     ALL_CONS_COLUMNS.COLUMN_NAME,                     "
			+ "ALL_CONSTRAINTS.CONSTRAINT_TYPE            FROM     ALL_CONSTRAINTS,                     "
			+ "ALL_CONS_COLUMNS            WHERE    ALL_CONSTRAINTS.OWNER = ALL_CONS_COLUMNS.OWNER                     "
			+ "AND ALL_CONSTRAINTS.CONSTRAINT_NAME = ALL_CONS_COLUMNS.CONSTRAINT_NAME                     "
			+ "AND ALL_CONSTRAINTS.TABLE_NAME = ALL_CONS_COLUMNS.TABLE_NAME                     "
			+ "AND ALL_CONSTRAINTS.CONSTRAINT_TYPE = 'P' ) C WHERE    T.OWNER = C.OWNER(+)          "
			+ "AND T.TABLE_NAME = C.TABLE_NAME(+)          AND T.COLUMN_NAME = C.COLUMN_NAME(+)          "
			+ "AND ( %object_names% ) ORDER BY T.OWNER, T.TABLE_NAME, COLUMN_ID";

		// インデックス情報取得SQL
		private static final String INDEX_INFO_SQL =
			"select   i.owner,          i.index_name,          i.table_owner,          i.table_name,          "
			+ "decode(c.constraint_type || uniqueness,                'UNIQUE', "
			+ "'Unique',                 'NONUNIQUE', 'Normal',                 'Else') "
			+ "indextype from     all_indexes i,          all_constraints c where    i.index_name = "
			+ "c.constraint_name(+)          and (c.constraint_type <> 'P'               or c.constraint_type is "
			+ "null)          and i.index_type = 'NORMAL'          and ( %object_names% ) order by 3,4,1,2";

		// インデックスカラム情報
		private static final String INDEX_COLUMN_INFO_SQL =
			"select   column_position,          column_name from     all_ind_columns where    "
			+ "table_owner = ?          and table_name = ?          and index_owner = ?          and "
			+ "index_name = ? order by 1";

		// インデックスの存在確認SQL
		private static final String INDEX_EXIST_SQL =
			"select   index_name from     all_indexes where    "
			+ "index_name = ?          and table_owner = ?          and table_name = ? ";

		/**
		 * Builds one (T.OWNER = 'S' AND T.TABLE_NAME = 'N') term per key, splitting each key at
		 * its first dot, and joins the terms with OR. For example, {"HR.EMP", "HR.DEPT"} gives
		 * "(T.OWNER = 'HR' AND T.TABLE_NAME = 'EMP') OR (T.OWNER = 'HR' AND T.TABLE_NAME =
		 * 'DEPT')". The set's iteration order does not affect the result.
		 */
		private static String getColumnInfoSQL(Set<String> objNameSet) {
			StringBuilder sb = new StringBuilder();
			for (String objName : objNameSet) {
				if (sb.length() > 0) {
					sb.append(" OR ");
				}
				String[] schemaAndTableName = getSchemaNameAndTableName(objName);
				sb.append("(T.OWNER = '").append(schemaAndTableName[0]).append("' AND T.TABLE_NAME = '")
					.append(schemaAndTableName[1]).append("')");
			}
			// replaceAll treats $ in the replacement text as a group reference. Names containing $
			// are excluded by TABLE_INFO_SQL, so they never appear in the replacement built here.
			return OBJECT_NAMES_PATTERN.matcher(COLUMN_INFO_SQL).replaceAll(sb.toString());
		}

		private static String getIndexInfoSQL(Set<String> objNameSet) {
			StringBuilder sb = new StringBuilder();
			for (String objName : objNameSet) {
				if (sb.length() > 0) {
					sb.append(" OR ");
				}
				String[] schemaAndTableName = getSchemaNameAndTableName(objName);
				sb.append("(I.TABLE_OWNER = '").append(schemaAndTableName[0]).append("' AND I.TABLE_NAME = '")
					.append(schemaAndTableName[1]).append("')");
			}
			return OBJECT_NAMES_PATTERN.matcher(INDEX_INFO_SQL).replaceAll(sb.toString());
		}
	}

	/**
	 * Removes, by its id, each index whose column list is empty after the per-index column lookup
	 * in getDBRepository.
	 */
	private static void cleanUpIndexes(DBRepository rep) {
		List<DBObject> dbObjectList = rep.getDBObjectList();
		for (DBObject dbObject : dbObjectList) {
			List<DBIndex> dbIndexList = dbObject.getIndexList();
			for (DBIndex dbIndex : dbIndexList) {
				if (dbIndex.getColumnList().isEmpty()) {
					dbObject.removeIndex(dbIndex.dbIndexId);
				}
			}
		}
	}

	private static final Pattern OBJECT_NAMES_PATTERN = Pattern.compile("%object_names%");
	private static final Pattern SCHEMA_TABLE_SPLIT_PATTERN = Pattern.compile("\\.");
	/**
	 * A split limit of 2 cuts only at the first dot, so "HR.EMP" gives ["HR", "EMP"] and any
	 * further dots stay in the second element. Keys built in getDBRepository always contain a dot,
	 * so both elements exist.
	 */
	private static String[] getSchemaNameAndTableName(String name) {
		return SCHEMA_TABLE_SPLIT_PATTERN.split(name, 2);
	}
}
