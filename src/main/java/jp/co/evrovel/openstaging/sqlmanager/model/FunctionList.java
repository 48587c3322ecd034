/*
 * Wraps the list of FunctionGroup entries.
 */
package jp.co.evrovel.openstaging.sqlmanager.model;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLプロパティファイルのFunctionListに定義された関数グループの一覧。
 */
public class FunctionList {
	/**
	 * Stays empty until setFunctionGroupList replaces it with the given list reference.
	 */
	private List<FunctionGroup> functionGroupList = new ArrayList<FunctionGroup>();

	public void setFunctionGroupList(List<FunctionGroup> functionGroupList) {
		this.functionGroupList = functionGroupList;
	}
}
