/*
 * Maps each WorkFlow/WorkObject element's workType attribute to a work object class and builds it
 * from the element's attributes. It rejects the result if its workObjectId is null or empty. The
 * chosen class later decides which item class ItemObjectCreationFactory builds for its Items.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.dao;

import jp.co.evrovel.openstaging.exception.JobXMLParseException;
import jp.co.evrovel.openstaging.jobmanager.etl.model.CSVBridgeWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ConfirmTableWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.CustomScriptWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.DBBridgeWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ExtractWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.IgnoreWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TableViewWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TempTableWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TransformWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObject;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

class WorkObjectCreationFactory extends AbstractObjectCreationFactory {
    public Object createObject( final Attributes attrs ) throws Exception{
    	WorkObject wo = null;
    	
    	String taskType = attrs.getValue("workType");
    	// A missing workType yields an IgnoreWorkObject rather than an error, so only the ID check
    	// below can reject the element.
    	if(taskType!=null){
    		// compareTo(...)==0 is an exact, case-sensitive match. For example, workType "Load" or
    		// "extract " matches nothing and falls through to IgnoreWorkObject.
    		if(taskType.compareTo("extract")==0){
    			wo = new ExtractWorkObject(attrs);
    		
    		}else if(taskType.compareTo("jdbcbridge")==0){
    			wo = new DBBridgeWorkObject(attrs);
    		
    		}else if(taskType.compareTo("csv")==0){
    			wo = new CSVBridgeWorkObject(attrs);
    		
    		}else if(taskType.compareTo("transform")==0){
    			wo = new TransformWorkObject(attrs);
    		
    		}else if ((taskType.compareTo("load")==0)
    				||(taskType.compareTo("dimensionload")==0)
    				||(taskType.compareTo("factload")==0)
    				){
    			// The three load variants, load, dimensionload and factload, all share
    			// LoadWorkObject and therefore also share LoadItem items.
    			wo = new LoadWorkObject(attrs);
    		
    		}else if(taskType.compareTo("lookup")==0){
    			wo = new LookupWorkObject(attrs);
    		
    		}else if(taskType.compareTo("tableview")==0){
    			wo = new TableViewWorkObject(attrs);

    		}else if(taskType.compareTo("temptable")==0){
    			wo = new TempTableWorkObject(attrs);
    	        
    		}else if(taskType.compareTo("customscript")==0){
    			wo = new CustomScriptWorkObject(attrs);

    		}else if(taskType.compareTo("confirmtable")==0){
    			wo = new ConfirmTableWorkObject(attrs);
    			
    		}else{
    			wo = new IgnoreWorkObject(attrs);
    		}
    	
    	} else {
    		wo = new IgnoreWorkObject(attrs);
    	}
    	
    	// The check runs after construction on every branch, including ignored types. Even an
    	// unrecognised work object needs a non-empty ID, or the whole job file fails to parse and
    	// getJobList skips it.
    	if(wo.workObjectId==null || wo.workObjectId.length()==0){
			throw new JobXMLParseException("不正なIDを持つWorkObjectが存在しています");
		}
    	
    	return wo;
    }
}
