/*
 * Drops and recreates a database table. It checks existence through DBUtilManager and, if the
 * table exists, generates DROP SQL for the connection's database type and runs it. It then runs
 * the supplied CREATE script. The logger-free overload delegates with a null logger, which
 * silences per-job messages while failures still reach the caller.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.dao;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import jp.co.evrovel.openstaging.common.DBUtilManager;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO;
import jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorTemplates;

import org.apache.log4j.Logger;

public class UtilDAO {
	
	//テーブル再作成処理
	public static  void recreateTable(String tableName
			,String createTableScript
			,Connection targetConn
			,ConnectObject co
			,Logger jobLogger
			) throws IOException, SQLException {
		
		//テーブル作成処理（既存の場合、再作成）開始
		if(jobLogger != null) jobLogger.info("テーブル作成処理(既存の場合、再作成)開始");
		boolean tableExist = false;
		try {
			// Any failure of the existence check is logged to the job logger when present and
			// always to commonLogger, then rethrown as a RuntimeException rather than an
			// SQLException.
			tableExist = DBUtilManager.isTableExist(tableName,targetConn,co);
		}catch (Exception e) {
			if(jobLogger != null) jobLogger.error("テーブルの存在チェックで例外発生", e);
			Logger.getLogger("commonLogger").error("テーブルの存在チェックで例外発生", e);
			throw new RuntimeException(e);
		}
		if(tableExist){
			//既存の場合、削除処理
			String dropTableScript = null;
			// The drop statement is generated, not read from a script, using the templates and SQL
			// creator chosen for co.getDb(). Dropping first lets a plain CREATE TABLE script
			// succeed when the table already exists.
			String dbType = co.getDb();		
			try {
				SQLCreatorTemplates templates = DBUtilManager.getSQLCreatorTemplates(dbType);
				SQLCreatorDAO dao = DBUtilManager.getSQLCreatorDAO(dbType);
			    dropTableScript = dao.generateDropTableSQL(tableName, false, templates);
				   //テーブル削除処理を実行
				if(jobLogger != null) jobLogger.info(tableName + "テーブルがすでに存在するため、テーブル削除処理を実行 SQL: " + dropTableScript);
				
			} catch (Exception e) {
				if(jobLogger != null) jobLogger.error("SQLの取得中に例外発生", e);
				Logger.getLogger("commonLogger").error("SQLの取得中に例外発生", e);
				throw new RuntimeException(e);
			}
			Statement stmt = null ;
			try {
				stmt = targetConn.createStatement();
				stmt.execute(dropTableScript);
			} catch (SQLException e) {
				if(jobLogger != null) jobLogger.error("テーブル削除処理でSQL例外発生", e);
				// SQL errors from the drop pass through unchanged, and other errors are wrapped. A
				// failure while closing the statement in finally replaces whichever exception was
				// in flight.
				throw e;
			} catch (Exception e) {
				if(jobLogger != null) jobLogger.error("テーブル削除処理で例外発生", e);
				throw new RuntimeException(e);
			} finally {
				try {
					if(stmt != null)stmt.close();
				} catch (SQLException e) {
					throw e;
				}
			}
		}
		
		Statement stmt = null ;

		try {
			stmt = targetConn.createStatement();
			//ここではテーブル作成SQLの妥当性チェックは行わない。
			if(jobLogger != null) jobLogger.info("テーブル作成処理実行 SQL: " + createTableScript);
			stmt.execute(createTableScript);
		} catch (SQLException e) {
			if(jobLogger != null) jobLogger.error("テーブル作成処理でSQL例外発生", e);
			throw e;
		
		} finally {
			// As with the drop, a close failure here replaces any exception thrown by the create.
			if(stmt != null)stmt.close();
		}
	}
	
	/**
	 * Loggerなし
	 * @param tableName
	 * @param createTableScript
	 * @param targetConn
	 * @param co
	 * @throws IOException
	 * @throws SQLException
	 * @throws Exception
	 */
	public static  void recreateTable(String tableName
			,String createTableScript
			,Connection targetConn
			,ConnectObject co
			) throws IOException, SQLException, Exception {
		recreateTable(tableName,
				createTableScript,
				targetConn,
				co,
				null);
	}	

	

	
}
