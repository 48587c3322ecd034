/*
 * Holds the connection logic that the database kinds share. getConnection loads the driver class
 * named by the subclass, connects with the URL, user and password from the ConnectObject, and then
 * runs the optional init script on the new connection. convertSQLType returns its argument
 * unchanged.
 */
package jp.co.evrovel.openstaging.common.dbutil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;

/**
 * 汎用的な処理が含まれたベースとなるDBUtilです。
 */
public abstract class GenericDBUtil implements DBUtil {

	/**
	 * 指定されたDBに対して指定された接続情報を使用してJDBC接続を取得します。
	 */
	public synchronized Connection getConnection(ConnectObject co) throws SQLException, Exception {

		String jdbcDriver = getJDBCDriverName();
		String url = co.getUrl();
		String user = co.getUser();
		String password = co.getPassword();
		// Loading the driver class lets it register with DriverManager before the connection is
		// requested.
		Class.forName(jdbcDriver);

		Connection ret = DriverManager.getConnection(url, user, password);

		try {
			initializeConnection(ret, co.getInitScript());
		} catch (Exception e) {
			// A connection whose init script fails is closed, not handed out.
			ret.close();
			throw e;
		}

		return ret;
	}

	public Object convertSQLType(Object object) throws SQLException {

		return object;
	}

	protected void initializeConnection(Connection connection, String sql) throws Exception {
		Statement statement = null;

		// A null or blank init script means no statement is run and the connection is returned as
		// opened.
		if (sql == null) {
			return;
		}

		if (sql.trim().length() == 0) {
			return;
		}

		try {
			// 初期化スクリプトの実行
			statement = connection.createStatement();
			statement.executeUpdate(sql);
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}
}
