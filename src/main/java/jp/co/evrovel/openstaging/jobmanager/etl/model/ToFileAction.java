package jp.co.evrovel.openstaging.jobmanager.etl.model;

import org.xml.sax.Attributes;

/**
 * ToFileAction
 * 存在しないレコードのファイル出力アクション
 *
 */
public class ToFileAction extends RemoveAction{

	/**
	 * executeActionFLG
	 *  boolean
	 *  アクション実行判定
	 */
	private boolean executeActionFLG = true;
	
	/**
	 * file
	 * String
	 * 出力ファイル名
	 */
	private String file = "";
	
	/**
	 * appendFLG
	 * boolean
	 * ファイル追記判定
	 */
	private boolean appendFLG = true;


	/**
	 * コンストラクタ
	 * @param attr
	 */
	public ToFileAction(Attributes attr){		
		// super reads the same "execute" attribute into the inherited execute field.
		// executeActionFLG is a separate flag with the opposite default.
		super(attr);
		// Absent or any value but "false" keeps executeActionFLG true.
		String buf = attr.getValue("execute");
		if(buf != null){
			if(buf.equalsIgnoreCase("false")){
				this.executeActionFLG=false;
			}
		}	
		// appendFLG defaults to true, and only "false" in any case turns it off.
		buf = attr.getValue("appendFLG");
		if(buf != null){
			if(buf.equalsIgnoreCase("false")){
				this.appendFLG=false;
			}
		}
	}
	
	/**
	 * setFile
	 * ファイル名を設定する
	 * @param file
	 */
	public void setFile(String file){
		this.file = file;
	}
	
	/**
	 * setAppendFLG
	 * ファイルの追記方法を設定する
	 * @param appendFLG
	 */
	public void setAppendFLG(String appendFLG){
		// Boolean.valueOf gives true only for "true" in any case. null or any other text gives
		// false, unlike the constructor, where only "false" clears it.
		this.appendFLG = Boolean.valueOf(appendFLG).booleanValue();
	}
	
	/**
	 * executeActionFLG
	 * アクション実行判定
	 * @param executeActionFLG
	 */
	public void setExecuteActionFLG(String executeActionFLG){
		// Same rule: null or anything but "true" gives false.
		this.executeActionFLG = Boolean.valueOf(executeActionFLG).booleanValue();
	}
	
	/**
	 * getFile
	 * ファイル名の取得
	 * @return String
	 */
	public String getFile(){
		return this.file;
	}
	public boolean getAppendFLG(){
		return this.appendFLG;
	}
	/**
	 * getExecuteActionFLG
	 * アクション実行判定の取得
	 * @return boolean
	 */
	public boolean getExecuteActionFLG(){
		return this.executeActionFLG;
	}
}
