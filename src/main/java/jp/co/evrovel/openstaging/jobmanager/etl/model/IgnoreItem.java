/*
 * Placeholder item whose constructor reads no attributes and keeps no state.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import org.xml.sax.Attributes;

public class IgnoreItem {

	public IgnoreItem(Attributes attrs) {
	}
}
