/*
 * Pairs an index read from attributes with SQL text set afterwards.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import org.xml.sax.Attributes;

public class TransformItem {
	/**
	 * index
	 * int	
	 * インデックス
	 */
	public int index = -1;
	
	/**
	 * sql
	 * String
	 * 実行SQL
	 */
	public String sql="";
	
	public TransformItem(Attributes attrs){
		// A missing or non-numeric index throws NumberFormatException.
		this.index = Integer.parseInt(attrs.getValue("index"));
	}
	
	public void setSql(String sql){
		this.sql = sql;
	}
}
