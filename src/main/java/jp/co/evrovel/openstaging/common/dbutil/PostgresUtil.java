/*
 * Provides the PostgreSQL-specific database operations: it names the JDBC driver, checks whether a
 * table or index exists, and builds a DBRepository describing every user table and view with its
 * columns and indexes. isTableExist and isIndexExist work on a connection the caller supplies and
 * leave it open. getDBRepository opens its own connection, reads the btree access-method OID once,
 * then for each table runs a column query and an index query, and for each index a column query.
 * Index columns are matched by name against the columns already gathered for that table, so
 * columns must be loaded before indexes. All catalog SQL lives as constants in the nested SQLs
 * class.
 */
package jp.co.evrovel.openstaging.common.dbutil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBRepository;
import jp.co.evrovel.openstaging.sqlmanager.dao.PostgresSQLCreatorDAO;
import jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO;

import org.apache.log4j.Logger;

/**
 * Postgresに依存したDBUtilクラス。
 */
public class PostgresUtil extends GenericDBUtil implements DBUtil {

	/** JDBCドライバクラス */
	private static final String JDBC_DRIVER = "org.postgresql.Driver";

	public PostgresUtil(){
	}

	@Override
	public String getJDBCDriverName() {
		return JDBC_DRIVER;
	}

	@Override
	public boolean isTableExist(String tableName, Connection conn, ConnectObject co) throws SQLException {
		// Only plain tables are searched, so a view with the given name yields false.
		String[] tableTypes = {"TABLE"};
		String catalogTableName = null;
		String schemaName = null;

		// The dot is escaped because the separator is a regex; for example "sales.orders" gives
		// ["sales","orders"] and "orders" gives ["orders"].
		List<String> nameList = StringUtil.splitString(tableName, "\\.");
		int listSize = nameList.size();
		if(listSize==1 || listSize==2){
			// A bare name is searched in every schema, a schema-qualified one in its schema only.
			// Both are lowercased because the catalog stores unquoted identifiers in lower case.
			catalogTableName = nameList.get(listSize-1).toLowerCase();
			if(listSize==2){
				schemaName = nameList.get(0).toLowerCase();
			}

		}else{
			// A name with three or more parts, such as one qualified by catalog, is rejected with
			// no message.
			throw new IllegalArgumentException();
		}

		ResultSet rs = null;
		try {
			DatabaseMetaData dbmd = conn.getMetaData();
			// A null catalog and a null schema do not narrow the search. The table name goes in as
			// the JDBC name-pattern argument, so it is matched rather than compared verbatim.
			rs = dbmd.getTables(null, schemaName, catalogTableName, tableTypes);
			// One row is enough, so for a bare name a match in any schema counts as existing.
			return rs.next();

		}finally{
			if(rs!=null){
				// Close errors are swallowed so they cannot replace the returned result or an
				// exception already thrown.
				try{rs.close();}catch(SQLException sqle){/*ここでのエラーは無視*/}
			}
		}

	}

	@Override
	public boolean isIndexExist(String tableName, String indexName, Connection connection) throws SQLException {
		String schemaName = null;
		String objectName = null;

		List<String> nameList = StringUtil.splitString(tableName, "\\.");
		int listSize = nameList.size();
		// Unlike isTableExist, a bare name is looked up only in the "public" schema, not in every
		// schema.
		if(listSize==1){
			schemaName = "public";
		}else if(listSize==2){
			schemaName = nameList.get(0).toLowerCase();
		}else{
			throw new IllegalArgumentException();
		}
		objectName = nameList.get(nameList.size()-1).toLowerCase();

		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(SQLs.INDEX_EXIST_SQL);
			// The index name is lowercased as well and compared exactly with pg_class.relname. The
			// parameter order must follow the three placeholders in INDEX_EXIST_SQL.
			stmt.setString(1, indexName.toLowerCase());
			stmt.setString(2, schemaName);
			stmt.setString(3, objectName);

			rs = stmt.executeQuery();
			return rs.next();
		}finally{
			// The result set is closed before its statement; the connection belongs to the caller
			// and stays open.
			if(rs!=null){rs.close();}
			if(stmt!=null){stmt.close();}
		}
	}

	@Override
	public SQLCreatorDAO getSQLCreatorDAO() {
		return new PostgresSQLCreatorDAO();
	}

	@Override
	public DBRepository getDBRepository(ConnectObject connectObject) throws Exception {
		Logger logger = Logger.getLogger("commonLogger");

		DBRepository repository = null;
		Connection connection = null;
		try{
			// The connection is opened here and closed in the finally block whether or not the
			// method succeeds.
			connection = this.getConnection(connectObject);

			// リポジトリの作成
			repository = new DBRepository();

			// 　インデックス取得用のアクセスメソッド番号を取得
			Statement btreeStmt = connection.createStatement();
			// If no btree row comes back, btreeOID stays null, the "c.relam = ?" test in
			// INDEX_INFO_SQL matches nothing, and no indexes are recorded.
			ResultSet btreeRsltSet = btreeStmt.executeQuery(SQLs.BTREE_ACCESS_METHOD_SQL);
			String btreeOID = null;
			if(btreeRsltSet.next()){
				btreeOID = btreeRsltSet.getString(1);
			}
			btreeRsltSet.close();

			// テーブル単位に情報を取得
			Statement tableStmt = connection.createStatement();
			// Rows come back ordered by schema, name and type, which fixes the order objects are
			// added to the repository.
			ResultSet tableRsltSet = tableStmt.executeQuery(SQLs.TABLE_INFO_SQL);
			// The counter advances for skipped objects too (see the increment after the if), so
			// IDs can have gaps: if the second row is skipped, the objects get "1" and "3".
			int objectIndex = 0;
			while(tableRsltSet.next()){
				String schemaName = tableRsltSet.getString(1);
				String objectName = tableRsltSet.getString(2);

				// ここでマネージャ自身を作成するオブジェクトは除外
				if(!StringUtil.isApplicationObjectName(objectName)){
					String objectType = tableRsltSet.getString(3);

					// DBObjectの作成
					DBObject dbObject = new DBObject(String.valueOf(objectIndex+1), objectType, schemaName + "." + objectName);

					// 列情報
					PreparedStatement columnStmt = connection.prepareStatement(SQLs.COLUMN_INFO_SQL);
					// Schema and name are bound as separate exact values, so the query needs the
					// catalog's stored case.
					columnStmt.setString(1, schemaName);
					columnStmt.setString(2, objectName);
					ResultSet columnRsltSet = columnStmt.executeQuery();
					// Counting starts at 1 and serves as both the column ID string and its
					// position.
					int columnIndex = 1;
					while(columnRsltSet.next()){
						String columnName = columnRsltSet.getString(1);
						String columnDataType = columnRsltSet.getString(2);
						// For character types the length comes from atttypmod minus 4; varchar(20)
						// stores 24, giving "20". Numeric packs precision and scale: numeric(10,2)
						// stores 10*65536+2+4, giving "10,2". The SQL turns an unconstrained
						// numeric or varchar into null.
						String columnDataLength = columnRsltSet.getString(3);
						String columnPkFlg = columnRsltSet.getString(4);
						String columnNullFlg = columnRsltSet.getString(5);
						// The SQL always yields the text "true" or "false". The null flag comes
						// from attnotnull, so true means the column is NOT NULL.
						boolean primaryKey = "true".equalsIgnoreCase(columnPkFlg);
						boolean notNull = "true".equalsIgnoreCase(columnNullFlg);

						DBColumn dbColumn = new DBColumn(String.valueOf(columnIndex), columnIndex, columnName, columnDataType, columnDataLength, primaryKey,notNull);
						dbObject.addColumn(dbColumn);
						columnIndex++;
					}
					columnRsltSet.close();
					columnStmt.close();

					// インデックス情報
					PreparedStatement idxStmt = connection.prepareStatement(SQLs.INDEX_INFO_SQL);
					idxStmt.setString(1, schemaName);
					idxStmt.setString(2, objectName);
					// The OID text is bound with Types.OTHER rather than as a string so the server
					// can compare it with the oid column relam.
					idxStmt.setObject(3, btreeOID, Types.OTHER);
					ResultSet idxRsltSet = idxStmt.executeQuery();
					// Index IDs restart at 1 for each table.
					int indexCount = 0;
					while(idxRsltSet.next()){
						String indexId = idxRsltSet.getString(1);
						String indexName = idxRsltSet.getString(2);
						String indexType = idxRsltSet.getString(3);

						// The type is "Unique" or "Normal"; indexes backing a primary key are left
						// out by the query.
						DBIndex dbIndex = new DBIndex(String.valueOf(indexCount+1),indexType,indexName,dbObject);

						PreparedStatement idxColumnStmt = connection.prepareStatement(SQLs.INDEX_COLUMN_INFO_SQL);
						// indexId is the index's own relation OID, so the attributes read here are
						// the index's column names, not all of the table's columns.
						idxColumnStmt.setObject(1, indexId, Types.OTHER);
						ResultSet idxColumnRsltSet = idxColumnStmt.executeQuery();
						while(idxColumnRsltSet.next()){
							String columnName =idxColumnRsltSet.getString(1);
							// The lookup works only because every column of dbObject was added in
							// the loop above.
							DBColumn column = dbObject.findColumn(columnName);
							dbIndex.addColumn(column);
						}
						idxColumnRsltSet.close();
						idxColumnStmt.close();

						dbObject.addIndex(dbIndex);
						indexCount++;
					}
					idxRsltSet.close();
					idxStmt.close();

					// A table is added only after its columns and indexes are complete, so partial
					// objects never reach the repository.
					repository.addDBObject(dbObject);
					logger.debug((objectIndex+1) + "個目：" + dbObject.dbObjectName + " 完了");
				}else{
					logger.debug("データソース取得 - OpenStagingで作成したオブジェクトのためスキップ("+objectName+")");
				}
				// Incremented outside the if so skipped objects still use up a number.
				objectIndex++;
			}
			tableRsltSet.close();

		}catch(SQLException sqle){
			// After logging, the original exception is rethrown unchanged, so callers see the same
			// error code and stack.
			logger.error("データソース取得時にSQL例外\n\tエラーコード="+sqle.getErrorCode(), sqle);
			throw sqle;
		}catch(Exception e){
			logger.error("データソース取得時に例外",e);
			throw e;
		}finally{
			// Errors while closing are ignored so they cannot hide an exception already on its way
			// to the caller.
			try{if(connection!=null && !connection.isClosed()) connection.close();}catch(Exception e){}
		}
		// Reached only when no exception was thrown, so a failed read never returns a half-built
		// repository.
		return repository;
	}

	/**
	 * SQLインナークラス。
	 */
	private static class SQLs{

		/** テーブル情報SQL */
		private static final String TABLE_INFO_SQL =
			  "SELECT "
			+ "  pg_namespace.nspname, "
			+ "  pg_class.relname as object_name, "
			+ "  case when pg_class.relkind = 'r' then 'TABLE' "
			+ "       else 'VIEW' "
			+ "  end as object_type "
			+ "FROM "
			+ "  pg_namespace, "
			+ "  pg_class "
			+ "WHERE "
			+ "  pg_namespace.oid = pg_class.relnamespace "
			+ "  AND pg_class.relkind IN ('r','v') "
			+ "  AND pg_class.relname not like 'pg\\_%' "
			+ "  AND pg_namespace.nspname not in ('information_schema') "
			+ "ORDER BY 1,2,3 "
			;

		/** 列情報SQL */
		private static final String COLUMN_INFO_SQL =
			  "select "
			+ "  column_name, "
			+ "  column_type, "
			+ "  column_length, "
			+ "  case when pg_constraint.contype='p' then 'true' "
			+ "       else 'false' "
			+ "  end as pkflg, "
			+ "  case when nullflg='t' then 'true' "
			+ "       else 'false' "
			+ "  end as nullflg "
			+ "from "
			+ "  ( SELECT "
			+ "      column_name, "
			+ "      column_type, "
			+ "      case when column_type='numeric' and column_length='0,-5' then null "
			+ "           when column_type='date' and column_length='10' then null "
			+ "           when column_type='varchar' and column_length='-5' then null "
			+ "           else column_length "
			+ "      end AS column_length, "
			+ "      nullflg, "
			+ "      innerview1.oid, "
			+ "      innerview1.attnum "
			+ "   from "
			+ "     ( SELECT "
			+ "         pg_attribute.attname AS column_name, "
			+ "         pg_type.typname AS column_type, "
			+ "         case when pg_type.typname='bpchar' then (pg_attribute.atttypmod-4)::text "
			+ "              when pg_type.typname='varchar' then (pg_attribute.atttypmod-4)::text "
			+ "              when pg_type.typname='numeric' then ((pg_attribute.atttypmod-4) / 65536)::text || ',' || ((pg_attribute.atttypmod-4) % 65536)::text "
			+ "              when pg_type.typname='decimal' then ((pg_attribute.atttypmod-4) / 65536)::text || ',' || ((pg_attribute.atttypmod-4) % 65536)::text "
			+ "              when pg_type.typname='date' then (10)::text "
			+ "              when pg_type.typname='time' then (8)::text "
			+ "              when pg_type.typname='timestamp' then (19)::text "
			+ "              when pg_type.typname='bool' then (1)::text "
			+ "         end AS column_length, "
			+ "         pg_attribute.attnotnull AS nullflg, "
			+ "         pg_class.oid as oid, "
			+ "        pg_attribute.attnum as attnum "
			+ "       FROM "
			+ "         pg_class, "
			+ "         pg_type, "
			+ "         pg_attribute, "
			+ "         pg_namespace "
			+ "       WHERE "
			+ "         pg_attribute.attrelid = pg_class.oid "
			+ "         AND pg_type.oid = pg_attribute.atttypid "
			+ "         AND pg_class.oid = pg_attribute.attrelid "
			+ "         AND pg_class.relnamespace = pg_namespace.oid "
			+ "         AND pg_attribute.attnum >= 0 "
			+ "         AND pg_namespace.nspname = ? "
			+ "         AND pg_class.relname = ? "
			+ "       ORDER BY pg_class.relname, pg_attribute.attnum "
			+ "     ) as innerview1 "
			+ "  ) as innerview2 "
			+ "      left outer join "
			+ "  pg_constraint on ( pg_constraint.conrelid = innerview2.oid "
			+ "                     AND innerview2.attnum =ANY (pg_constraint.conkey) "
			+ "                     AND pg_constraint.contype='p' "
			+ "                  ) "
			+ "order by innerview2.attnum ";

		/** インデックス情報SQL */
		private static final String INDEX_INFO_SQL =
			  "select "
			+ "  i.indexrelid, "
			+ "  c.relname, "
			+ "  case when i.indisunique = 't' then 'Unique' "
			+ "       else 'Normal' "
			+ "  end as index_type, "
			+ "  i.indkey "
			+ "from "
			+ "  pg_index i, "
			+ "  pg_class c "
			+ "where "
			+ "  i.indexrelid=c.oid "
			+ "  and c.relkind='i' "
			+ "  and i.indisprimary ='f' "
			+ "  and i.indrelid = ( select "
			+ "                     pg_class.oid "
			+ "                     from "
			+ "                       pg_class, "
			+ "                       pg_namespace "
			+ "                     where "
			+ "                       pg_class.relnamespace = pg_namespace.oid "
			+ "                       and pg_namespace.nspname = ? "
			+ "                       and relname = ? "
			+ "                   ) "
			+ "  and c.relam = ? "
			;

		/** インデックスの列情報SQL */
		private static final String INDEX_COLUMN_INFO_SQL =
			  "select "
			+ "  pg_attribute.attname "
			+ "from "
			+ "  pg_attribute, "
			+ "  pg_class "
			+ "where "
			+ "  pg_attribute.attrelid = pg_class.oid "
			+ "  and pg_class.oid = ? "
			;

		/** btreeアクセスメソッドOID取得SQL */
		private static final String BTREE_ACCESS_METHOD_SQL =
			  "select "
			+ "  oid "
			+ "from "
			+ "  pg_am "
			+ "where "
			+ "  amname = 'btree' "
			;

		/** インデックスの存在確認SQL */
		private static final String INDEX_EXIST_SQL =
			  "select "
			+ "  i.indexrelid "
			+ "from "
			+ "  pg_index i, "
			+ "  pg_class c "
			+ "where "
			+ "  i.indexrelid=c.oid "
			+ "  and c.relkind='i' "
			+ "  and c.relname = ? "
			+ "  and i.indrelid = ( select "
			+ "                     pg_class.oid "
			+ "                     from "
			+ "                       pg_class, "
			+ "                       pg_namespace "
			+ "                     where "
			+ "                       pg_class.relnamespace = pg_namespace.oid "
			+ "                       and pg_namespace.nspname = ? "
			+ "                       and relname = ? "
			+ "                   ) "
			;

		/**
		 * The bind order of each SQL constant must match the setString and setObject calls that
		 * use it; changing a query's placeholders means changing those calls too.
		 */
		SQLs(){}
	}

}
