/*
 * Concrete work object that adds no state of its own and exposes the inherited workObjectId field
 * through a public setter and getter.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import org.xml.sax.Attributes;

public class  BasicWorkObject extends WorkObject {
	public BasicWorkObject() {
		
	}
	public BasicWorkObject(Attributes attrs) {
		super(attrs);
	}
	public void setWorkObjectId(String workObjectId) {
		this.workObjectId = workObjectId;
	}
	public String getWorkObjectId() {
		return this.workObjectId;
	}
}
