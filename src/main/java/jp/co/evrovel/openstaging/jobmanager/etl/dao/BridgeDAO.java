/*
 * Reads SQL for bridge steps from the script files named by a command's target work objects.
 * recreateTempTable loads the create script and hands it to UtilDAO.recreateTable, which drops and
 * recreates the temp table. getInsertSQL returns the insert script text. The protected jobLogger,
 * shared with subclasses, must be assigned before recreateTempTable runs, because it is
 * dereferenced without a null check.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.dao;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.FileUtil;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.jobmanager.etl.command.Command;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;

import org.apache.log4j.Logger;

public class BridgeDAO {


	protected Logger jobLogger = null;
	
	protected void recreateTempTable(ETLJob job, Command command,
			Connection targetConn,ConnectObject connectObject
			) throws IOException, SQLException {
		String tableName = command.getTargetWorkObjects().getTempTableName() ;
		String createScriptFile =  command.getTargetWorkObjects().getCreateScriptFile();
		String createSQL = FileUtil.readCustomFile(createScriptFile, Constants.CUSTOMIZED_FILE_SUFFIX);
		Logger logger = null;
		// Job logging is passed on only when log4j INFO is enabled and the job enables level-3
		// logging. Otherwise the null logger suppresses UtilDAO's per-job messages, while its
		// errors still propagate.
		if (jobLogger.isInfoEnabled() && job.isLogLevel3Enabled()) {
			logger = jobLogger;
		}
		UtilDAO.recreateTable(tableName, createSQL,targetConn,connectObject,logger);
	}
	
	/**
	 * DB要素用insert文をスクリプトファイルから取得する
	 * @param command
	 * @param columnCount
	 * @return
	 * @throws IOException
	 */
	protected String getInsertSQL(Command command, int columnCount) throws IOException {
		String insertScriptFile =  command.getTargetWorkObjects().getInsertScriptFile() ;
		return FileUtil.readCustomFile(insertScriptFile, Constants.CUSTOMIZED_FILE_SUFFIX);
	}
}
