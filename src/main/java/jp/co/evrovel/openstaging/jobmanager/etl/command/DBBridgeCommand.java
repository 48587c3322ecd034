/*
 * Copies rows from a table on the source connection into a temporary table on the target
 * connection by delegating to BridgeExecuteDAO with this command's work-object groups.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.command;

import jp.co.evrovel.openstaging.jobmanager.etl.dao.BridgeExecuteDAO;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;

import org.apache.log4j.Logger;

/**
 * JDBCブリッジコマンド。入力の接続のテーブルを出力先の接続の一時テーブルに複写する。
 */
public class DBBridgeCommand extends Command {

	public void execute(ETLJob job, Logger jobLogger) throws Exception {
		new BridgeExecuteDAO(jobLogger).executeDBBridge(job, this);
	}
}
