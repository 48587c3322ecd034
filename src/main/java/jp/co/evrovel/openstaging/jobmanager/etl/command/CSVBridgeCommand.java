/*
 * Loads a CSV file into the target connection's temporary table by handing itself to
 * BridgeExecuteDAO, which reads the file path and bridge settings through the command's
 * work-object groups.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.command;

import jp.co.evrovel.openstaging.jobmanager.etl.dao.BridgeExecuteDAO;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;

import org.apache.log4j.Logger;

/**
 * CSVブリッジコマンド。CSVファイルを出力先の接続の一時テーブルに読み込む。
 */
public class CSVBridgeCommand extends Command {

	public void execute(ETLJob job, Logger jobLogger) throws Exception {
		new BridgeExecuteDAO(jobLogger).executeCSVBridge(job, this);
	}
}
