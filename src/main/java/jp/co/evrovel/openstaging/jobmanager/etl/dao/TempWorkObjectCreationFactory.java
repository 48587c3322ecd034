/*
 * Builds a TempWorkObject for each Next or Previous DAG link element. It rejects one whose
 * workObjectId is null or empty, which aborts that job file's parse.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.dao;

import jp.co.evrovel.openstaging.exception.JobXMLParseException;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TempWorkObject;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

class TempWorkObjectCreationFactory extends AbstractObjectCreationFactory {
    public Object createObject( final Attributes attrs ) throws Exception{

    	TempWorkObject wo = new TempWorkObject(attrs);

    	if(wo.workObjectId==null || wo.workObjectId.length()==0){
			throw new JobXMLParseException("不正なIDを持つNext/Previous WorkObjectが存在しています");
		}
    	
    	return wo;
    }
}
