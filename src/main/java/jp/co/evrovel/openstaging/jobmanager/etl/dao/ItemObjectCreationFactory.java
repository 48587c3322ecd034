/*
 * Chooses the item class for each Item element from the work object on top of the Digester stack.
 * Because Config and Items create no objects, that is always the enclosing work object.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.dao;

import jp.co.evrovel.openstaging.jobmanager.etl.model.ExtractWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.IgnoreItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.SelectItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TransformItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TransformWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObject;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

class ItemObjectCreationFactory extends AbstractObjectCreationFactory {
    public Object createObject( final Attributes attrs ) throws Exception{
    	
    	// The instanceof checks run in the order shown. Extract, transform, load and lookup work
    	// objects get their matching item types. Every other class, such as bridge or temp-table
    	// work objects, gets an IgnoreItem unless it extends one of those four.
    	WorkObject workObject =  (WorkObject)digester.peek();
    	if(workObject instanceof ExtractWorkObject) {
            return new SelectItem(attrs);
    		
    	} else if(workObject instanceof TransformWorkObject) {
            return new TransformItem(attrs);
    		
    	} else if(workObject instanceof LoadWorkObject) {
            return new LoadItem(attrs);
    		
    	} else if (workObject instanceof LookupWorkObject) {
            return new LookupItem(attrs);
    		
    		
    	} else {
            return new IgnoreItem(attrs);
    	}
    }
}
