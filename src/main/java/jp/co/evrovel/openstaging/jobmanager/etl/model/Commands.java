/*
 * Holds a job's commands in insertion order, drops IgnoreCommand instances when they are added,
 * and iterates over what remains. The static getLoadWorkObject picks one work object id from a
 * command's executed work objects.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.evrovel.openstaging.jobmanager.etl.command.Command;
import jp.co.evrovel.openstaging.jobmanager.etl.command.IgnoreCommand;

import org.xml.sax.Attributes;

public class Commands implements Iterable {
	private String jobId = null;
	private List<Command> commands = new ArrayList<Command>();

	/**
	 * Attributes are not read; the job id is assigned through setJobId.
	 */
	public Commands(Attributes attrs) {
	}

	/**
	 * Returns the id of the first LoadWorkObject in the list; if there is none, the id of the last
	 * work object; null when the list is empty. For example, [extract A, load B, extract C] gives
	 * B, and [extract A, extract C] gives C.
	 */
	public static String getLoadWorkObject(Command command){
		String loadWorkObjectID =null;
		WorkObjects workObjects = command.getExecuteWorkObjects();
		ArrayList<WorkObject> workObjectList = workObjects.getWorkObjectList() ;
		
		Iterator<WorkObject> workObjectItr = workObjectList.iterator();
		while(workObjectItr.hasNext()){
			WorkObject wo =workObjectItr.next();
			if(wo instanceof LoadWorkObject){
				loadWorkObjectID=wo.getWorkObjectId();
				break;
			}else{
				loadWorkObjectID=wo.getWorkObjectId();
			}
		}
		
		return loadWorkObjectID;
	}

	public Iterator<Command> iterator() {
		return commands.iterator();
	}

	public String getJobId() {
		return jobId;
	}
	public void setJobId(String newJobId) {
		this.jobId = newJobId;
	}
	
	public void addCommand(Command command){
		if(!(command instanceof IgnoreCommand)){
			commands.add(command);
		}
	}
}
