/*
 * Describes one function (format, name, introduction and parameter names) and offers setters only.
 * setParameterList stores the caller's list reference, so later changes to that list show here.
 */
package jp.co.evrovel.openstaging.sqlmanager.model;

import java.util.List;

/**
 * 関数の定義（書式、名前、説明、パラメータ）。
 */
public class Function {
	private String format;
	private String functionName;
	private String introduction;
	private List<String> parameterList;

	public void setFormat(String format) {
		this.format = format;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public void setParameterList(List<String> parameterList) {
		this.parameterList = parameterList;
	}
}
