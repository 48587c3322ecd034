/*
 * Abstract base, holding no state, for actions on records that do not exist.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

public abstract class NoExistRecordsAction {
	protected NoExistRecordsAction(){
		
	}
}
