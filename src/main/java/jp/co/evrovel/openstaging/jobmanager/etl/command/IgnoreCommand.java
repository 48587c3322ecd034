/*
 * Does nothing when executed and throws nothing, so running it counts as success.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.command;

import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;

import org.apache.log4j.Logger;

/**
 * 未知の種別のコマンド。Commands.addCommand で捨てられるため実行されない。
 */
public class IgnoreCommand extends Command {

	public void execute(ETLJob job, Logger jobLogger) {
	}
}
