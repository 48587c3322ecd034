/*
 * Describes one selected column: position, source object and column, CSV column, alias, select,
 * order and group text, and where clauses keyed by number. It is built from SAX attributes or
 * empty with defaults. addWhereClause must run before setWhereClause, since it sets the number the
 * clause is stored under.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class SelectItem {
	/**
	 * index
	 * int	
	 * インデックス
	 */
	public int index = -1;
	
	/**
	 * dbObjectId
	 * String
	 * DBオブジェクトID
	 */
	public  String dbObjectId = "";
	
	/**
	 * dbColumnId
	 * String
	 * DBカラムID
	 */
	public String dbColumnId = "";
	
	/**
	 * csvNo
	 * String
	 * CSV列番号
	 */
	public String csvNo = "";
	
	
	/**
	 * Stays true when the extract attribute is absent; any present value other than true, in any
	 * case, turns it false.
	 */
	public boolean extract = true;
	/**
	 * anotherName
	 * String
	 * エイリアス
	 */
	public String anotherName = "";
	
	/**
	 * selectClause
	 * String
	 * Select文
	 */
	public String selectClause = "";
	
	/**
	 * selectFlg
	 * boolean
	 * 抽出実行判定
	 */
	public boolean selectFlg = true;
	/**
	 * orderBy
	 * String
	 * OrderBy文
	 */
	public String orderBy = "";
	
	
	/**
	 * orderByNo
	 * int
	 * 順序no
	 */
	public int orderByNo = -1;
	
	/**
	 * groupByFlg
	 * String
	 * 集約列判定
	 */
	public String groupByFlg = "";
	
	/**
	 * groupBy
	 * String
	 * GroupBy文
	 */
	public String groupBy = "";
	
	/**
	 * _whereClauseNo
	 * int
	 * 登録識別子
	 */
	protected int _whereClauseNo = -1;
	
	/**
	 * whereClauses
	 * <whereClauseNo, Where文>
	 */
	protected HashMap<Integer, String> whereClauses = new HashMap<Integer, String>();
	
	SelectItem(){
		
	}
	public SelectItem(Attributes attrs){
		// A missing or non-numeric index throws NumberFormatException.
		this.index = Integer.parseInt(attrs.getValue("index"));
		this.dbObjectId = attrs.getValue("dbObjectId");
		this.dbColumnId = attrs.getValue("dbColumnId");
		this.csvNo = attrs.getValue("csvNo");
		String buf = attrs.getValue("extract");
		if(buf != null){
			this.extract = new Boolean(buf).booleanValue();
		}
	}
	
	public void addSelectClause(HashMap<String, String> attr){
		this.anotherName = attr.get("anotherName");
		String flg = attr.get("selectFlg");
		if(flg != null){
			// Only False, in any case, clears selectFlg; other values leave it unchanged, so it
			// never returns to true here.
			if(flg.compareToIgnoreCase("False")==0){
				this.selectFlg = false;
			}
		}
	}
	
	public void setSelectClause(String selectClause){
		this.selectClause = selectClause;
	}
	
	public void setOrderBy(String orderBy){
		this.orderBy = orderBy;
	}
	
	public void setGroupBy(String groupBy){
		this.groupBy = groupBy;
	}
	
	public void addGroupBy(HashMap<String, String> groupBy){
		this.groupByFlg = groupBy.get("groupByFlg");
	}
	
	public void setWhereClause(String clause){
		if(clause.length()>0){
			// Stored under the number last set by addWhereClause, or -1 if none was set; an empty
			// clause is dropped and a repeated number replaces the earlier text.
			this.whereClauses.put(new Integer(this._whereClauseNo), clause);
		}
	}
	
	public void addWhereClause(HashMap<String, String> attr){
		
		String buf = attr.get("index");
		if(buf == null){
			// Falls back to the no key when index is absent; if both are absent, parseInt throws.
			buf = attr.get("no");
		}
		this._whereClauseNo=Integer.parseInt(buf);
	}
	
	public HashMap getWhereClauses(){
		return this.whereClauses;
	}
	
	public void setType(String type){
		// Writes into orderBy, overwriting any text set by setOrderBy.
		this.orderBy = type;
	}
	
	public void setOrderByNo(String orderByNo){
		try{
			// Null, empty or non-numeric input leaves orderByNo unchanged, -1 by default.
			if(orderByNo.length()>0){			
				this.orderByNo=Integer.parseInt(orderByNo);
			}
		}
		catch(Exception e){			
		}
	}
	
	public String getCsvNo(){
		return this.csvNo;
	}
	public boolean getExtract(){
		return this.extract;
	}
}
