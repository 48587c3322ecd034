/*
 * Adds nothing to WorkObject; all state comes from its attribute constructor.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import org.xml.sax.Attributes;

public class TempWorkObject extends WorkObject{
	
	public TempWorkObject(Attributes attrs){
		super(attrs);
	}
}
