/*
 * Turns a job into its ordered list of commands; ETLJob.execute iterates the result and runs each
 * command.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.command;

import jp.co.evrovel.openstaging.jobmanager.etl.model.Commands;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;
import jp.co.evrovel.openstaging.sqlmanager.dao.CommandCreatorDAO;

/**
 * ジョブからコマンド実行リストを取得する。
 */
public class CommandHandler {

	private CommandHandler() {
	}

	/**
	 * ジョブのスクリプトとコマンドファイルを生成し、読み込んだコマンド実行リストを返す。
	 * @param job ジョブ
	 * @return コマンド実行リスト
	 * @throws Exception 生成・読込に失敗した場合
	 */
	public static Commands getCommands(ETLJob job) throws Exception {
		// All the work, including creating the scripts and reading the command file, is done by
		// CommandCreatorDAO.
		return CommandCreatorDAO.createCommands(job);
	}
}
