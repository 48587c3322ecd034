/*
 * Holds one ORDER BY entry in public mutable fields, all set by the constructor; OrderByComparator
 * sorts these by orderByNo.
 */
package jp.co.evrovel.openstaging.sqlmanager.dao;

/**
 * ORDER BY句の項目（名前、並び順の番号、ASC/DESC）。
 */
public class OrderByItem {
	public String name;
	public int orderByNo;
	public String orderBy;

	public OrderByItem(String name, int orderByNo, String orderBy) {
		this.name = name;
		this.orderByNo = orderByNo;
		this.orderBy = orderBy;
	}
}
