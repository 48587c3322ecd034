/*
 * Copies whole tables from one data source to another. For each configured table it converts the
 * column types for the destination, prepares the destination table, streams every row across in
 * JDBC batches and then rebuilds the indexes. execute() opens both connections with auto-commit
 * off and walks exportTables in the order they were added, handing each entry to migrate().
 * migrate() commits both connections after each table, so tables finished before a failure stay
 * committed. Every SQL statement comes from a generated script file read back through
 * readScript(), which uses a customized copy of the file when one exists. Any exception ends the
 * run with the error code instead of propagating.
 */
package jp.co.evrovel.openstaging.jobmanager.expimp.model;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.evrovel.openstaging.common.CommonUtils;
import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.DBUtilManager;
import jp.co.evrovel.openstaging.common.FileUtil;
import jp.co.evrovel.openstaging.common.Messages;
import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.common.dbutil.DBUtil;
import jp.co.evrovel.openstaging.connectmanager.ConnectObjectManager;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.jobmanager.LoggingManager;
import jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO;
import jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorTemplates;

import org.apache.log4j.Logger;

/**
 * エクスポート/インポートジョブ。<br>
 * 移行元データソースのテーブルを、移行先データソースに型を変換して作成（既存なら削除または全行削除）し、
 * 全行と索引を移行します。
 */
public class ExpImpJob {

	/** ジョブログのロガー名 */
	private static final String LOGGER_NAME = "expImpJobLogger";
	/** 一括挿入の行数 */
	private static final int BATCH_SIZE = 1000;

	/**
	 * Names the output folder and every generated script file, while log lines use displayJobId
	 * instead.
	 */
	private String jobId;
	private String displayJobId;
	/**
	 * Returned by execute() when every table has been migrated; errorCode is returned as soon as
	 * any step throws.
	 */
	private int successCode;
	private int errorCode;
	private String logFile;
	private String exportConnectObjectId;
	private String importConnectObjectId;
	/** ExportTable要素の属性（exportTableId, dbObjectId, dropTable） */
	private List<Map<String, String>> exportTables = new ArrayList<Map<String, String>>();

	/** 実際のジョブID（手動実行では"_temp"付き）。スクリプトのファイル名に使います。 */
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	/** 指定されたジョブID */
	public void setDisplayJobId(String displayJobId) {
		this.displayJobId = displayJobId;
	}

	/** ログ出力用のジョブID（指定されたジョブID） */
	public String getJobIdForLog() {
		return displayJobId;
	}

	public void setSuccessCode(int successCode) {
		this.successCode = successCode;
	}

	public int getSuccessCode() {
		return successCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public void setExportConnectObjectId(String exportConnectObjectId) {
		this.exportConnectObjectId = exportConnectObjectId;
	}

	public void setImportConnectObjectId(String importConnectObjectId) {
		this.importConnectObjectId = importConnectObjectId;
	}

	public void addExportTable(Map<String, String> exportTable) {
		exportTables.add(exportTable);
	}

	/**
	 * ジョブを実行します。
	 *
	 * @return すべてのテーブルを移行できた場合は成功コード、それ以外はエラーコード
	 * @throws Exception ジョブログを開けない場合
	 */
	public Integer execute() throws Exception {
		// 相対パスはルートフォルダから
		String logPath = new File(logFile).isAbsolute() ? logFile : StringUtil.getDirPath(Constants.ROOT_PATH) + logFile;
		// The logger is finalized in the finally block, so it is released on every exit path,
		// including failures.
		Logger jobLogger = LoggingManager.getInitializeJobLogger(LOGGER_NAME, logPath, true,
				Messages.getString("Job.Log.CharacterSet"));
		long startTime = System.currentTimeMillis();
		// Declared outside the try so the finally block can close whichever connections were
		// opened before a failure.
		Connection src = null;
		Connection dest = null;
		try {
			jobLogger.info(Constants.LOG_SEPATRATE_LINE + "Export-Import Job start. jobID:" + getJobIdForLog());
			ConnectObject exp = ConnectObjectManager.getConnectObject(exportConnectObjectId);
			ConnectObject imp = ConnectObjectManager.getConnectObject(importConnectObjectId);
			src = DBUtilManager.getConnection(exp);
			// PostgreSQLはトランザクション内でのみフェッチサイズ単位に取得する
			src.setAutoCommit(false);
			dest = DBUtilManager.getConnection(imp);
			// With auto-commit off, the inserted rows of a table become permanent only at the
			// commit at the end of migrate().
			dest.setAutoCommit(false);
			String outputDir = StringUtil.getDirPath(Constants.SQL_COMMAND_PATH) + "expimp/" + jobId;
			// Creates the folder and any parents; an existing folder is left as it is.
			new File(outputDir).mkdirs();
			for (Map<String, String> table : exportTables) {
				DBObject srcObject = exp.getObject(table.get("dbObjectId"));
				if (srcObject == null) {
					// Thrown inside the try, so it is caught below, logged and turned into
					// errorCode; tables handled before this entry are already committed.
					throw new IllegalArgumentException("dbObjectId " + table.get("dbObjectId") + " is not in datasource " + exportConnectObjectId);
				}
				// The dropTable attribute counts as true only for the text true in any letter
				// case; a missing attribute gives false, because equalsIgnoreCase(null) returns
				// false.
				migrate(table.get("exportTableId"), srcObject, "true".equalsIgnoreCase(table.get("dropTable")),
						exp, imp, src, dest, outputDir, jobLogger);
			}
			jobLogger.info("Export-Import Job end. jobID:" + getJobIdForLog() + " time: "
					+ CommonUtils.formatTime(System.currentTimeMillis() - startTime));
			return successCode;
		} catch (Exception e) {
			jobLogger.error("Export-Import Job failed. jobID:" + getJobIdForLog(), e);
			// Any failure, from an unknown table definition to a SQL error, becomes errorCode, and
			// the stack trace goes only to the job log.
			return errorCode;
		} finally {
			if (src != null) src.close();
			if (dest != null) dest.close();
			LoggingManager.finalizeJobLogger(jobLogger);
		}
	}

	/**
	 * 1テーブルを移行します。
	 */
	private void migrate(String exportTableId, DBObject srcObject, boolean dropTable, ConnectObject exp,
			ConnectObject imp, Connection src, Connection dest, String outputDir, Logger jobLogger) throws Exception {
		SQLCreatorDAO srcDAO = DBUtilManager.getSQLCreatorDAO(exp.getDb());
		SQLCreatorDAO destDAO = DBUtilManager.getSQLCreatorDAO(imp.getDb());
		SQLCreatorTemplates srcTemplates = DBUtilManager.getSQLCreatorTemplates(exp.getDb());
		SQLCreatorTemplates destTemplates = DBUtilManager.getSQLCreatorTemplates(imp.getDb());
		DBUtil srcUtil = DBUtilManager.getDBUtil(exp.getDb());
		DBUtil destUtil = DBUtilManager.getDBUtil(imp.getDb());
		// The destination definition is the source definition with its types mapped for the
		// destination database; its name without the schema is used both to look up and to name
		// the table.
		DBObject destObject = CommonUtils.convertDBObject(srcObject, exp.getDb(), imp.getDb());
		String tableName = SQLCreatorDAO.eliminateSchemaName(destObject.dbObjectName);
		// The indexes come from the converted definition, so the same list drives both dropping
		// the old indexes and creating them again after loading.
		List<DBIndex> indexes = destObject.getIndexList();
		jobLogger.info("Table " + srcObject.dbObjectName + " -> " + tableName);

		String selectSQL = readScript(srcDAO.generateSelectAllScriptFile(jobId, exportTableId, srcObject, outputDir, srcTemplates), jobLogger);
		// Closing this statement also closes its result set, so every row must be read inside this
		// block.
		try (Statement select = src.createStatement()) {
			// With a fetch size of 1000 the driver can read the source rows in chunks instead of
			// loading them all at once.
			select.setFetchSize(BATCH_SIZE);
			ResultSet rs = select.executeQuery(selectSQL);

			// 移行先テーブルの準備
			boolean exists = DBUtilManager.isTableExist(tableName, dest, imp);
			// If the table exists and is to be kept, all its rows are removed and each index of
			// the definition that already exists is dropped, so the index loop after loading can
			// create them again without finding them present.
			if (exists && !dropTable) {
				execute(dest, destDAO.generateTruncateScriptFile(jobId, exportTableId, destObject, outputDir, destTemplates), jobLogger);
				for (DBIndex index : indexes) {
					if (destUtil.isIndexExist(tableName, index.dbIndexName, dest)) {
						execute(dest, destDAO.generateDropIndexScriptFile(jobId, exportTableId, index, outputDir, destTemplates), jobLogger);
					}
				}
			} else {
				// Otherwise an existing table is dropped first, and in both of these cases the
				// table is then created from the converted definition.
				if (exists) {
					execute(dest, destDAO.generateDropTableScriptFile(jobId, exportTableId, destObject, outputDir, destTemplates), jobLogger);
				}
				execute(dest, destDAO.generateCreateImportTableScriptFile(jobId, exportTableId, destObject, outputDir, destTemplates), jobLogger);
			}

			// 全行の移行
			String insertSQL = readScript(destDAO.generateInsertTableScriptFile(jobId, exportTableId, destObject, outputDir, destTemplates), jobLogger);
			// Parameters are bound by position from 1 to columnCount, so the insert script's
			// placeholders must follow the column order of the select script.
			int columnCount = rs.getMetaData().getColumnCount();
			long count = 0;
			try (PreparedStatement insert = dest.prepareStatement(insertSQL)) {
				while (rs.next()) {
					for (int i = 1; i <= columnCount; i++) {
						// Each value is first passed through the source database's convertSQLType
						// and then bound.
						insert.setObject(i, srcUtil.convertSQLType(rs.getObject(i)));
					}
					insert.addBatch();
					// Flushes every 1000 rows. For 2500 rows, batches run after rows 1000 and
					// 2000, and the final executeBatch below sends the last 500; it sends an empty
					// batch when the count is zero or an exact multiple.
					if (++count % BATCH_SIZE == 0) {
						insert.executeBatch();
					}
				}
				insert.executeBatch();
			}
			jobLogger.info(count + " rows copied.");
		}

		// 索引の作成
		for (DBIndex index : indexes) {
			// Indexes are created only after all rows are in the table.
			execute(dest, destDAO.generateCreateIndexScriptFile(jobId, exportTableId, index, outputDir, destTemplates), jobLogger);
		}
		// The destination is committed first, so the copy is kept once this commit succeeds;
		// committing the source then ends the transaction the select ran in.
		dest.commit();
		src.commit();
	}

	/** スクリプト（カスタマイズしたファイルがあればそれ）を読み込みます。 */
	private String readScript(String path, Logger jobLogger) throws Exception {
		// Reads the customized copy of the file when one exists, trims the surrounding whitespace
		// and logs the path together with the full SQL text.
		String sql = FileUtil.readCustomFile(path, Constants.CUSTOMIZED_FILE_SUFFIX).trim();
		jobLogger.info(path + ": " + sql);
		return sql;
	}

	/** スクリプトを実行します。 */
	private void execute(Connection conn, String path, Logger jobLogger) throws Exception {
		try (Statement stmt = conn.createStatement()) {
			// The whole trimmed script is passed to a single Statement.execute call.
			stmt.execute(readScript(path, jobLogger));
		}
	}
}
