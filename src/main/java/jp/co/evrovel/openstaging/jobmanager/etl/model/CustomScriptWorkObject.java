/*
 * Extract work object that carries either an inline script or a script file path, together with
 * the script type and a remote connect number. getExecuteScript requires exactly one source to be
 * given and returns the script text, reading it through FileUtil.readFile when the path is the
 * source.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.io.IOException;

import jp.co.evrovel.openstaging.common.FileUtil;

import org.xml.sax.Attributes;

public class CustomScriptWorkObject extends ExtractWorkObject {
	/**
	 * These are the values expected in scriptType; the setter stores any string without checking
	 * it against them.
	 */
	public static final String scriptTypeValue_SQL = "SQL";
	public static final String scriptTypeValue_Shell = "Shell";
	
	//SQLまたはシェル
	private String scriptType = null;
	
	//スクリプトファイルのパス
	private String scriptFilePath = null;
	
	//SQL直接記述用スクリプト
	private String customScript = null;
	
	//シェルを実行するRemoteコネクトNo
	private int connectNo=-1;

	public CustomScriptWorkObject(Attributes attrs) {
		super(attrs);
	}
	
	/**
	 * スクリプトファイルまたは直接入力されたスクリプトを提供する
	 * @return スクリプトファイルまたは直接入力されたスクリプト
	 * @throws IOException
	 */
	public String getExecuteScript() throws IOException{
		// The checks use "".equals, so a null field counts as given: both fields must be set,
		// exactly one of them to "", or IllegalStateException is thrown. For example, customScript
		// "" with path "a.sql" returns the file text, while both fields left null throws.
		if("".equals(customScript)&&"".equals(scriptFilePath)){
			/*スクリプトが未指定、もしくは双方指定*/
			throw new IllegalStateException();
		}else if(!"".equals(customScript)&&!"".equals(scriptFilePath)){
			/*スクリプトが未指定、もしくは双方指定*/
			throw new IllegalStateException();
		}else{
			if(!"".equals(customScript)){
				//スクリプト優先
				return customScript;
			}else if(!"".equals(scriptFilePath)){
				return FileUtil.readFile(scriptFilePath);
			}else{
				throw new IllegalStateException();
			}
		}
		
	}
	
	public void setCustomScript(String customScript) {
		this.customScript= customScript;
	}
	
	public void setScriptFilePath(String scriptFilePath) {
		this.scriptFilePath = scriptFilePath;
	}
	
	public void setScriptType(String scriptType){
		this.scriptType=scriptType;
	}
	
	public void setConnectNo(int connectNo){
		this.connectNo=connectNo;
	}
	
	public String getCustomScript() {
		return customScript;
	}
	public String getScriptFilePath(){
		return scriptFilePath;
	}
	public String getScriptType(){
		return scriptType;
	}
	public int getConnectNo(){
		return connectNo;
	}
}
