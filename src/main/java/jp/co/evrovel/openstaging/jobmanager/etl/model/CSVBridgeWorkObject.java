/*
 * Extract work object describing a CSV source: file name, character code, title-row flag,
 * delimiter, quote character, and record skip and limit counts. The numeric setters take attribute
 * text and ignore empty strings, so the defaults survive. getColumnExtractFLGArray turns the
 * inherited select items into one extract flag per column.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.ArrayList;
import java.util.List;

import jp.co.evrovel.openstaging.common.StringUtil;

import org.xml.sax.Attributes;

public class CSVBridgeWorkObject extends ExtractWorkObject {
	//csvファイル名
	private String csvFile = null;
	//文字コード
	private String charactorCode = null;
	//deta行スキップ数
    private int skipRecords = 0; 
    //最大deta行読み込み数
    private int maxRecords = -1; 
    //変換元カラムタイトル行フラグ
    private boolean hasTitleRow = true; 
    //区切り文字
	private String delimiter = ",";
	//クオーテーション文字
	private char quote ='"';
	
	public CSVBridgeWorkObject(Attributes attrs) {
		super(attrs);
	}
	
	/**
	 * Builds a new list on each call with one getExtract value per select item, in ascending index
	 * order because getItemList reads a TreeMap. For example, items added as index 2 (true) and
	 * then index 1 (false) give [false, true].
	 */
	public List<Boolean> getColumnExtractFLGArray(){
		List<Boolean>  columnExtractFLGArray=new ArrayList<Boolean>();
		List<SelectItem> selectItems= getItemList();
		for(SelectItem si:selectItems){
			columnExtractFLGArray.add(si.getExtract());
		}
		return columnExtractFLGArray;
	}
	
	public String getCsvFile() {
		return csvFile;
	}
	
	public String getCharactorCode(){
		return charactorCode; 
	}
	public boolean hasTitleRow(){
		return hasTitleRow; 
	}
	
	public int getMaxRecords()
	{
		return maxRecords;
	}	

	public int getSkipRecords()
	{
		return skipRecords;
	}	

	/**
	 * Converts the delimiter string to a single char through StringUtil.stringToChar; getDelimiter
	 * returns the raw string.
	 */
	public char getCharDelimiter() {
		return StringUtil.stringToChar(delimiter);
	}
	
	public String getDelimiter() {
		return delimiter;
	}
	
	public char getQuote() {
		return quote;
	}

	public void setCsvFile(String csvFile) {
		this.csvFile = csvFile;
	}
	
	public void setCharactorCode(String charactorCode){
		this.charactorCode=charactorCode; 
	}
	
	public void setHasTitleRow(boolean hasTitleRow){
		this.hasTitleRow=hasTitleRow; 
	}
	
	/**
	 * Needs a non-null argument. Empty text keeps the current value (default -1); any other text
	 * must parse as an int, or Integer.parseInt throws NumberFormatException.
	 */
	public void setMaxRecords(String maxRecords)
	{
		if (0 < maxRecords.length()) {
			this.maxRecords = Integer.parseInt(maxRecords);
		}
	}	

	/**
	 * Follows the same rule as setMaxRecords: empty text keeps the default of 0, and other text is
	 * parsed as an int.
	 */
	public void setSkipRecords(String skipRecords)
	{
		if (0 < skipRecords.length()) {
			this.skipRecords = Integer.parseInt(skipRecords);
		}
	}
	
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
	public void setQuote(char quote) {
		this.quote = quote;
	}
}
