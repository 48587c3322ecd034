/*
 * Moves rows into a temporary table on the target connection from one of two sources: a query run
 * on the source connection, or a CSV file. Both paths end in insert, which rebuilds the temporary
 * table, prepares the insert statement from the command, binds each row and commits in batches.
 * The bridge or CSV settings come from the job work object named by the first entry of the
 * command's execute group. jobLogger is a field inherited from BridgeDAO.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import jp.co.evrovel.openstaging.common.CSVFileUtil;
import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.DBUtilManager;
import jp.co.evrovel.openstaging.common.FileUtil;
import jp.co.evrovel.openstaging.common.dbutil.DBUtil;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.exception.BridgeSQLExecuteException;
import jp.co.evrovel.openstaging.jobmanager.etl.command.Command;
import jp.co.evrovel.openstaging.jobmanager.etl.model.CSVBridgeWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.DBBridgeWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;

import org.apache.log4j.Logger;

/**
 * JDBCブリッジ・CSVブリッジコマンドを実行します。出力先の接続に一時テーブルを再作成し、
 * 入力（別の接続の抽出結果、またはCSVファイル）の行を挿入します。
 */
public class BridgeExecuteDAO extends BridgeDAO {

	public BridgeExecuteDAO(Logger jobLogger) {
		this.jobLogger = jobLogger;
	}

	/**
	 * 入力の接続で抽出SQLを実行し、その行を出力先の一時テーブルに挿入します。
	 * @throws BridgeSQLExecuteException SQLの実行に失敗した場合
	 */
	public void executeDBBridge(ETLJob job, Command command) throws Exception {
		DBBridgeWorkObject bridge = (DBBridgeWorkObject)job.getWorkObject(
			command.getExecuteWorkObjects().getWorkObjectList().get(0).getWorkObjectId());
		// The source side uses the source group's connection and its DBUtil, which later also
		// converts each fetched value before it is bound for the target.
		ConnectObject co = job.getConnectObject(command.getSourceWorkObjects().getConnectObjectId());
		DBUtil util = DBUtilManager.getDBUtil(co.getDb());
		Connection conn = util.getConnection(co);
		try {
			String sql = FileUtil.readCustomFile(command.getSourceWorkObjects().getSelectScriptFile(),
				Constants.CUSTOMIZED_FILE_SUFFIX);
			jobLogger.info("抽出処理実行 SQL: " + sql);
			// PostgreSQLはトランザクション内でのみフェッチサイズ単位で読み込む
			conn.setAutoCommit(false);
			Statement stmt = conn.createStatement();
			// A count of zero or less leaves the driver's default fetch size.
			if (bridge.fetchRecordCount > 0) {
				stmt.setFetchSize(bridge.fetchRecordCount);
			}
			// The result set is consumed inside insert while this source connection stays open;
			// the connection is closed only after insert returns or throws.
			insert(job, command, stmt.executeQuery(sql), util, null, bridge.commitRecordCount);
		} catch (SQLException e) {
			throw new BridgeSQLExecuteException("JDBCブリッジの抽出で例外が発生しました", e);
		} finally {
			conn.close();
		}
	}

	/**
	 * CSVファイルを読み込み、その行を出力先の一時テーブルに挿入します。
	 * @throws BridgeSQLExecuteException SQLの実行に失敗した場合
	 */
	public void executeCSVBridge(ETLJob job, Command command) throws Exception {
		CSVBridgeWorkObject csv = (CSVBridgeWorkObject)job.getWorkObject(
			command.getExecuteWorkObjects().getWorkObjectList().get(0).getWorkObjectId());
		jobLogger.info("CSVファイル読込 " + csv.getCsvFile());
		// The reader applies the skip, maximum-row, title-row, column-selection, delimiter and
		// quote settings, so insert sees only the rows it yields.
		CSVFileUtil file = new CSVFileUtil(csv.getCsvFile(), csv.getCharactorCode(), csv.getSkipRecords(),
			csv.getMaxRecords(), csv.hasTitleRow(), csv.getColumnExtractFLGArray(), csv.getCharDelimiter(),
			csv.getQuote());
		// A commit count of -1 makes all CSV rows commit once, at the end.
		insert(job, command, null, null, file.csvRecordsIterator(), -1);
	}

	/**
	 * 一時テーブルを再作成し、行（rsがあればその行を入力のDBUtilで変換した値、なければcsvの行）を挿入します。
	 * commitCount件ごと（0以下は最後に一度）にコミットします。
	 */
	private void insert(ETLJob job, Command command, ResultSet rs, DBUtil util, Iterator<List<String>> csv,
			int commitCount) throws Exception {
		String tableName = command.getTargetWorkObjects().getTempTableName();
		ConnectObject co = job.getConnectObject(command.getTargetWorkObjects().getConnectObjectId());
		Connection conn = DBUtilManager.getConnection(co);
		try {
			// The table is rebuilt on every run, so rows from an earlier run do not remain.
			recreateTempTable(job, command, conn, co);
			// CSV input has no metadata, so 0 is passed and the statement text is left to
			// getInsertSQL.
			int columnCount = rs != null ? rs.getMetaData().getColumnCount() : 0;
			String sql = getInsertSQL(command, columnCount);
			jobLogger.info(tableName + " 挿入処理実行 SQL: " + sql);
			// With auto-commit off, rows are committed only by the explicit commits below.
			conn.setAutoCommit(false);
			PreparedStatement ps = conn.prepareStatement(sql);
			int count = 0;
			while (rs != null ? rs.next() : csv.hasNext()) {
				if (rs != null) {
					for (int i = 1; i <= columnCount; i++) {
						// Each value goes through the source DBUtil's convertSQLType before
						// binding, one parameter per result column, in column order.
						ps.setObject(i, util.convertSQLType(rs.getObject(i)));
					}
				} else {
					List<String> row = csv.next();
					for (int i = 0; i < row.size(); i++) {
						// Each CSV field is bound as a string to the parameter at the same
						// position, so a row needs as many fields as the statement has parameters.
						ps.setString(i + 1, row.get(i));
					}
				}
				ps.executeUpdate();
				// Example: with commitCount 1000, a commit follows rows 1000, 2000 and so on, and
				// the commit after the loop covers the remainder. With 0 or less, the modulus is
				// Integer.MAX_VALUE, which in practice means a single commit at the end.
				if (++count % (commitCount > 0 ? commitCount : Integer.MAX_VALUE) == 0) {
					conn.commit();
				}
			}
			conn.commit();
			ps.close();
			jobLogger.info(tableName + " に " + count + " 件挿入しました");
		} catch (SQLException e) {
			// The message names the target table, so the log shows which bridge failed.
			throw new BridgeSQLExecuteException(tableName + " への挿入で例外が発生しました", e);
		} finally {
			conn.close();
		}
	}
}
