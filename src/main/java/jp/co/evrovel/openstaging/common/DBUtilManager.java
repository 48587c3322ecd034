/*
 * Maps a database-type string from a connection definition to the matching DBUtil and SQL template
 * set, so callers never choose a dialect themselves. Each getDBUtil call builds a new PostgresUtil
 * or MySQLUtil. Template sets are built once per type and kept in a static map for the life of the
 * class. getConnection, isTableExist and getSQLCreatorDAO all go through getDBUtil, so an
 * unsupported type fails the same way everywhere.
 */
package jp.co.evrovel.openstaging.common;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import jp.co.evrovel.openstaging.common.dbutil.DBUtil;
import jp.co.evrovel.openstaging.common.dbutil.MySQLUtil;
import jp.co.evrovel.openstaging.common.dbutil.PostgresUtil;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO;
import jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorTemplates;

/**
 * データベースの種類（ConnectObjectのdb属性）ごとのDBUtilとSQL作成テンプレートを提供します。
 * 種類の文字列は「PostgreSQL」と「MySQL」（MariaDBもこちら）です。
 */
public class DBUtilManager {

	/** PostgreSQLのデータベース種類 */
	public static final String POSTGRESQL = "PostgreSQL";
	/** MySQL/MariaDBのデータベース種類 */
	public static final String MYSQL = "MySQL";

	/** データベース種類ごとのテンプレート（SQLCreatorTemplatesは7つのファイルを読むため保持する） */
	private static final Map<String, SQLCreatorTemplates> TEMPLATES = new HashMap<String, SQLCreatorTemplates>();

	private DBUtilManager() {
	}

	/**
	 * データベース種類に対応するDBUtilを返します。
	 */
	public static DBUtil getDBUtil(String dbType) throws Exception {
		// The match is exact and case-sensitive, so "postgresql" or "MariaDB" falls through to the
		// exception. A null type does too, because equals is called on the constant.
		if (POSTGRESQL.equals(dbType)) {
			return new PostgresUtil();
		} else if (MYSQL.equals(dbType)) {
			return new MySQLUtil();
		}
		throw new Exception("未対応のデータベース種類：" + dbType);
	}

	public static Connection getConnection(ConnectObject co) throws Exception {
		return getDBUtil(co.getDb()).getConnection(co);
	}

	public static boolean isTableExist(String tableName, Connection conn, ConnectObject co) throws Exception {
		return getDBUtil(co.getDb()).isTableExist(tableName, conn, co);
	}

	/**
	 * conf/sql/&lt;dbType&gt;.xml のSQLプロパティファイルから作成したテンプレートを返します。
	 */
	public static synchronized SQLCreatorTemplates getSQLCreatorTemplates(String dbType) throws Exception {
		SQLCreatorTemplates templates = TEMPLATES.get(dbType);
		if (templates == null) {
			// Built only on the first request for a type; for example "MySQL" loads MySQL.xml. If
			// the constructor throws, nothing is cached and the next call tries again. The method
			// is synchronized because the cache is a plain HashMap shared by all callers.
			templates = new SQLCreatorTemplates(dbType + ".xml");
			TEMPLATES.put(dbType, templates);
		}
		return templates;
	}

	public static SQLCreatorDAO getSQLCreatorDAO(String dbType) throws Exception {
		return getDBUtil(dbType).getSQLCreatorDAO();
	}
}
