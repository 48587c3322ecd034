/*
 * Parses ETL job XML into ETLJob object graphs with an Apache Commons Digester whose rules are all
 * registered in the constructor. Creation rules push the job, connections, work objects, items,
 * mappings, targets and DAG links onto the Digester stack as their elements open. Setter rules
 * copy element text or attributes into whatever object is on top. Set-next rules hand each
 * finished child to its parent when its element closes. getJobList runs the inherited parse over
 * each .xml file in one directory.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.dao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import jp.co.evrovel.openstaging.common.dao.AbstractDAO;
import jp.co.evrovel.openstaging.common.dao.AttributesCreationFactory;
import jp.co.evrovel.openstaging.common.dao.GenericCreateFactory;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;
import jp.co.evrovel.openstaging.jobmanager.etl.model.JobConnectObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadItemTarget;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupItemTarget;
import jp.co.evrovel.openstaging.jobmanager.etl.model.Mapping;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ToFileAction;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ToTableAction;

import org.apache.commons.digester.Digester;

/**
 * ジョブXMLのパーサ
 */
public class ETLJobDAO extends AbstractDAO {

	/**
	 * コンストラクタ
	 * @throws Exception
	 */
	public ETLJobDAO() throws Exception {
        super();
        // Patterns below are matched exactly against the element path from the root Job element;
        // none use wildcards.
        digester = new Digester(SAXParserFactory.newInstance().newSAXParser());
        // The root Job object stays at the bottom of the stack, receives every JobProperty
        // setting, and is what getJobList casts to ETLJob.
        digester.addFactoryCreate("Job",new GenericCreateFactory(ETLJob.class));
        //JB
        digester.addBeanPropertySetter("Job/JobProperty/ProcessDate","processDate");
        digester.addBeanPropertySetter("Job/JobProperty/ReturnCode/SuccessCode","successCode");
        digester.addBeanPropertySetter("Job/JobProperty/ReturnCode/ErrorCode","errorCode");
        digester.addBeanPropertySetter("Job/JobProperty/CheckRecordCount","checkRecordCount");
        // This text setter is registered before the factory rule for the same LogFile pattern.
        // Digester runs end handlers in reverse registration order, so addLogFile receives the
        // attribute object first, that object is popped, and only then is logFile set on the job.
        digester.addBeanPropertySetter("Job/JobProperty/LogFile","logFile");
        digester.addFactoryCreate("Job/JobProperty/LogFile",new AttributesCreationFactory());//attributes
        digester.addSetNext("Job/JobProperty/LogFile","addLogFile");
        
        //JB > ConnectObjects
		digester.addFactoryCreate("Job/JobProperty/ConnectObjects/ConnectObject"
			,new GenericCreateFactory(JobConnectObject.class));//attributes
		digester.addSetNext("Job/JobProperty/ConnectObjects/ConnectObject"
			,"addConnectObject");
	
		//JB > WorkFlow
		digester.addFactoryCreate("Job/WorkFlow/WorkObject"
			,new WorkObjectCreationFactory());//attributes
	    // WorkObjectCreationFactory picks the class from workType. This rule then copies every
	    // attribute onto the work object, naming connectNo explicitly and mapping the rest to
	    // same-named properties.
	    digester.addSetProperties("Job/WorkFlow/WorkObject", "connectNo", "connectNo");
		// The work object is attached to the job only at its end tag, after all its Config and
		// Position children have been applied.
		digester.addSetNext("Job/WorkFlow/WorkObject", "addWorkObject");
		
		//JB > WorkFlow > WorkObject > config > other
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/MaxRecordCount","maxRecordCount");
		// Config and Other have no creation rule, so settings under Config/Other land directly on
		// the work object.
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/FetchRecordCount","fetchRecordCount");
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/CommitRecordCount","commitRecordCount");
		
			
		//JB > WorkFlow > WorkObject > Config > Mappings
		digester.addFactoryCreate(
				"Job/WorkFlow/WorkObject/Config/Mappings/Mapping",
				new GenericCreateFactory(Mapping.class));//attributes
		digester.addSetNext(
				"Job/WorkFlow/WorkObject/Config/Mappings/Mapping", 
				"addMapping" );

		//JB > WorkFlow > WorkObject > Config > Items > Item（WorkObjectの内のSTEP種別で異なる）
		digester.addFactoryCreate("Job/WorkFlow/WorkObject/Config/Items/Item"
			,new ItemObjectCreationFactory());//attributes SelectItem,TransformItem,LoadItem,LookupItem,IgnoreItem

		// ItemObjectCreationFactory inspects the work object beneath it, so the same Item element
		// becomes a different item class depending on the enclosing work object's workType.
		digester.addSetNext("Job/WorkFlow/WorkObject/Config/Items/Item",
			"addItem");

	//JB > WorkFlow > WorkObject > Config > Items > Item（Common)（WorkObjectの内のSTEP種別で異なる）
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Items/Item/ReplaceData"
					,"replaceData");
		
		
		//JB > WorkFlow > WorkObject > Config > Items > Item（Lookup)  	
		digester.addFactoryCreate(
				"Job/WorkFlow/WorkObject/Config/Items/Item/LookupTarget",
				new GenericCreateFactory(LookupItemTarget.class));//attributes
		// Lookup and load targets both reach the item through addTarget; only the element name
		// decides which target class is built.
		digester.addSetNext(
				"Job/WorkFlow/WorkObject/Config/Items/Item/LookupTarget",
				"addTarget");

		//JB > WorkFlow > WorkObject > Config > CustomScript
		digester.addSetProperties(
				"Job/WorkFlow/WorkObject/Config/CustomScript",
				"scriptType", "scriptType" );
		// scriptType and scriptFilePath come from CustomScript's attributes, and its body text
		// becomes customScript on the work object.
		digester.addSetProperties(
				"Job/WorkFlow/WorkObject/Config/CustomScript",
				"scriptFilePath", "scriptFilePath" );
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/CustomScript",
				"customScript" );

		//JB > WorkFlow > WorkObject > Config > Other > Lookup
		//<NoExistRecords><Remove execute="false"><ToTable/><ToFile><File></File></ToFile></Remove></NoExistRecords>	
		digester.addSetProperties(
			"Job/WorkFlow/WorkObject/Config/Other/Lookup");

		// Remove's execute attribute becomes the work object's removeExecute. The ToTable and
		// ToFile actions below exist only when those elements appear; otherwise their setters are
		// never called.
		digester.addSetProperties(
			"Job/WorkFlow/WorkObject/Config/Other/Lookup/NoExistRecords/Remove",
			"execute", "removeExecute" );
	
		digester.addFactoryCreate(
			"Job/WorkFlow/WorkObject/Config/Other/Lookup/NoExistRecords/Remove/ToTable",
			new GenericCreateFactory(ToTableAction.class));
		digester.addSetNext(
			"Job/WorkFlow/WorkObject/Config/Other/Lookup/NoExistRecords/Remove/ToTable",
			"setToTableAction");
	
		digester.addFactoryCreate(
			"Job/WorkFlow/WorkObject/Config/Other/Lookup/NoExistRecords/Remove/ToFile",
			new GenericCreateFactory(ToFileAction.class));
		// File is nested in ToFile, so its text is set on the ToFileAction while it is on top.
		// setToFileAction then hands it to the work object.
		digester.addBeanPropertySetter(
			"Job/WorkFlow/WorkObject/Config/Other/Lookup/NoExistRecords/Remove/ToFile/File",
			"file" );
		digester.addSetNext(
			"Job/WorkFlow/WorkObject/Config/Other/Lookup/NoExistRecords/Remove/ToFile",
			"setToFileAction");
	
		//JB > WorkFlow > WorkObject > Config > Other（load)  				
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/Dataload"
				,"dataLoad");
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/LoadType"
				,"loadType");
		digester.addSetProperties(
				"Job/WorkFlow/WorkObject/Config/Other/ErrorOccur");
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/CommitRecordCount"
				,"commitRecordCount");
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/ErrorOccur/TriggerErrorRecordCount"
				,"triggerErrorRecordCount");
		// The nested WorkObject's workObjectId is stored as errorCustomScriptWorkObjectID on the
		// enclosing work object. Because patterns match exactly, this deeper WorkObject element
		// creates no new work object.
		digester.addSetProperties(
				"Job/WorkFlow/WorkObject/Config/Other/ErrorOccur/CustomScript/WorkObject",
				"workObjectId","errorCustomScriptWorkObjectID");
		digester.addSetProperties(
				"Job/WorkFlow/WorkObject/Config/Other/ErrorOccur",
				"stopJobFLG","stopJobFLG");
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/DWHExtraOption/DimensionSurrogateKey"
				,"dimensionSurrogateKey");
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/AutoCast"
				,"autoCast");
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/DifferenceUpdate"
				,"differenceUpdate");
		
		//JB > WorkFlow > WorkObject > Config > Other（csv)  				
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/CSVFile"
				,"csvFile");
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/CharactorCode"
				,"charactorCode");
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/HasTitleRow"
				,"hasTitleRow");
		// Call-method rules with zero parameters pass the element body text as the single String
		// argument to setSkipRecords and setMaxRecords.
		Class[] types = {java.lang.String.class};
		digester.addCallMethod(
				"Job/WorkFlow/WorkObject/Config/Other/SkipRecords",
				"setSkipRecords",0,types);
		digester.addCallMethod(
				"Job/WorkFlow/WorkObject/Config/Other/MaxRecords",
				"setMaxRecords",0,types);
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/Delimiter"
				,"delimiter");
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Other/Quote"
				,"quote");
		
		
		digester.addFactoryCreate(
				"Job/WorkFlow/WorkObject/Config/Items/Item/Target",
				new GenericCreateFactory(LoadItemTarget.class));//attributes
		digester.addSetNext(
				"Job/WorkFlow/WorkObject/Config/Items/Item/Target",
				"addTarget" );

//JB > WorkFlow > WorkObject > Config > Items > Item > Sql
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Items/Item/Sql"
				,"sql");

//JB > WorkFlow > WorkObject > Config > Items > Item > OrderBy
		digester.addSetProperties(
				"Job/WorkFlow/WorkObject/Config/Items/Item/OrderBy");

//JB > WorkFlow > WorkObject > Config > Items > Item > SelectClause/GroupBy/WhereClause
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Items/Item/SelectClause"
				,"selectClause");
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Items/Item/GroupBy"
				,"groupBy");
	
		digester.addBeanPropertySetter(
				"Job/WorkFlow/WorkObject/Config/Items/Item/WhereClauses/WhereClause"
				,"whereClause");
		// As with LogFile, each clause's text setter is registered before its factory rule. At the
		// end tag, the attribute object is passed to addSelectClause, addGroupBy or addWhereClause
		// and popped. The text is then set on the item itself.
		digester.addFactoryCreate(
				"Job/WorkFlow/WorkObject/Config/Items/Item/SelectClause",
				new AttributesCreationFactory());//attributes
		digester.addSetNext(
				"Job/WorkFlow/WorkObject/Config/Items/Item/SelectClause",
				"addSelectClause" );

		digester.addFactoryCreate(
				"Job/WorkFlow/WorkObject/Config/Items/Item/GroupBy",
				new AttributesCreationFactory());//attributes
		digester.addSetNext(
				"Job/WorkFlow/WorkObject/Config/Items/Item/GroupBy",
				"addGroupBy" );


				
		digester.addFactoryCreate(
				"Job/WorkFlow/WorkObject/Config/Items/Item/WhereClauses/WhereClause",
				new AttributesCreationFactory());//attributes
		digester.addSetNext(
				"Job/WorkFlow/WorkObject/Config/Items/Item/WhereClauses/WhereClause",
				"addWhereClause" );
		
		

		
	
		//JB > WorkFlow > WorkObject > Config > ObjectType(table/csv)
		digester.addBeanPropertySetter(
			"Job/WorkFlow/WorkObject/Config/ObjectType"
			,"objectType");

		//JB > WorkFlow > WorkObject > Config > OriginalTable
		String[] names = { "dbObjectId", "connectNo"};
		String[] props = {"originalObjectId","originalConnectNo"};
		// One rule renames dbObjectId and connectNo to originalObjectId and originalConnectNo on
		// the work object, leaving the work object's own dbObjectId and connectNo as they are.
		digester.addSetProperties("Job/WorkFlow/WorkObject/Config/OriginalTable", names, props);

		
			
		//JB > WorkFlow > Workobject > Position
		
		//JB > WorkFlow > Workobject > Position > PreviousWorkObjects(DAG定義)
 	    digester.addFactoryCreate(
	    		"Job/WorkFlow/WorkObject/Position/PreviousWorkObjects/WorkObject",
	    		new TempWorkObjectCreationFactory());
	           
	    // Each PreviousWorkObjects/WorkObject becomes a TempWorkObject whose ID its factory
	    // checks. It is added to the current work object through addPreviouseWorkObject to record
	    // a DAG predecessor.
	    digester.addSetNext(
	    		"Job/WorkFlow/WorkObject/Position/PreviousWorkObjects/WorkObject",
	    		"addPreviouseWorkObject");


		//JB > WorkFlow > Workobject > Position > NextWorkObjects(DAG定義)
 	    digester.addFactoryCreate(
	    		"Job/WorkFlow/WorkObject/Position/NextWorkObjects/WorkObject",
	    		new TempWorkObjectCreationFactory());//attributes新たなオブジェクトを返す。
	           
	    digester.addSetNext(
	    		"Job/WorkFlow/WorkObject/Position/NextWorkObjects/WorkObject",
	    		"setNextWorkObject");


		
	}
	
	/**
	 * Lists the entries of dir and parses each regular file whose path ends exactly in lowercase
	 * .xml. The returned order follows listFiles, which guarantees none.
	 */
	public List<ETLJob> getJobList(String dir) throws Exception{
		List<ETLJob> jobs = new ArrayList<ETLJob>();
		File jobDir = new File(dir);
		File[] files = jobDir.listFiles();
		for(int i=0; i<files.length; i++){
			if(!files[i].isDirectory()){
				String path = files[i].getPath();
				// For example, d/a.xml has length 7 and ".xml" at index 3, and 3+4 is 7, so it is
				// parsed. For d/a.xml.bak, 3+4 is not 11, so it is skipped, and d/A.XML gives -1
				// and is skipped.
				int xmlIndex = path.lastIndexOf(".xml");
				if(xmlIndex>=0 && (xmlIndex + 4) == path.length()){
					//Ignore the error when reading the job
					try{
						// A file that fails to parse, including one rejected by a creation factory
						// for a missing ID, only has its stack trace printed and is left out, so
						// it does not stop the other jobs loading.
						jobs.add((ETLJob)this.parse(path));
					}catch(Exception e){
						e.printStackTrace();
					}					
					
				}
			}	
		}
		return jobs;
	}
}
