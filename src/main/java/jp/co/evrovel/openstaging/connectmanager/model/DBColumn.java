/*
 * Holds one column definition: id, position number, name, data type, length, and primary-key and
 * not-null flags. The values come from XML attributes or from constructor arguments.
 */
package jp.co.evrovel.openstaging.connectmanager.model;

import org.xml.sax.Attributes;

public class DBColumn {
	public String dbColumnId="";
	public int dbColumnNo=0;
	public String dbColumnName="";
	public String dataType="";
	/**
	 * Stored as text. It stays "-1" when the dataLength attribute is missing or is the word "null"
	 * in any case, so "NULL" also keeps "-1".
	 */
	public String dataLength="-1";
	public boolean pk = false;
	public boolean notNull = false;

	public DBColumn(Attributes attrs){
		dbColumnId = attrs.getValue("dbColumnId");
		// Integer.parseInt throws NumberFormatException when the dbColumnNo attribute is missing
		// or not a whole number.
		dbColumnNo = Integer.parseInt(attrs.getValue("dbColumnNo"));
		dbColumnName = attrs.getValue("dbColumnName");
		dataType = attrs.getValue("dataType");

		String _dataLength = attrs.getValue("dataLength");
		if(_dataLength != null && ! _dataLength.equalsIgnoreCase("null")){
			dataLength = _dataLength;
		}

		String _pk = attrs.getValue("primaryKey");
		// Any value other than "true" in some case, including a missing attribute, leaves the flag
		// false. notNull below follows the same rule.
		if("true".equalsIgnoreCase(_pk)){
			pk = true;
		}

		notNull = "true".equalsIgnoreCase(attrs.getValue("notNull"));
	}

	/**
	 * This overload leaves notNull false. It takes the name before the number, while the
	 * seven-argument constructor takes the number first.
	 */
	public DBColumn(String dbColumnId, String dbColumnName, int dbColumnNo, 
			String dataType, String dataLength, boolean pk){
		this.dbColumnId = dbColumnId;
		this.dbColumnName = dbColumnName;
		this.dbColumnNo = dbColumnNo;
		this.dataType = dataType;
		this.dataLength = dataLength;
		this.pk = pk;
	}

	public DBColumn(String dbColumnId, int dbColumnNo, String dbColumnName, 
			String dataType, String dataLength, boolean pk, boolean notNull){
		this.dbColumnId = dbColumnId;
		this.dbColumnNo = dbColumnNo;
		this.dbColumnName = dbColumnName;
		this.dataType = dataType;
		this.dataLength = dataLength;
		this.pk = pk;
		this.notNull = notNull;

	}
	public boolean equals(Object object){
		if(object == null || ! (object instanceof DBColumn)){
			return false;
		}

		DBColumn column = (DBColumn) object;
		// The id is compared case-sensitively, and the name, type and length ignore case. For
		// example, columns named "Code" and "CODE" with otherwise equal fields are equal.
		boolean idEquals = dbColumnId == null ? column.dbColumnId == null : dbColumnId.equals(column.dbColumnId);
		boolean noEquals = dbColumnNo == column.dbColumnNo; 	
		boolean nameEquals = dbColumnName == null ? column.dbColumnName == null : dbColumnName.equalsIgnoreCase(column.dbColumnName);
		boolean typeEquals = dataType == null ? column.dataType == null : dataType.equalsIgnoreCase(column.dataType);
		boolean lengthEquals = dataLength == null ? column.dataLength == null : dataLength.equalsIgnoreCase(column.dataLength);
		boolean notNullEquals = notNull == column.notNull;
		boolean pkEquals = pk == column.pk;
		if(idEquals && noEquals && nameEquals && typeEquals && lengthEquals && notNullEquals && pkEquals){
			return true;
		}
		return false;
	}


	/**
	 * Uses only id and name, the name upper-cased to agree with the case-insensitive comparison in equals.
	 */
	public int hashCode(){
		int hashCode = 0;
		hashCode += dbColumnId == null ? 0 : dbColumnId.hashCode();
		hashCode += dbColumnName == null ? 0 : dbColumnName.toUpperCase().hashCode();
		return hashCode;
	}

}
