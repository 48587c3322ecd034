/*
 * Generates the MySQL stored procedure for one ETL job by filling a map of template placeholders,
 * then registers the procedure on the target connection. prepareProperties is the entry point: it
 * calls the declaration builders, cursor builders and statement builders below and stores each
 * result under a placeholder key. Procedure variable names are rebuilt in several places from
 * template prefixes plus item indexes, transform positions, column ids or 1-based lookup numbers,
 * so declarations, assignments, fetch lists and cursors agree only while these patterns stay in
 * step. registProcedure runs the connection's init script, drops any function with the same name,
 * and executes the procedure text read from a path.
 */
package jp.co.evrovel.openstaging.sqlmanager.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.evrovel.openstaging.common.DBUtilManager;
import jp.co.evrovel.openstaging.connectmanager.model.ConnectObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ExtractWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadItemTarget;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LoadWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupItemTarget;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupTargetTypeEnum;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupTypeEnum;
import jp.co.evrovel.openstaging.jobmanager.etl.model.LookupWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.SelectItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TableViewWorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TransformItem;
import jp.co.evrovel.openstaging.jobmanager.etl.model.TransformWorkObject;

/**
 * MySQL用の{@link SQLCreatorDAO}の抽象クラスの実装クラスであるSQLCreatorDAO実装。
 */
public class MySQLCreatorDAO extends SQLCreatorDAO {
	
	
	/* (非 Javadoc)
	 * @see jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO
	 * #getProcVarName(jp.co.evrovel.openstaging.jobmanager.etl.model.ExtractWorkObject,
	 * jp.co.evrovel.openstaging.jobmanager.etl.model.SelectItem,
	 * jp.co.evrovel.openstaging.connectmanager.model.ConnectObject, jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorTemplates)
	 */
	@Override
	protected String getProcVarName(ExtractWorkObject extract, SelectItem item, ConnectObject connectObject,
			SQLCreatorTemplates templates) throws Exception {
		// The variable holding a select item's raw extracted value is the EX_VAR template prefix,
		// an underscore and the item index, so index 3 gives the prefix followed by "_3".
		// generateExtractDeclares and generateFetchVars build the same pattern, so all three must
		// change together.
		String EX_VAR_PREFIX = templates.getValue("Procedure/Variable/EX_VAR");		
		return EX_VAR_PREFIX + "_" +item.index;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO
	 * #getProcVarName(jp.co.evrovel.openstaging.jobmanager.etl.model.ExtractWorkObject,
	 * jp.co.evrovel.openstaging.jobmanager.etl.model.TransformWorkObject[],
	 * int, int, jp.co.evrovel.openstaging.connectmanager.model.ConnectObject,
	 * jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorTemplates)
	 */
	@Override
	protected String getProcVarName(ExtractWorkObject extract, TransformWorkObject[] transforms,
			int pos, int index, ConnectObject connectObject, SQLCreatorTemplates templates) throws Exception {
		// Resolves the variable that holds the current value of extract item index as seen by
		// transform pos. It walks back from transform pos-1 to 0 and returns the fix variable of
		// the nearest earlier transform that also outputs that item.
		String TRANSFORM_FIX_VAR_PREFIX = templates.getValue("Procedure/Variable/TRANSFORM_FIX");
		SelectItem selectItem = extract.findItem(index);
		// Example: pos 3, with item 5 output by transforms[0] and transforms[1], returns the fix
		// prefix followed by "1_5", because index 1 is checked first. Note there is no underscore
		// between the prefix and the transform position. When pos is 0 the loop is skipped.
		for(int i=pos-1;i>=0;i--){
			if(transforms[i].findItem(selectItem.index) != null){
				return TRANSFORM_FIX_VAR_PREFIX + i + "_" + selectItem.index;
			}
		}
		// No earlier transform outputs the item, so the raw extracted variable is used instead.
		return getProcVarName(extract, selectItem, connectObject, templates);
	}
	
	
	
	/**
	 * Declares one fix variable per transform output item. Each name is the fix prefix, the
	 * transform position and an underscore plus the item index, which is the same pattern
	 * getProcVarName returns from its backward search, so every name it can return is declared
	 * here.
	 */
	protected String generateTranformFixDeclare(TransformWorkObject[] transforms,
			SQLCreatorTemplates templates) throws Exception {
		String TRANSFORM_FIX_VAR_PREFIX =
			templates.getValue("Procedure/Variable/TRANSFORM_FIX");
		String sql = templates.getValue("Procedure/Statement/TransformDeclare");
		String EOS = templates.getValue("Syntax/Operator/EOS");
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<transforms.length;i++){
			Iterator<TransformItem> itrTransformItems = transforms[i].getItems().iterator();
			while(itrTransformItems.hasNext()){
				TransformItem transformItem = itrTransformItems.next();
				String s = new String(sql);
				String var = TRANSFORM_FIX_VAR_PREFIX + i + "_" + transformItem.index;
				s = replaceTemplates(s, "variable", var);
				// Each declaration ends with the template's end-of-statement operator and a
				// newline. Unlike generateExtractDeclares, no tab indent is added.
				s += EOS + "\n";
				buffer.append(s);
			}
		}
		return buffer.toString();
	}
	
	
	/**
	 * Emits one assignment per transform item, storing the parsed expression in that transform's
	 * fix variable. The output runs in transform order, position 0 first, which matches
	 * getProcVarName: it only looks at transforms before a given position.
	 */
	String generateTransformDbStatements(ExtractWorkObject extract,
			TransformWorkObject[] transforms,
			ConnectObject connect,
			SQLCreatorTemplates templates) throws Exception {
		String TRANSFORM_FIX_VAR_PREFIX = 
			templates.getValue("Procedure/Variable/TRANSFORM_FIX"); 
		String sql = templates
			.getValue("Procedure/Statement/AssignMent");
		String EOS = templates.getValue("Syntax/Operator/EOS");
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<transforms.length;i++){
			Iterator<TransformItem> itrTransformItems = transforms[i].getItems().iterator();
			while(itrTransformItems.hasNext()){
				TransformItem transformItem = itrTransformItems.next();
				SelectItem selectItem = extract.findItem(transformItem.index);
				// An item whose select item is not selected gets no assignment here, even though
				// its fix variable is still declared. extract.findItem must find every transform
				// item index, or this dereference throws.
				if(!selectItem.selectFlg)continue;
				String s = new String(sql);
				String l = TRANSFORM_FIX_VAR_PREFIX + i + "_" + transformItem.index;
				String r = parseExpressionOfTransformItem(
						transforms, i, 
						extract, 
						transformItem.sql, 
						connect,
						templates);
				String[] keys = {"variable","value"};
				String[] values = {l,r};
				// Keys and values are paired by position, so "variable" receives the fix variable
				// name and "value" receives the parsed expression. The result is indented by three
				// tabs and terminated with EOS.
				s = "\t\t\t" + replaceTemplates(s,keys,values) + EOS + "\n";
				buffer.append(s);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * For each executed lookup with items, writes the record variable declares and a key-convert
	 * flag declare first. After all of those, it writes one cursor declare per lookup that has a
	 * table name. This records-before-cursors order follows MySQL's rule that variable
	 * declarations must precede cursor declarations inside a block.
	 */
	@Override
	protected String generateLookupCursorDeclares(
			ExtractWorkObject extract, 
			TransformWorkObject[] transforms,
			LookupWorkObject[] lookups, 
			ConnectObject co,
			SQLCreatorTemplates templates) throws Exception {
		String cursor_sql = templates
			.getValue("Procedure/Statement/LookupCursorDeclare");
		String record_sql = templates
			.getValue("Procedure/Statement/LookupRecordDeclare");
		String cursor_prefix = templates
			.getValue("Procedure/Variable/LOOKUP_CURSOR");
		String record_prefix = templates
			.getValue("Procedure/Variable/LOOKUP_RECORD");
		String key_convert_prefix = templates
			.getValue("Procedure/Variable/LOOKUP_KEY_CONVERT");
		String lookupDeclare = templates
			.getValue("Procedure/Statement/LookupDeclare");
		String EOS = templates.getValue("Syntax/Operator/EOS");
		String EQ = templates.getValue("Syntax/Operator/Equal");
		String LT = templates.getValue("Syntax/Operator/LT");
		String GT = templates.getValue("Syntax/Operator/GT");
		String LTEqual = templates.getValue("Syntax/Operator/LTEqual");
		String GTEqual = templates.getValue("Syntax/Operator/GTEqual");
		String AND =  templates.getValue("Syntax/Operator/AND");
		
		StringBuilder sb = new StringBuilder();
		
		//カーソ予備処理
		String[] lookupObjectNames = new String[lookups.length];
		String[] selects = new String[lookups.length];
		String[] whereClauses = new String[lookups.length];
		for(int i = 0, j=lookups.length ; i < j ; i++){
			LookupWorkObject lookup = lookups[i];
			//実行対称外ならパス
			if(!lookup.execute) continue;
			//カーソ情報を取得
			boolean containsMin = lookup.containsMin;
			boolean containsMax = lookup.containsMax;
			List<LookupItem> itemList = lookup.getItems();
			
			//無い場合
			if(itemList.isEmpty())continue;
			//カーソDecale
			StringBuilder selectClause = new StringBuilder();
			StringBuilder whereClause = new StringBuilder();
			StringBuilder fetchClause = new StringBuilder();
			//レコードDeclare
			for(int k = 0, l = itemList.size(); k < l ; k++){
				LookupItem item = itemList.get(k);
				//ターゲットがない場合
				List<LookupItemTarget> targetList = item.getTargets();
				if(targetList.isEmpty()) continue;
				
				// Conditions from different items are joined with AND. Testing the whole buffer
				// means the first item that has targets gets no leading AND.
				if(whereClause.length() > 0){
					whereClause.append(" ").append(AND).append(" ");
				}
				
				boolean notFirst = false;
				DBObject lookupObject = null;
				
				for(LookupItemTarget target : targetList){
					// The database object is resolved from the first target of each item. Later
					// targets of the same item resolve their columns on that same object.
					if(lookupObject == null){
						lookupObject = co.getObject(target.dbObjectId);
					}
					String objectName = lookupObject.dbObjectName;
					String columnName = lookupObject.getColumn(target.dbColumnId).dbColumnName;
					
					// Only the first object found for lookup i becomes the cursor's table name.
					// Objects found for later items don't change it.
					if(lookupObjectNames[i] == null)lookupObjectNames[i] = objectName;
					
					if(notFirst) 
						whereClause.append(" ").append(AND).append(" ");
					String varName = getProcVarName(extract, transforms, item.index, co, templates);
					String operator = null;
					// MIN targets give a lower bound (>= when containsMin is set, otherwise >).
					// MAX targets give an upper bound (<= when containsMax is set, otherwise <).
					// Any other target type gives equality. For example, one MIN and one MAX
					// target with only containsMin set yield "var>=colA AND var<colB", spelled
					// with the template's operators, with the variable on the left.
					if(LookupTargetTypeEnum.MIN == target.lookupTargetType){
						operator = containsMin ? GTEqual : GT;
					}else if(LookupTargetTypeEnum.MAX == target.lookupTargetType){
						operator = containsMax ? LTEqual : LT;
					}else{
						operator = EQ;
					}
					whereClause.append(" ").append(varName).append(operator).append(columnName);
					notFirst = true;
				}
					
				//キーチェックの場合
				if(LookupTypeEnum.check == lookup.lookupType){
					if(selectClause.length() > 0)
						selectClause.append(",");
					selectClause.append(lookupObject.getColumn(targetList.get(0).dbColumnId).dbColumnName)
						.append(" as ").append("o").append(k+1);
				}else{
					if(selectClause.length() > 0)
						selectClause.append(",");
					selectClause.append(lookupObject.getColumn(item.outputColumnId).dbColumnName)
						.append(" as ").append("o").append(k+1);
				}

				
				// This is rewritten after every item, so once the item loop finishes it holds the
				// full condition for lookup i.
				whereClauses[i] = whereClause.toString();
				// Declares one record variable per item that has targets: the record prefix, the
				// lookup number counted from 1, an underscore and the item index.
				// generateLookupStatements rebuilds exactly these names, in the same order, for
				// its record list.
				String line = replaceTemplates(record_sql, 
						"variable", 
						record_prefix + (i+1) + "_" + item.index);
				
				fetchClause.append("\t").append(line).append(EOS).append("\n");
			}
			selects[i] = selectClause.length() > 0 ? selectClause.toString() : "*";
			sb.append(fetchClause.toString());
			//Declare変数を挿入しておく
			//キーチェックの場合は0、それ以外(変換あり)は1
			String lookupKeyConvert = LookupTypeEnum.check == lookup.lookupType ? "0" : "1";
			String[] keys = {"variable","value"};
			String[] values = {key_convert_prefix + (i+1), lookupKeyConvert};
			String line = replaceTemplates(lookupDeclare, keys, values);
			sb.append("\t").append(line).append(EOS).append("\n");
		}
		
		//カーソ挿入
		for(int i = 0 ; i < lookups.length; i++){
			// Lookups without a table name were skipped above. Cursor names still use the array
			// position plus one, so lookup 2 gets the cursor prefix plus "3" whenever it is the
			// third entry. This matches generateLookupStatements.
			if(lookupObjectNames[i] == null)continue;
			String cursor = cursor_prefix + (i+1);
			String[] keys = {"cursor_name","columns","table_name","where_clause"};
			String[] values = {cursor, selects[i], lookupObjectNames[i], whereClauses[i]};
			String line = replaceTemplates(cursor_sql, keys, values);
			sb.append("\t").append(line).append(EOS).append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Expands the lookup template once for each executed lookup that has items. It fills in the
	 * cursor name, the comma list of record variables, the key-convert flag variable, the replace
	 * and key-convert statements, and the 1-based lookup number. All names use the same prefixes
	 * and numbering as generateLookupCursorDeclares, so the two methods must stay in step.
	 */
	@Override
	protected String generateLookupStatements(String template, ExtractWorkObject extract,
			TransformWorkObject[] transforms, LookupWorkObject[] lookups,
			ConnectObject connect, SQLCreatorTemplates templates) throws Exception {
		String cursor_prefix = templates.getValue("Procedure/Variable/LOOKUP_CURSOR");
		String record_prefix_prefix = templates.getValue("Procedure/Variable/LOOKUP_RECORD");
		String key_convert_prefix = templates.getValue("Procedure/Variable/LOOKUP_KEY_CONVERT");
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < lookups.length; i++) {
			if(!lookups[i].execute) continue;
			List<LookupItem> itemList = lookups[i].getItems();
			if(itemList.isEmpty()) continue;
			
			String cursorName = cursor_prefix + (i+1);
			String key_convert = key_convert_prefix + (i+1);
			String record_prefix = record_prefix_prefix + (i+1) + "_";
			
			List<String> recordNames = new ArrayList<String>();
			for(int j = 0; j < itemList.size() ; j++){
				LookupItem item = itemList.get(j);
				// Only items with targets had record variables declared and a column in the
				// cursor's select list. Keeping the same filter and order keeps this list aligned
				// with the aliases o1, o2 and so on.
				if(!item.getTargets().isEmpty()){
					recordNames.add(record_prefix + itemList.get(j).index);
				}
			}
			StringBuilder recordNamesSb = new StringBuilder();
			for(String recordName : recordNames){
				if(recordNamesSb.length() > 0){
					recordNamesSb.append(",");
				}
				recordNamesSb.append(recordName);
			}
			String t = template;
			t = replaceTemplates(t, "lookup_cursor", cursorName);
			t = replaceTemplates(t, "lookup_record", recordNamesSb.toString());
			t = replaceTemplates(t, "lookup_key_convert", key_convert);
			String lookupReplaceStatement = generateLookupReplaceStatement(
					extract,
					transforms,
					lookups[i],
					connect,
					templates);
			t = replaceTemplate(t, "lookup_replace_statement", lookupReplaceStatement);
			// The record prefix passed here already ends with the lookup number and an underscore.
			// The key-convert assignments therefore read the same record variables named in the
			// lookup_record list.
			String lookupKeyConvert = generateLookupKeyConvertStatement(record_prefix,
					extract, transforms, lookups[i], connect, templates);
			t = replaceTemplate(t,
					"lookup_key_convert_statement", lookupKeyConvert);
			t = replaceTemplates(t, "lookup_workobject_index", String.valueOf(i+1));
			
			// The fail-count placeholder is filled only for lookup positions below
			// MAX_LOOKUP_FAIL_COUNT. For later lookups, replaceTemplate is not called for it here.
			if(i < MAX_LOOKUP_FAIL_COUNT){
				String lookupFailCountStatement = generateLookupFailCountStatement(i, templates);
				t = replaceTemplate(t, "lookup_fail_count_statement", lookupFailCountStatement);
			}
			
			buffer.append(t);
		}
		return buffer.toString();
	}
	
	
	/**
	 * For a key check, returns a single assignment of 0 to os_pv_done. For any other lookup type,
	 * it assigns each convert item's record variable back to that item's procedure variable, so
	 * later statements see the looked-up value instead of the original key.
	 */
	@Override
	protected String generateLookupKeyConvertStatement(
			String record_prefix,
			ExtractWorkObject extract,
			TransformWorkObject[] transforms,
			LookupWorkObject lookupWorkObject,
			ConnectObject connect,
			SQLCreatorTemplates templates) throws Exception {
		String assignmentSql = templates.getValue("Procedure/Statement/AssignMent");
		String EOS = templates.getValue("Syntax/Operator/EOS");
		String[] keys = {"variable","value"};
		if(LookupTypeEnum.check == lookupWorkObject.lookupType){
			//キーチェックの場合はos_pv_doneに0を設定
			String[] values = {"os_pv_done","0"};
			return replaceTemplates(assignmentSql, keys, values) + EOS;
		}else {
			StringBuilder sb = new StringBuilder();
			List<LookupItem> itemList = lookupWorkObject.getItems();
			for(int i = 0; i < itemList.size(); i++){
				LookupItem item = itemList.get(i);
				if(item.isConvertLookupItem()){
					String varName = getProcVarName(
							extract,transforms,item.index,connect,templates);
					String[] values = {varName,record_prefix + item.index};
					String line = replaceTemplates(assignmentSql, keys, values);
					// Lines after the first are prefixed with five tabs. The first line takes
					// whatever indent the template gives its placeholder.
					if(sb.length() > 0){
						sb.append("\t\t\t\t\t");
					}
					sb.append(line).append(EOS).append("\n");
				}
			}
			return sb.toString();
		}		
	}
	
	
	/**
	 * Not Exist処理
	 */
	@Override
	protected String generateLookupRemoveStatements(
			String lookupRemoveTemplate, ETLJob job,
			ExtractWorkObject extract,
			TransformWorkObject[] transforms,
			LoadWorkObject load,
			LookupWorkObject[] lookups,
			ConnectObject connect,
			SQLCreatorTemplates templates) throws Exception {
		// Unlike the other lookup builders, this loop expands the remove template for every lookup
		// without checking execute or items. Each copy has its lookup number filled in, along with
		// the error record text and the optional file and table not-exist statements.
		String EOS = templates.getValue("Syntax/Operator/EOS");
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < lookups.length; i++){
			String t = lookupRemoveTemplate;
			// 置換されなくなるまで繰り返す
			for(String dest = t; 
				(dest = replaceTemplate(t, "lookup_workobject_index", 
						Integer.toString(i + 1))) != t;)
					t = dest;
			// The error record text does not depend on the lookup, but it is regenerated for each
			// one.
			t = replaceTemplate(t, "error_record_statement", 
					generateErrorRecordStatement(extract, transforms,
							load, connect, templates));
			
			String lookupNoExistStatement = "";
			// The file action and the table action are handled independently. Each placeholder
			// gets its statement plus EOS when its action exists and is set to execute, otherwise
			// an empty string.
			if(lookups[i].getToFileAction() != null
					&& lookups[i].getToFileAction().execute){
				lookupNoExistStatement = 
					generateLookupNoExistStatementFile(job, lookups[i], templates) + EOS;
			}
			t = replaceTemplate(t, "lookup_no_exist_statement_file", lookupNoExistStatement);
			
			if(lookups[i].getToTableAction() != null
					&& lookups[i].getToTableAction().execute){
				lookupNoExistStatement = generateLookupNoExistStatement(
						extract, transforms, lookups[i], connect, templates) + EOS;
			}else{
				lookupNoExistStatement = "";
			}
			t = replaceTemplate(t, "lookup_no_exist_statement", lookupNoExistStatement);
			buffer.append(t);
		}
		return buffer.toString();
	}
	
	
	@Override
	protected String generateLookupReplaceStatement(ExtractWorkObject extract,
			TransformWorkObject[] transforms,
			LookupWorkObject lookupWorkObject,
			ConnectObject connect,
			SQLCreatorTemplates templates) throws Exception {
		
		// Assigns each item's non-empty replaceData to the item's procedure variable, with five
		// tabs of indent. When no item has replaceData, it emits "os_pv_done = 1" in the
		// template's assignment form instead, so the result is never empty.
		String sql = templates.getValue("Procedure/Statement/AssignMent");
		String EOS = templates.getValue("Syntax/Operator/EOS");
		StringBuilder sb = new StringBuilder();
		
		List<LookupItem> itemList = lookupWorkObject.getItems();
		
		for(int i = 0 ; i < itemList.size() ; i++){
			LookupItem lookupItem = itemList.get(i);
			String val = lookupItem.replaceData;
			if(val == null || val.length() == 0) continue;
			
			String var = getProcVarName(extract, transforms, lookupItem.index, 
					connect, templates);
			String[] keys = {"variable","value"};
			String[] values = {var,val};
			sb.append("\t\t\t\t\t").append(replaceTemplates(sql, keys, values)).append(EOS).append("\n");
		}
		
		if(sb.length() == 0){
			String[] keys = {"variable","value"};
			String[] values = {"os_pv_done","1"};
			sb.append(replaceTemplates(sql, keys, values)).append(EOS);
		}
			
		return sb.toString();
	}
	
	String generateExtractDeclares(ExtractWorkObject extract,
			SQLCreatorTemplates templates) throws Exception {
		// Declares a variable for every extract item, selected or not, using the same
		// "EX_VAR_index" naming as getProcVarName. generateFetchVars lists only the selected ones.
		String EX_VAR_PREFIX = templates
			.getValue("Procedure/Variable/EX_VAR"); 
		String sql = templates.getValue("Procedure/Statement/TransformDeclare");
		String EOS = templates.getValue("Syntax/Operator/EOS");
		StringBuffer buffer = new StringBuffer();
		List<SelectItem> selectItems = extract.getItemList();
		Iterator<SelectItem> itrSelectItem = selectItems.iterator();
		while(itrSelectItem.hasNext()){
			SelectItem selectItem = itrSelectItem.next();
			String var = EX_VAR_PREFIX + "_" + selectItem.index;
			String s = "\t" + replaceTemplates(sql, "variable", var) + EOS + "\n";
			buffer.append(s);
		}
		return buffer.toString();		
	}
	
	String generateDimensionDeclares(LoadWorkObject load, 
			SQLCreatorTemplates templates) throws Exception {
		// Declares one dimension-check result variable per load pair, named with the prefix, an
		// underscore and the target column id. This matches getDimensionProcVarName and the vars
		// list in generateDimensionCheckSQL.
		String EX_VAR_PREFIX = templates
			.getValue("Procedure/Variable/DIMENSION_CHECK_RESULT");
		String sql = templates.getValue("Procedure/Statement/TransformDeclare");
		String EOS = templates.getValue("Syntax/Operator/EOS");
		StringBuffer buffer = new StringBuffer();
		// Only the first value of repairLoad()'s map is read, and an empty map makes this index
		// throw. prepareProperties calls this method for every load type. Each list element is an
		// Object[] with the LoadItem at 0 and the LoadItemTarget at 1.
		List pairs = (List)load.repairLoad().values().toArray()[0]; 
		Iterator itrPair = pairs.iterator();
		while(itrPair.hasNext()){
			Object [] pair = (Object[])itrPair.next();
			String var = EX_VAR_PREFIX + "_" + ((LoadItemTarget)pair[1]).dbColumnId;
			String s = "\t" + replaceTemplates(sql, "variable", var) + EOS + "\n";
			buffer.append(s);
		}
		return buffer.toString();
	}
	
	protected String generateFetchVars(ExtractWorkObject extract, 
			SQLCreatorTemplates templates)throws Exception{
		// Returns a comma list of the selected items' extract variables in extract order. For
		// example, selected indexes 1 and 3 give the prefix plus "_1", a comma, then the prefix
		// plus "_3". If nothing is selected, the result is empty.
		String EX_VAR_PREFIX = templates
			.getValue("Procedure/Variable/EX_VAR");
		StringBuffer buffer = new StringBuffer();
		Iterator<SelectItem> selectItems = extract.getItemList().iterator();
		while(selectItems.hasNext()){
			SelectItem selectItem = selectItems.next();
			if(!selectItem.selectFlg) continue;
			if(buffer.length() > 0) buffer.append(",");
			buffer.append(EX_VAR_PREFIX);
			buffer.append("_");
			buffer.append(selectItem.index);
		}
		return buffer.toString();
	}
	
	protected String generateErrorRecordStatement(ExtractWorkObject extract, 
			TransformWorkObject[] transforms,
			LoadWorkObject load, 
			ConnectObject connect,
			SQLCreatorTemplates templates) throws Exception {
		
		// Builds a single concatenation expression. For each load item whose select item is
		// selected, it fills the LookupLogValue template with the item's current procedure
		// variable. These pieces are joined by ConcatSeparator, and the joined list is placed into
		// the Concat template's "list" slot.
		String concatOperator =  templates
			.getValue("Procedure/Statement/ConcatSeparator");
		String lookupValue = templates
			.getValue("Procedure/Statement/LookupLogValue");
		String concat =  templates
			.getValue("Procedure/Statement/Concat");
		String list = "";
		boolean first = true;
		Object[] loadItems = load.getItems().toArray();
		for(int i = 0; i < loadItems.length; i++){
			SelectItem selectItem = extract.findItem(((LoadItem)loadItems[i]).index);
			// Unselected items are skipped before the first flag is cleared, so the separator
			// never leads the list.
			if(!selectItem.selectFlg) continue;
			if(!first){
				list = list + concatOperator;
			}else{
				first = false;
			}
			String lookupValue2 = replaceTemplates(lookupValue, 
					"variable",
					getProcVarName(extract, transforms, ((LoadItem)loadItems[i]).index, 
							connect, templates)); 
			list += lookupValue2; 
		}
		return replaceTemplates(concat, "list", list);
	}

	
	/* (非 Javadoc)
	 * @see jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO#prepareProperties(
	 * jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob,
	 * jp.co.evrovel.openstaging.jobmanager.etl.model.TableViewWorkObject[],
	 * jp.co.evrovel.openstaging.jobmanager.etl.model.ExtractWorkObject,
	 * jp.co.evrovel.openstaging.jobmanager.etl.model.TransformWorkObject[],
	 * jp.co.evrovel.openstaging.jobmanager.etl.model.LoadWorkObject,
	 * jp.co.evrovel.openstaging.jobmanager.etl.model.LookupWorkObject[],
	 * jp.co.evrovel.openstaging.connectmanager.model.ConnectObject,
	 * jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorTemplates,
	 * java.util.Map)
	 */
	@Override
	protected void prepareProperties(ETLJob job,
			TableViewWorkObject[] sources, 
			ExtractWorkObject extract,
			TransformWorkObject[] transforms,
			LoadWorkObject load, 
			LookupWorkObject[] lookups, 
			ConnectObject connect,
			SQLCreatorTemplates templates,
			Map<String, String> properties) throws Exception {
		// The procedure name joins the job id and the load work object id, so job "J1" with load 7
		// gives os_p_J1_7.
		properties.put("procedure_name","os_p_" + job.getJobId() + "_" + load.workObjectId);
		properties.put("lookup_remove_totable_declares", generateLookupRemoveToTableDeclares(lookups, templates));
		properties.put("lookup_remove_tofile_declares", generateLookupRemoveToFileDeclares(lookups, templates));
		// The result of the inherited lookups(...) test is stored as the text 1 or 0.
		properties.put("lookup", Integer.toString(lookups(lookups) ? 1 : 0));
		properties.put("lookup_noexist_declares", generateLookupNoExistDeclares(lookups, templates));
		properties.put("lookup_cursor_declares", generateLookupCursorDeclares(extract, transforms, lookups, connect, templates));
		properties.put("lookup_result_declares", generateLookupResultDeclares(lookups, templates));
		properties.put("lookup_fail_count_declares",
				generateLookupFailCountDeclares(lookups, templates));
		properties.put("my_extract_declares", generateExtractDeclares(extract, templates));
		properties.put("my_dimension_declares", generateDimensionDeclares(load, templates));
		// These are flags for truncate-then-insert and for insert-or-update. Any other dataLoad
		// value sets both to 0.
		properties.put("load_truncate", Integer.toString(load.dataLoad == LoadWorkObject.DATALOAD_TRUNCATE_INSERT ? 1 : 0));
		properties.put("load_update", Integer.toString(load.dataLoad == LoadWorkObject.DATALOAD_INSERT_UPDATE ? 1 : 0));
		properties.put("tranform_fix_declare", generateTranformFixDeclare(transforms, templates));
		properties.put("extract_select_statement", generateSelectSQL(sources, extract, connect, templates));
		properties.put("my_fetch_vars", generateFetchVars(extract, templates));
		properties.put("transform_db_statements", generateTransformDbStatements(
				extract, 
				transforms, connect, templates));
		// This placeholder always stays empty for MySQL.
		properties.put("create_temp_tables", "");
		properties.put("lookup_result_init_statements",
				generateLookupResultInitStatements(lookups, templates));
		properties.put("lookup_statements", generateLookupStatements(
				templates.lookup, extract, transforms, lookups, connect, templates));
		String max_error = load.triggerErrorRecordCount;
		// An empty error threshold becomes -1. triggerErrorRecordCount must not be null, since
		// length() is called on it.
		properties.put("max_error", max_error.length() == 0 ? "-1" : max_error);
		
		properties.put("stop_flg", load.getStopJobFLG() ? "1" : "0");
		String loadDifferenceUpdate2 = "";
		// The second difference-update statement is generated only when differenceUpdate is set.
		// Otherwise its placeholder is empty.
		if(load.differenceUpdate){
			loadDifferenceUpdate2 = generateDifferenceUpdateSQL_2(
					job, extract, transforms, load, connect, templates);
		}
		properties.put("load_difference_update_statement_2", loadDifferenceUpdate2);
		String load_statements = "";
		// Dimension loads and fact loads have their own generators, and every other load type
		// falls back to generateLoadStatements. Fact declares are filled only for fact loads.
		if(load.loadType == LoadWorkObject.LOADTYPE_DIMENSION){
			load_statements = generateDimensionLoadStatements(
					job, extract, transforms, load, connect,templates);
		}else if(load.loadType == LoadWorkObject.LOADTYPE_FACT){
			load_statements = generateFactLoadStatements(
					job, extract, transforms, load, connect,templates);
		}else{
			load_statements = generateLoadStatements(
					job, extract, transforms, load, connect, templates);
		}
		properties.put("load_statements", load_statements);
		if(load.loadType == LoadWorkObject.LOADTYPE_FACT){
			properties.put("fact_declares", generateFactDeclares(load, templates));
		}else{
			properties.put("fact_declares", "");
		}
		
		properties.put("lookup_remove_statements", generateLookupRemoveStatements(
				templates.lookupRemove, 
				job, extract, transforms, load, lookups, connect, templates));
		properties.put("load_truncate_statements", generateTruncateSQLs(load, connect, templates));
		properties.put("JobId", job.getJobId());
	}
	
	/* (非 Javadoc)
	 * @see jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO
	 * #registProcedure(jp.co.evrovel.openstaging.connectmanager.model.ConnectObject,
	 * java.lang.String, java.lang.String,
	 * jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorTemplates)
	 */
	@Override
	protected void registProcedure(ConnectObject connect, String procName,String procPath,
			SQLCreatorTemplates templates) throws Exception {				
		// Opens a connection and runs the connection's init script when it is non-empty. It then
		// drops a function of the given name, ignoring any SQLException such as when none exists
		// yet, and executes the whole procedure text read from procPath as one statement.
		Connection conn = null;
		Statement stmt = null;
		try{
			conn = DBUtilManager.getConnection(connect);
			stmt = conn.createStatement();
			// Init query.
			String initScript = connect.getInitScript();
			if(initScript != null && initScript.length() > 0){
				// Execute a init script.
				stmt.executeUpdate(initScript);
			}
			// 既存の関数を削除する(失敗は無視)
			try{
				String dropProc = "drop function " + procName;
				stmt.executeUpdate(dropProc);
			}catch(SQLException ex){}
			String proc = getTemplate(procPath);
			stmt.executeUpdate(proc);
		}catch(Exception e){
			throw e;
		}finally{
			// Closing happens in finally, so it also runs when a step fails. The statement is
			// closed before its connection.
			if(stmt != null) {stmt.close();}
			if(conn != null) {conn.close();}
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO#hasCheckRecordSequence(
	 * jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob)
	 */
	@Override
	public boolean hasCheckRecordSequence(ETLJob job) {
		// The MySQL variant reports no record sequence check for any job.
		return false;
	}

	/* (非 Javadoc)
	 * @see jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO#generateDimensionCheckSQL(
	 * jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob,
	 * jp.co.evrovel.openstaging.jobmanager.etl.model.ExtractWorkObject ,
	 * jp.co.evrovel.openstaging.jobmanager.etl.model.TransformWorkObject[],
	 * jp.co.evrovel.openstaging.jobmanager.etl.model.LoadWorkObject,
	 * jp.co.evrovel.openstaging.connectmanager.model.ConnectObject ,
	 * jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorTemplates)
	 */
	@Override
	protected String generateDimensionCheckSQL(ETLJob job,
			ExtractWorkObject extract,
			TransformWorkObject[] transforms,
			LoadWorkObject load,
			ConnectObject connect, SQLCreatorTemplates templates)
			throws Exception {

		// Builds the dimension check from the first repairLoad entry. It fills the template with:
		// every target column as the select list, the matching result variables, the table of the
		// first pair's target, the column and procedure variable of the pair flagged
		// dimensionCodeFlg, and the surrogate key from parseDimensionSurrogateKey.
		StringBuffer selectClause = new StringBuffer();
		StringBuffer vars = new StringBuffer();
		String COMMA = templates.getValue("Syntax/Operator/Separator");
		String sql = templates.getValue("Procedure/Statement/DimensionCheck");
		String EX_VAR_PREFIX = templates
			.getValue("Procedure/Variable/DIMENSION_CHECK_RESULT");
		String dimensionCodeItem = null;
		String variable = null;
		Object[] pairs = ((List)load.repairLoad().values().toArray()[0]).toArray(); 
		LoadItemTarget target = (LoadItemTarget)((Object[])pairs[0])[1];
		// The table is taken from the first pair only. Every pair's column is resolved on this
		// same object.
		DBObject dbTargetObject = connect.getObject(target.dbObjectId);
		boolean first = true;
		for(int i=0; i<pairs.length; i++){
			if(!first){
				selectClause.append(COMMA);
				vars.append(COMMA);
			}else{
				first = false;
			}
			LoadItemTarget target2 = (LoadItemTarget)((Object[])pairs[i])[1]; 
			// If several pairs set dimensionCodeFlg, the last one sets dimension_code_item and
			// variable. If none does, both are passed as null.
			if(target2.dimensionCodeFlg == true){
				dimensionCodeItem = dbTargetObject.getColumn(target2.dbColumnId).dbColumnName;
				LoadItem loadItem = (LoadItem)((Object[])pairs[i])[0];  
				variable = getProcVarName(extract, transforms, loadItem.index, 
							connect, templates);
			}
			selectClause.append(dbTargetObject.getColumn(target2.dbColumnId).dbColumnName);
			
			// Names mirror generateDimensionDeclares and follow the same order as select_clause.
			// For example, column id 12 gives the prefix followed by "_12".
			vars.append(EX_VAR_PREFIX + "_" + target2.dbColumnId);
		}
		String sKeyItem = parseDimensionSurrogateKey(load, target, connect);
		String[] keys = {"select_clause","table_name","jobId","dimension_code_item","variable", "skey_item", "vars"};
		String[] values = {selectClause.toString(),
				dbTargetObject.dbObjectName, 
				job.getJobId(), 
				dimensionCodeItem,
				variable,
				sKeyItem,
				vars.toString()};
		return replaceTemplates(sql, keys, values);
	}


	/* (非 Javadoc)
	 * @see jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO
	 * #getDimensionProcVarName(jp.co.evrovel.openstaging.jobmanager.etl.model.LoadItemTarget,
	 * jp.co.evrovel.openstaging.connectmanager.model.ConnectObject, jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorTemplates)
	 */
	@Override
	protected String getDimensionProcVarName(LoadItemTarget target, ConnectObject connect,
			SQLCreatorTemplates templates)
			throws Exception {
		String EX_VAR_PREFIX = templates
			.getValue("Procedure/Variable/DIMENSION_CHECK_RESULT");
		// Uses the same "prefix_columnId" pattern as generateDimensionDeclares, so every name
		// returned here has a declaration.
		return EX_VAR_PREFIX + "_" + target.dbColumnId;
	}

	/* (非 Javadoc)
	 * @see jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO
	 * #getDimensionSurrogateKeyProcName(jp.co.evrovel.openstaging.jobmanager.etl.model.LoadWorkObject,
	 * jp.co.evrovel.openstaging.jobmanager.etl.model.LoadItemTarget,
	 * jp.co.evrovel.openstaging.connectmanager.model.ConnectObject,
	 * jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorTemplates)
	 */
	@Override
	protected String getDimensionSurrogateKeyProcName(LoadWorkObject load,
			LoadItemTarget target, 
			ConnectObject connect,
			SQLCreatorTemplates templates) throws Exception {
		// Returns one fixed variable name from the template, whatever load or target is passed.
		return templates.getValue("Procedure/Variable/DIMENSION_SKEY");
	}

	/* (非 Javadoc)
	 * @see jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorDAO
	 * #getFactSkeyVarName(jp.co.evrovel.openstaging.jobmanager.etl.model.LoadItemTarget,
	 * jp.co.evrovel.openstaging.sqlmanager.dao.SQLCreatorTemplates)
	 */
	@Override
	protected String getFactSkeyVarName(LoadItemTarget target, SQLCreatorTemplates templates) throws Exception {
		String FACT_VAR = templates
			.getValue("Procedure/Variable/FACT");
		// The prefix is joined directly to the dimension job id, with no separator.
		return FACT_VAR + target.dimensionJobId;
	}

	@Override
	protected String generateTempTableIndex(String tempTableName,
			List<DBColumn> columns, String indexName,
			SQLCreatorTemplates templates) throws Exception {
		// Emits a separate index statement for each column rather than one composite index. Each
		// index is named indexName, an underscore and the column's position, so columns a and b
		// with name idx give idx_0 on a and idx_1 on b. The index_type slot is left empty.
		String sql = templates
			.getValue("Syntax/CreateIndex");
		String indexLength = templates
			.getValue("Miscs/IndexLength");
		String LP = templates
			.getValue("Syntax/Operator/LP");
		String RP = templates
		.getValue("Syntax/Operator/RP");
		StringBuffer sqlBuffer = new StringBuffer();
		int size = columns.size();
		for(int i=0;i<size;i++){
			DBColumn column = columns.get(i); 
			String _columns;
			// 型不明・text・blobの列はインデックス長を指定する
			if(column.dataType.equalsIgnoreCase("") 
					|| column.dataType.equalsIgnoreCase("text")
					|| column.dataType.equalsIgnoreCase("blob")){
				// MySQL needs a prefix length to index text and blob columns, so these columns get
				// the IndexLength template value in parentheses. An empty dataType is treated the
				// same way. dataType must not be null here.
				_columns = column.dbColumnName + LP + indexLength + RP;
			}else{
				_columns =  column.dbColumnName;
			}
			String s = new String(sql);
			String[] keys = {"index_type","index_name","table_name","columns"};
			String[] values = {"",indexName + "_" + i,tempTableName,_columns};
			s = replaceTemplates(s,keys,values) + "\n";
			sqlBuffer.append(s);
		}
		return sqlBuffer.toString();
	}

	
}
