package jp.co.evrovel.openstaging.jobmanager.etl.model;

import org.xml.sax.Attributes;

/**
 * ToTableAction
 * 存在しないレコードのテーブル出力アクション
 *
 */
public class ToTableAction extends RemoveAction{

	/**
	 * executeActionFLG
	 *  boolean
	 *  アクション実行判定
	 */
	private boolean executeActionFLG = true;
	
	/**
	 * dbObjectId
	 * String
	 * 出力テーブルのDBオブジェクトID
	 */
	public String dbObjectId = "";
	
	/**
	 * コンストラクター
	 * @param attrs
	 */
	public ToTableAction(Attributes attrs){
		super(attrs);
		
		this.dbObjectId = attrs.getValue("dbObjectId");
		// Reads the same "execute" attribute as the superclass into an independent flag. Only
		// "false" in any case clears it.
		String buf = attrs.getValue("execute");
		if(buf != null){
			if(buf.equalsIgnoreCase("false")){
				this.executeActionFLG=false;
			}
		}
	}
	
	/**
	 * アクション実行判定を設定する
	 * @param flg
	 */
	public void setExecuteActionFLG(String flg){
		// null or any value but "true" in any case gives false.
		this.executeActionFLG = Boolean.valueOf(flg).booleanValue();
	}
	
	/** execute
	 * true; 実行する
	 * false; 実行しない
	 * @return boolean
	 */
	public boolean getExecuteActionFLG(){
		return this.executeActionFLG;
	}
	
}
