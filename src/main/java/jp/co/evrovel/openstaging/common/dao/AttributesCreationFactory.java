/*
 * Turns an element's SAX attributes into a HashMap from qualified name to value, for use by a
 * Digester rule.
 */
package jp.co.evrovel.openstaging.common.dao;

import java.util.HashMap;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * key value形式のタグにはめるファクトリ
 */
public class AttributesCreationFactory extends AbstractObjectCreationFactory {

	public Object createObject(Attributes attributes) throws Exception{

		HashMap attrs=new HashMap();

		for(int i=0;;i++){

			String key=attributes.getQName(i);

			// SAX returns null for an index past the last attribute, and that null ends the loop.
			if(key==null) return attrs;

			String value=attributes.getValue(i);

			attrs.put(key,value);
		}
	}
}
