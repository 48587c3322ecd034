/*
 * Work object for a lookup step, holding its lookup items, the lookup type, execute and remove
 * flags, min/max inclusion flags, and optional file and table output actions. The string setters
 * turn attribute text into these flags and enum values.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class LookupWorkObject extends WorkObject {
	protected ArrayList<LookupItem> items = new ArrayList<LookupItem>();
	public boolean execute = false;
	public boolean removeExecute = false;
	public LookupTypeEnum lookupType = LookupTypeEnum.convert;
	public boolean containsMin = false;
	public boolean containsMax = false;
	/**
	 * Both actions stay null until they are set, so readers of the getters must handle null.
	 */
	private ToFileAction toFileAction = null;
	private ToTableAction toTableAction = null;

	public LookupWorkObject(Attributes attrs) {
		super(attrs);
	}

	public void addItem(LookupItem item) {
		items.add(item);
	}

	public List<LookupItem> getItems() {
		return items;
	}

	public ToFileAction getToFileAction()
	{
		return toFileAction;
	}
	
	public ToTableAction getToTableAction()
	{
		return toTableAction;
	}

	/**
	 * These flag setters need a non-null argument and set true only for a case-insensitive "true".
	 */
	public void setExecute(String execute)
	{
		this.execute = execute.compareToIgnoreCase("true") == 0;
	}		
	public void setLookupType(String lookupType)
	{
		// valueOf needs the exact LookupTypeEnum constant name; any other text throws
		// IllegalArgumentException.
		this.lookupType = LookupTypeEnum.valueOf(lookupType);
	}
	public void setContainsMin(String containsMin)
	{
		this.containsMin = containsMin.compareToIgnoreCase("true") == 0;
	}
	public void setContainsMax(String containsMax)
	{
		this.containsMax = containsMax.compareToIgnoreCase("true") == 0;
	}
	public void setRemoveExecute(String removeExecute)
	{	
		this.removeExecute = removeExecute.compareToIgnoreCase("true") == 0;
	}	
	public void setToFileAction(ToFileAction toFileAction)
	{
		this.toFileAction = toFileAction;
	}	
	public void setToTableAction(ToTableAction toTableAction)
	{
		this.toTableAction = toTableAction;
	}	
}
