/*
 * Load entry keyed by a select-item index, holding the target columns that the value is written
 * to.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class LoadItem {
	public int index = -1;
	protected ArrayList<LoadItemTarget> targets = new ArrayList<LoadItemTarget>();

	public LoadItem(Attributes attrs) {
		// The index attribute is required: absent or non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		index = Integer.parseInt(attrs.getValue("index"));
	}
	
	/**
	 * コンストラクタ
	 * 本クラスを直接使用する場合はこちらを利用
	 */
	public LoadItem(int index){
		this.index = index;
	}

	public void addTarget(LoadItemTarget target) {
		targets.add(target);
	}

	/**
	 * Returns the live list, which repairLoad and getFirstTargetItem read directly.
	 */
	public List<LoadItemTarget> getTargets() {
		return targets;
	}
}
