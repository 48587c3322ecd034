/*
 * Reads MySQL metadata with SHOW statements. getDBRepository opens its own connection through the
 * inherited getConnection and lists tables and views with show full tables. For each object it
 * reads the columns and then the BTREE indexes into a DBObject, which it adds to a DBRepository.
 * isTableExist and isIndexExist run the same statements on a connection owned by the caller and
 * leave that connection open.
 */
package jp.co.evrovel.openstaging.common.dbutil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBRepository;
import jp.co.evrovel.openstaging.sqlmanager.dao.MySQLCreatorDAO;
import jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO;

import org.apache.log4j.Logger;

/**
 * MySQLの操作を提供するクラスです。
 */

public class MySQLUtil extends GenericDBUtil implements DBUtil {

	/** JDBCドライバのクラス名 */
	private static final String JDBC_DRIVER = "com.mysql.jdbc.Driver";

	/**
	 * このクラスの内部で使用するためのSQLを定義します。
	 */
	private static class SQLs {

		/**
		 * Before a template runs, %TABLE_NAME% is replaced with the name quoted in backticks; show
		 * full tables returns the name in column 1 and the table type in column 2.
		 */
		private static final String TABLE_INFO_SQL = "show full tables";
		private static final String COLUMN_INFO_SQL = "show columns from %TABLE_NAME%";
		private static final String INDEX_INFO_SQL = "show index from %TABLE_NAME%";
	}

	/** DBのJDBCドライバのクラス名を返す。 */
	public String getJDBCDriverName() {
		return JDBC_DRIVER;
	}

	/**
	 * 指定されたテーブル名が存在するかどうかを調べる。
	 * システムで使用されるテーブルも対象になる。
	 */
	public boolean isTableExist(String tableName, Connection conn, ConnectObject co) throws SQLException {

		String catalogTableName = null;

		List<String> nameList = StringUtil.splitString(tableName, "\\.");

		int listSize = nameList.size();

		// For "db.orders" only "orders" is compared, so the prefix is ignored; any other number of
		// dotted parts throws IllegalArgumentException.
		if (listSize == 1 || listSize == 2) {

			catalogTableName = nameList.get(listSize - 1);

		} else {

			throw new IllegalArgumentException();
		}

		Statement stmt = null;
		ResultSet rs = null;

		try {

			stmt = conn.createStatement();
			rs = stmt.executeQuery(SQLs.TABLE_INFO_SQL);

			while (rs.next()) {

				String resultTableName = rs.getString(1);

				// Names match without regard to case, and the first match returns at once; close
				// errors are ignored.
				if (catalogTableName.equalsIgnoreCase(resultTableName)) {

					return true;
				}
			}
		} finally {

			if (rs != null) {

				try {
					rs.close();
				} catch (SQLException e) {
					// 処理なし
				}
			}

			if (stmt != null) {

				try {
					stmt.close();
				} catch (SQLException e) {
					// 処理なし
				}
			}
		}

		return false;
	}

	/**
	 * テーブルに指定されたインデックスが存在するか判断します。
	 * @param tableName インデックスが存在するかどうかを調べるテーブル物理名
	 * @param indexName インデックス物理名
	 * @param connection データベースの接続情報
	 * @return 指定されたテーブルに指定されたインデックスが存在する場合true、しない場合はfalse。
	 * @throws SQLException
	 */
	public boolean isIndexExist(String tableName, String indexName, Connection connection) throws SQLException {

		Statement stmt = null;
		ResultSet rs = null;

		String sql = SQLs.INDEX_INFO_SQL.replace("%TABLE_NAME%", quoteName(tableName));

		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				// Column 3 of show index is the index name; a multi-column index appears on
				// several rows, and any matching row ends the search.
				String currIndexName = rs.getString(3);

				if (indexName.equalsIgnoreCase(currIndexName)) {
					return true;
				} // The index name is found
			}
		} finally {
			if(rs != null) {
				rs.close();
			}

			if(stmt != null) {
				stmt.close();
			}
		}

		// If the index name was not found out
		return false;
	}

	/**
	 * SQLCreatorDAOの実体を返します。
	 */
	public SQLCreatorDAO getSQLCreatorDAO() {

		return new MySQLCreatorDAO();
	}

	/**
	 * MySQLのデータベースからテーブル・カラムの情報を取得します。
	 * @return 取得したMySQLのテーブル・カラムの情報
	 * @param co データーソース取得に必要な情報を格納したオブジェクト
	 * @throws SQLException
	 * @throws Exception
	 */
	public DBRepository getDBRepository(ConnectObject co) throws Exception {

			DBRepository repository = null;
			Connection connection = null;

			try {
				// テーブルサーチ用のコネクションを取得する
				connection = getConnection(co);

				repository = new DBRepository();
				// 物理テーブルのSQL及び結果の初期化
				Statement tableStmt = connection.createStatement();
				ResultSet tableRsltSet = tableStmt
						.executeQuery(SQLs.TABLE_INFO_SQL);

				// i counts every listed object, skipped ones included, so ids keep their position
				// in the listing: if the 2nd row is skipped, the 3rd row still gets id "3".
				int i = 0;

				while (tableRsltSet.next()) {

					String objectName = tableRsltSet.getString(1);

					// アプリケーション関連のテーブルとビューをスキップする。
					if (StringUtil.isApplicationObjectName(objectName)) {
						Logger
								.getLogger("commonLogger")
								.debug(
										"データソース取得 - OpenStagingで作成したオブジェクトのためスキップ("
												+ objectName + ")");
						i++;
						continue;
					} // アプリケーション関連のテーブルならばスキップする。

					String objectType;

					// TABLE、VIEWのみ取得する
					if("VIEW".equalsIgnoreCase(tableRsltSet.getString(2))) {

						// Only the type VIEW, in any case, becomes VIEW; every other type string
						// is recorded as TABLE.
						objectType ="VIEW";
					} else {

						// VIEW以外はすべてTABLEとみなす。
						objectType="TABLE";
					} // table情報の取得終わり

					DBObject dbObject = new DBObject(String.valueOf(i + 1), objectType, objectName);

					// カラム情報の初期化
					String columnSQL = SQLs.COLUMN_INFO_SQL.replace(
							"%TABLE_NAME%", quoteName(objectName));
					// ステートメントと結果セット
					Statement columnStmt = connection.createStatement();
					ResultSet columnRsltSet = null;

					try {
						// Validate whether view has wrong reference
						columnRsltSet = columnStmt.executeQuery(columnSQL);
					} catch (SQLException e) {
						// Error code 1356 is taken as a view with an invalid reference, which is
						// logged and skipped while i stays in step; any other error ends the whole
						// scan.
						if(e.getErrorCode() == 1356 ) {
							//参照先が不正なビューが含まれている場合は、そのビューはスキップして、
							//メッセージを出して、次のオブジェクトに行く。
							String message = "ビュー\"" + objectName + "\"の参照先が不正です。スキップします。";

							Logger.getLogger("commonLogger").warn(message, e);

							i++;
							continue;
						} else {
							throw e;
						}
					}

					// Columns are numbered from 1 in the order show columns returns them, and that
					// number is both the id string and the ordinal.
					int j = 1;

					while (columnRsltSet.next()) {
						String columnName = columnRsltSet.getString(1);
						String type = columnRsltSet.getString(2);
						// Column 3 (Null) reads NO for a NOT NULL column, and column 4 (Key) reads
						// PRI for a primary key column.
						boolean notNull = "NO".equalsIgnoreCase(columnRsltSet
								.getString(3));
						boolean primaryKey = "PRI"
								.equalsIgnoreCase(columnRsltSet.getString(4));

						String dataType = null;
						String dataLength = null;
						// The type text is split at its first parenthesis: "varchar(255)" gives
						// type varchar and length "255", "decimal(10,2)" gives length "10,2", and
						// "text" with no parenthesis gives length "-1".
						int pIdx = type.indexOf('(');

						if (pIdx == -1) {
							dataType = type;
							dataLength = "-1";
						} else {
							dataType = type.substring(0, pIdx);
							dataLength = type.substring(pIdx + 1,
									type.length() - 1);
						}

						DBColumn dbColumn = new DBColumn(String.valueOf(j), j,
								columnName, dataType, dataLength, primaryKey,
								notNull);

						dbObject.addColumn(dbColumn);

						j++;

					} // finish for processing of column informatin

					columnRsltSet.close();
					columnStmt.close();

					// インデックス情報の取得。
					String idxSQL = SQLs.INDEX_INFO_SQL.replace(
							"%TABLE_NAME%", quoteName(objectName));

					Statement idxStmt = connection.createStatement();
					ResultSet idxResultSet = idxStmt.executeQuery(idxSQL);
					// k counts every index row, skipped rows included, and is used only for the id
					// of a newly created index.
					int k = 0;

					while (idxResultSet.next()) {

						String indexName = idxResultSet.getString(3);
						String indexMethod = idxResultSet.getString(11);			// インデックスの種類

						// Column 11 holds the index method; the PRIMARY key and any index that is
						// not BTREE, such as FULLTEXT, are left out.
						if("PRIMARY".equalsIgnoreCase(indexName) ||
								!"BTREE".equalsIgnoreCase(indexMethod) ) {				// PRIMARYとBTREE以外のインデックスはスキップする。

							k++;
							continue;
						}

						String indexType = "0".equals(idxResultSet.getString(2)) ? "Unique" : "Normal";
						String columnName = idxResultSet.getString(5);

						DBColumn column = dbObject.findColumn(columnName);
						DBIndex dbIndex = dbObject.findIndex(indexName);

						// A multi-column index appears once per column, so its first row creates
						// the DBIndex and later rows add columns: if PRIMARY is on row 1 and an
						// index on (a, b) is on rows 2 and 3, that index gets id "2" and both
						// columns.
						if(dbIndex == null) {
							dbIndex = new DBIndex(String.valueOf(k + 1), indexType, indexName, dbObject);
							dbIndex.addColumn(column);
							dbObject.addIndex(dbIndex);
						} else {
							dbIndex.addColumn(column);
						}

						// 配列インデックスをインクリメント
						k++;
					} // end finish for processing
					idxResultSet.close();
					idxStmt.close();

					repository.addDBObject(dbObject);

					Logger.getLogger("commonLogger").debug(
							String.valueOf(i + 1) + "個目："
									+ dbObject.dbObjectName + " 完了");

					i++;
				} // finish for processing

				tableRsltSet.close();
				tableStmt.close();

				return repository;
			} catch (SQLException sqle) {
				// Both catch blocks only log and rethrow; the finally block closes the connection
				// in every case and ignores close errors.
				Logger.getLogger("commonLogger").error(
						"データソース取得時にSQL例外\n\tエラーコード="
								+ sqle.getErrorCode(), sqle);
				throw sqle;
			} catch (Exception e) {
				Logger.getLogger("commonLogger").error("データソース取得時に例外", e);
				throw e;
			} finally {
				try {
					if (connection != null && !connection.isClosed())
						connection.close();
				} catch (Exception e) {
					//処理なし
				}
			}

	} // getDBRepository end

	/**
	 * Puts a table name in backticks (a backtick in it doubled), so a reserved word or a name with a
	 * hyphen or space can be used in the show statements.
	 */
	private static String quoteName(String name) {
		// For example, my`tbl becomes `my``tbl`.
		return "`" + name.replace("`", "``") + "`";
	}
}
