package jp.co.evrovel.openstaging.jobmanager.etl.command;

import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;

import org.apache.log4j.Logger;

/**
 * CSVブリッジコマンド。
 */
public class CSVBridgeCommand extends Command {

	public void execute(ETLJob job, Logger jobLogger) throws Exception {
		throw new UnsupportedOperationException("CSVブリッジコマンドは未実装です");
	}
}
