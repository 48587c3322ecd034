/*
 * Declares what each database kind supplies: a driver class name, connections, a repository of its
 * tables, columns and indexes, existence checks for tables and indexes, an SQL creator and a type
 * conversion hook; GenericDBUtil supplies the connection and conversion parts.
 */
package jp.co.evrovel.openstaging.common.dbutil;

import java.sql.Connection;
import java.sql.SQLException;

import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBRepository;
import jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO;

/**
 * DBごとに異なる情報を提供しDBUtilを定義するためのインタフェースです。
 */
public interface DBUtil {

	/**
	 * 指定されたDBのデータベースからテーブルとカラムの情報を取得し、リポジトリに
	 * 格納します。
	 */
	public abstract DBRepository getDBRepository(ConnectObject co) throws SQLException, Exception;

	/**
	 * 指定されたDBの対するJDBCドライバのクラス名を返します。
	 */
	public String getJDBCDriverName();

	/**
	 * 指定されたDBに対して指定された接続情報を使用してJDBC接続を取得します。
	 */
	public Connection getConnection(ConnectObject co) throws SQLException, Exception;

	/**
	 * Reports whether the named table exists over the given connection; MySQLUtil accepts a plain
	 * name or a two-part dotted name and compares only the last part.
	 */
	public boolean isTableExist(String tableName, Connection conn,ConnectObject co)throws SQLException;

	/**
	 * テーブルに指定されたインデックスが存在するか判断します。
	 * @param tableName インデックスが存在するかどうかを調べるテーブル物理名
	 * @param indexName インデックス物理名
	 * @param connection データベースの接続情報
	 * @return 指定されたテーブルに指定されたインデックスが存在する場合true、しない場合はfalse。
	 */
	public boolean isIndexExist(String tableName, String indexName, Connection connection) throws SQLException;

	/**
	 * Returns the SQLCreatorDAO for this database kind; MySQLUtil builds a new one on each call.
	 */
	public SQLCreatorDAO getSQLCreatorDAO();

	/**
	 * データのタイプを変換します。
	 * JDBC標準から、製造元に特化した型に変換する際に使用します。
	 */
	public Object convertSQLType(Object object) throws SQLException;
}
