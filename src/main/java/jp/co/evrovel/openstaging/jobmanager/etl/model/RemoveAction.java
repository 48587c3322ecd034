/*
 * Holds one flag, set from the execute attribute and true only when it equals true in any case.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import org.xml.sax.Attributes;

/**
 * RemoveAction
 * 存在しないレコードの削除アクション
 *
 */
public class RemoveAction extends NoExistRecordsAction{
	
	/**
	 * execute
	 * boolean
	 * 存在しなようレコードの実行判定
	 */
	public boolean execute = false;
	
	public RemoveAction(Attributes attrs){
		super();
		// An absent attribute yields null, so this throws.
		execute = attrs.getValue("execute").compareToIgnoreCase("true")==0?true:false;
	}
}
