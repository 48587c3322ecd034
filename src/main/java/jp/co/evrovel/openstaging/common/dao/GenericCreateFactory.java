/*
 * Creates, for a Digester rule, an instance of the class given at construction by calling that
 * class's public constructor that takes the element's SAX Attributes.
 */
package jp.co.evrovel.openstaging.common.dao;

import java.lang.reflect.Constructor;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

public class GenericCreateFactory extends AbstractObjectCreationFactory {

	Class cls;

	public GenericCreateFactory(Class cls){
		this.cls = cls;
	}

	public Object createObject(Attributes attributes) throws Exception{

		Class[] args = new Class[]{Attributes.class};

		// getConstructor throws NoSuchMethodException if the class has no such public constructor.
		Constructor constructor = this.cls.getConstructor(args);

		Object[] param = new Object[]{attributes};

		return constructor.newInstance(param);

	}
}
