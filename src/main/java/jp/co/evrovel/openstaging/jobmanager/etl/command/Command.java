/*
 * Base class for every step a job runs. Each subclass implements execute and reads what it needs
 * from three work-object groups: source, execute and target. The groups start as empty objects, so
 * a getter returns null only after a setter has been given null.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.command;

import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;
import jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObjects;

import org.apache.log4j.Logger;

/**
 * ジョブの実行単位（コマンド）。入力・実行・出力のワークオブジェクト群を持つ。
 */
public abstract class Command {

	/** 入力ワークオブジェクト群 */
	private WorkObjects sourceWorkObjects = new WorkObjects();
	/** 実行ワークオブジェクト群 */
	private WorkObjects executeWorkObjects = new WorkObjects();
	/** 出力ワークオブジェクト群 */
	private WorkObjects targetWorkObjects = new WorkObjects();

	/**
	 * コマンドを実行する。失敗した場合は例外を投げる。
	 * @param job ジョブ
	 * @param jobLogger ジョブログ
	 * @throws Exception 実行に失敗した場合
	 */
	public abstract void execute(ETLJob job, Logger jobLogger) throws Exception;

	public WorkObjects getSourceWorkObjects() {
		return sourceWorkObjects;
	}

	/**
	 * Replaces the group by reference, with no copy, so later changes to the passed object are
	 * visible through this command. The other two setters behave the same way.
	 */
	public void setSourceWorkObjects(WorkObjects sourceWorkObjects) {
		this.sourceWorkObjects = sourceWorkObjects;
	}

	public WorkObjects getExecuteWorkObjects() {
		return executeWorkObjects;
	}

	public void setExecuteWorkObjects(WorkObjects executeWorkObjects) {
		this.executeWorkObjects = executeWorkObjects;
	}

	public WorkObjects getTargetWorkObjects() {
		return targetWorkObjects;
	}

	public void setTargetWorkObjects(WorkObjects targetWorkObjects) {
		this.targetWorkObjects = targetWorkObjects;
	}
}
