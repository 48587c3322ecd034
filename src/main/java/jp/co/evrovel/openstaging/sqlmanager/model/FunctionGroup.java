/*
 * Names a group of Function definitions.
 */
package jp.co.evrovel.openstaging.sqlmanager.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 関数グループ（グループ名とその関数の一覧）。
 */
public class FunctionGroup {
	private String groupName;
	/**
	 * Starts empty, so a group that is never set holds no functions; setFunctionList replaces it
	 * with the list it is given.
	 */
	private List<Function> functionList = new ArrayList<Function>();

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setFunctionList(List<Function> functionList) {
		this.functionList = functionList;
	}
}
