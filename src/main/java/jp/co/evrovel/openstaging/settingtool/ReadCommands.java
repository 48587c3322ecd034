/*
 * Loads an ETL job definition from "<job directory>/<jobId>.xml" in the constructor. It flattens
 * the job's commands into parallel lists indexed by command position: type label, script name,
 * connect ID, work object IDs, script file paths, file contents and customized contents. Each
 * script file is read through setCommandInfo. When a customized counterpart (path plus a suffix)
 * exists, every work object ID of that command is added once to the lock list. Callers read the
 * results through the getters after construction; calling execute again appends a second set of
 * entries.
 */
package jp.co.evrovel.openstaging.settingtool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.evrovel.openstaging.common.Constants;
import jp.co.evrovel.openstaging.common.FileUtil;
import jp.co.evrovel.openstaging.common.Messages;
import jp.co.evrovel.openstaging.common.StringUtil;
import jp.co.evrovel.openstaging.jobmanager.etl.command.CSVBridgeCommand;
import jp.co.evrovel.openstaging.jobmanager.etl.command.Command;
import jp.co.evrovel.openstaging.jobmanager.etl.command.CommandHandler;
import jp.co.evrovel.openstaging.jobmanager.etl.command.CustomScriptCommand;
import jp.co.evrovel.openstaging.jobmanager.etl.command.DBBridgeCommand;
import jp.co.evrovel.openstaging.jobmanager.etl.command.ETLCommand;
import jp.co.evrovel.openstaging.jobmanager.etl.dao.ETLJobDAO;
import jp.co.evrovel.openstaging.jobmanager.etl.model.Commands;
import jp.co.evrovel.openstaging.jobmanager.etl.model.ETLJob;
import jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObject;
import jp.co.evrovel.openstaging.jobmanager.etl.model.WorkObjects;

public class ReadCommands {
	/**
	 * Used only to build the job XML path in execute.
	 */
	private String jobID = "";

	 /**
     * @param jobId
     * @throws Exception
     */
    public ReadCommands(String jobId) throws Exception
    {
    	// Must be set before execute, which builds the file path from it.
    	this.jobID = jobId;
    	execute();
    }

    /**
     * Field initializers run before the constructor body, so these lists already exist when
     * execute is called. Index k of each list describes the k-th command returned by the iterator.
     */
    List<Integer> commandIdList = new ArrayList();
    List<String> commandTypeList = new ArrayList();
    List<String> commandScriptName = new ArrayList();
    List<String> commandConnectId = new ArrayList();
    /**
     * Each entry holds one command's work object IDs: source, then execute, then target objects.
     * Duplicates are kept.
     */
    List<List> commandWorkObjectIdsList = new ArrayList();
    /**
     * Each inner list follows that command's setCommandInfo call order. Null file paths add
     * nothing, so inner lists can be shorter than the number of calls.
     */
    List<List> commandProgramFilePathList = new ArrayList();
    List<List> commandProgramCodeList = new ArrayList();
    List<List> commandProgramCustomCodeList = new ArrayList();
    /**
     * Holds the distinct work object IDs of commands that have at least one customized script
     * file, in order of first registration.
     */
    List<String> lockWorkObjectIdList = new ArrayList();

    public void execute() throws Exception {
		ETLJobDAO jobDAO = new ETLJobDAO();

		// XML読込対象ジョブ文字列編集
		String jobXMLPath =
				StringUtil.getDirPath(Constants.ETL_JOB_PATH) +
				"/" + this.jobID + ".xml";

		ETLJob job = (ETLJob) jobDAO.parse(jobXMLPath);

    	try {

			Commands commands = CommandHandler.getCommands(job);
    		Command command;
			List<String> programFilePathList;
			List<String> programCodeList;
			List<String> programCustomCodeList;
			List<String> workObjectIdList;
		    ArrayList<WorkObject> woList;
		    WorkObjects wots;
		    WorkObject w;
			String id;


			// Commandループ
			Iterator it = commands.iterator();
			// Counts commands from 0. Its value is stored as the command ID.
			int i = 0;
			String commandType;
			String scriptName;
			String connectId;
			String filePath;
			while(it.hasNext()) {
				command = (Command) it.next();
				// Command情報（プログラムファイルパス／プログラムコード）取得

				programFilePathList = new ArrayList();
				programCodeList= new ArrayList();
				programCustomCodeList= new ArrayList();
				workObjectIdList = new ArrayList();

				// コマンドのワークオブジェクト情報からワークオブジェクトIDを取得し保持。

				// ソースワークオブジェクト
    			wots = command.getSourceWorkObjects();
    			woList = wots.getWorkObjectList();
    			Iterator it1 = woList.iterator();
    			while(it1.hasNext()) {
    				w = (WorkObject)it1.next();
    				id = w.getWorkObjectId();
	    			workObjectIdList.add(id);
    			}

    			// 実行ワークオブジェクト
    			wots = command.getExecuteWorkObjects();
    			woList = wots.getWorkObjectList();
    			it1 = woList.iterator();
    			while(it1.hasNext()) {
    				w = (WorkObject)it1.next();
    				id = w.getWorkObjectId();
	    			workObjectIdList.add(id);
    			}

    			// ターゲットワークオブジェクト
    			wots = command.getTargetWorkObjects();
    			woList = wots.getWorkObjectList();
    			it1 = woList.iterator();
    			while(it1.hasNext()) {
    				w = (WorkObject)it1.next();
    				id = w.getWorkObjectId();
	    			workObjectIdList.add(id);
    			}

    			// Stored before the type branches. setCommandInfo only reads this list, to
    			// register lock IDs, and never changes it.
    			commandWorkObjectIdsList.add(workObjectIdList);

    			// Reset for each command. A command of none of the four types keeps "" for its
    			// type, script name and connect ID, and keeps empty path and code lists.
    			commandType = "";
    			scriptName = "";
    			connectId = "";

				// コマンド情報取得
				// ETLコマンド
				if (command instanceof ETLCommand) {

					// An ETL command reads eight execute-side script files in this fixed order.
					commandType = "ETL";

					filePath = command.getExecuteWorkObjects()
							.getLoadErrorRecordTableFile();
		    		setCommandInfo(filePath, programFilePathList,
		    				programCodeList, programCustomCodeList,workObjectIdList);

					filePath = command.getExecuteWorkObjects()
							.getAddColumnScriptFile();
		    		setCommandInfo(filePath, programFilePathList,
		    				programCodeList, programCustomCodeList,workObjectIdList);

					filePath = command.getExecuteWorkObjects()
							.getDropColumnScriptFile();
		    		setCommandInfo(filePath, programFilePathList,
		    				programCodeList, programCustomCodeList,workObjectIdList);

					filePath = command.getExecuteWorkObjects()
							.getCreateNbtTableScriptFile();
		    		setCommandInfo(filePath, programFilePathList,
		    				programCodeList, programCustomCodeList,workObjectIdList);

					filePath = command.getExecuteWorkObjects()
							.getCreateNbtViewScriptFile();
		    		setCommandInfo(filePath, programFilePathList,
		    				programCodeList, programCustomCodeList,workObjectIdList);

					filePath = command.getExecuteWorkObjects()
							.getCreateIndexFile();
		    		setCommandInfo(filePath, programFilePathList,
		    				programCodeList, programCustomCodeList,workObjectIdList);

					filePath = command.getExecuteWorkObjects()
							.getCheckRecordSequenceFile();
		    		setCommandInfo(filePath, programFilePathList,
		    				programCodeList, programCustomCodeList,workObjectIdList);

					filePath = command.getExecuteWorkObjects()
							.getExecuteScriptFile();
		    		setCommandInfo(filePath, programFilePathList,
		    				programCodeList, programCustomCodeList,workObjectIdList);

					// Connect ID and script name are filled only for ETL commands and stay "" for
					// the other types.
					connectId = command.getExecuteWorkObjects()
							.getConnectObjectId();

					scriptName = command.getExecuteWorkObjects()
							.getExecuteScriptName();

//				 DBブリッジコマンド
				} else if (command instanceof DBBridgeCommand) {
					commandType = "DBプリッジ";

					// Order: target create script, source select script, target insert script.
					filePath = command.getTargetWorkObjects()
							.getCreateScriptFile();
		    		setCommandInfo(filePath, programFilePathList,
		    				programCodeList, programCustomCodeList,workObjectIdList);

					filePath = command.getSourceWorkObjects()
							.getSelectScriptFile();
		    		setCommandInfo(filePath, programFilePathList,
		    				programCodeList, programCustomCodeList,workObjectIdList);

					filePath = command.getTargetWorkObjects()
							.getInsertScriptFile();
		    		setCommandInfo(filePath, programFilePathList,
		    				programCodeList, programCustomCodeList,workObjectIdList);

//				 カスタムスクリプトコマンド
				} else if (command instanceof CustomScriptCommand) {
					commandType = "カスタムスクリプト";

					// Only the custom script file is collected for this type.
					filePath = command.getExecuteWorkObjects()
							.getCustomScriptFile();
		    		setCommandInfo(filePath, programFilePathList,
		    				programCodeList, programCustomCodeList,workObjectIdList);

//				 CSVコマンド
				} else if (command instanceof CSVBridgeCommand) {
					commandType = "CSV";

					// A CSV command collects only the target create and insert scripts.
					filePath = command.getTargetWorkObjects()
							.getCreateScriptFile();
		    		setCommandInfo(filePath, programFilePathList,
		    				programCodeList, programCustomCodeList,workObjectIdList);

					filePath = command.getTargetWorkObjects()
							.getInsertScriptFile();
		    		setCommandInfo(filePath, programFilePathList,
		    				programCodeList, programCustomCodeList,workObjectIdList);

				}

				// Every per-command list gets exactly one entry here. This keeps them aligned with
				// the work object list added earlier.
				commandIdList.add(i);
				commandTypeList.add(commandType);
				commandScriptName.add(scriptName);
				commandConnectId.add(connectId);

				commandProgramFilePathList.add(programFilePathList);
				commandProgramCodeList.add(programCodeList);
				commandProgramCustomCodeList.add(programCustomCodeList);
				i++;

			}
    	} catch (Exception e) {
    		// The exception is rethrown unchanged, so callers of the constructor see the original
    		// failure.
    		throw e;
    	}
    }


	/**
	 * For a non-null path, adds the path, the file contents read with the configured character
	 * set, and then either the customized file's contents or "". The path, code and custom lists
	 * therefore grow together, and a null path adds to none of them.
	 */
	private void setCommandInfo(
			String filePath, List<String> programFilePathList,
			List<String> programCodeList,
			List<String> programCustomCodeList,
			List<String> workObjectIdList) throws IOException {

		if(filePath != null){
			programFilePathList.add(filePath);
			String programCode = "";
			programCode = FileUtil.readFile(filePath,
					Messages.getString("SettingTool.CharacterSet"));
			programCodeList.add(programCode);

			// ファイルが存在するか確認（カスタムコードがあるか？）
			if(FileUtil.isFileExist(filePath + Constants.CUSTOMIZED_FILE_SUFFIX)){
				// The base contents were already stored at this point. The variable is reused here
				// for the customized contents.
				programCode = FileUtil.readFile(filePath + Constants.CUSTOMIZED_FILE_SUFFIX,
						Messages.getString("SettingTool.CharacterSet"));

				// カスタムコードの有無を元に対象のワークオブジェクトをロックIDに設定する
				this.setLockWorkObjectId( workObjectIdList);

			}else{
				// "" marks that no customized file exists, so the custom list stays index-aligned
				// with the path list.
				programCode = "";
			}
				// Runs for every non-null path, whether or not a customized file was found.
				programCustomCodeList.add(programCode);
		}

	}

	/**
	 * Appends each ID that is not already registered, using a linear scan of the lock list. For
	 * example, a lock list [A] with input [A, B, B] becomes [A, B].
	 */
	private void setLockWorkObjectId( List<String> commandWorkObjectIdList) {
		String commandWorkObjectId;
		boolean notRegistered;
		Iterator i;

		i =  commandWorkObjectIdList.iterator();

		while(i.hasNext()) {
			commandWorkObjectId = (String)i.next();
			notRegistered = true;
			/// 既に登録されていないか確認
			for(String s : lockWorkObjectIdList){
				if (commandWorkObjectId.equals(s)){
					notRegistered = false;
					break;
				}
			}
			if(notRegistered){
				lockWorkObjectIdList.add(commandWorkObjectId);
			}

		}
	}

	/**
	 * The getters return the live field lists, not copies, so changes made by a caller affect this
	 * object.
	 */
	public List<String> getCommandConnectId() {
		return commandConnectId;
	}

	/**
	 * Setters replace a whole list, and nothing re-checks that the parallel lists still have
	 * matching lengths.
	 */
	public void setCommandConnectId(List<String> commandConnectId) {
		this.commandConnectId = commandConnectId;
	}

	public List<Integer> getCommandIdList() {
		return commandIdList;
	}

	public void setCommandIdList(List<Integer> commandIdList) {
		this.commandIdList = commandIdList;
	}

	public List<List> getCommandProgramCodeList() {
		return commandProgramCodeList;
	}

	public void setCommandProgramCodeList(List<List> commandProgramCodeList) {
		this.commandProgramCodeList = commandProgramCodeList;
	}

	public List<List> getCommandProgramCustomCodeList() {
		return commandProgramCustomCodeList;
	}

	public void setCommandProgramCustomCodeList(
			List<List> commandProgramCustomCodeList) {
		this.commandProgramCustomCodeList = commandProgramCustomCodeList;
	}

	public List<List> getCommandProgramFilePathList() {
		return commandProgramFilePathList;
	}

	public void setCommandProgramFilePathList(
			List<List> commandProgramFilePathList) {
		this.commandProgramFilePathList = commandProgramFilePathList;
	}

	public List<String> getCommandScriptName() {
		return commandScriptName;
	}

	public void setCommandScriptName(List<String> commandScriptName) {
		this.commandScriptName = commandScriptName;
	}

	public List<String> getCommandTypeList() {
		return commandTypeList;
	}

	public void setCommandTypeList(List<String> commandTypeList) {
		this.commandTypeList = commandTypeList;
	}

	public List<List> getCommandWorkObjectIdsList() {
		return commandWorkObjectIdsList;
	}

	public void setCommandWorkObjectIdsList(List<List> commandWorkObjectIdsList) {
		this.commandWorkObjectIdsList = commandWorkObjectIdsList;
	}

	public List<String> getLockWorkObjectIdList() {
		return lockWorkObjectIdList;
	}

	/**
	 * A later setCommandInfo call that finds a customized file adds to whichever list is set here.
	 */
	public void setLockWorkObjectIdList(List<String> lockWorkObjectIdList) {
		this.lockWorkObjectIdList = lockWorkObjectIdList;
	}
}
