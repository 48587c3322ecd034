/*
 * Base work object for extraction, holding select items keyed by index and a list of column
 * mappings between tables. getItemList and getExtractItemList read the items in ascending index
 * order. getMappingTrees groups the mappings into join trees and throws when Join.validsJoinType
 * rejects a repeated table pair.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.evrovel.openstaging.exception.JobXMLParseException;

import org.xml.sax.Attributes;

public class ExtractWorkObject extends WorkObject {
	/**
	 * Stays -1 until setMaxRecordCount receives a positive value; zero and negative arguments are
	 * ignored.
	 */
	public int maxRecordCount = -1;
	/**
	 * Keyed by item index, so iteration is ascending by index, and a later item with the same
	 * index replaces the earlier one.
	 */
	protected Map<Integer, SelectItem> itemMap = new TreeMap<Integer, SelectItem>();
	protected ArrayList<Mapping> mappings = new ArrayList<Mapping>();

	public ExtractWorkObject(Attributes attrs) {
		super(attrs);
	}

	ExtractWorkObject() {
		super();
	}

	public void addItem(SelectItem item) {
		itemMap.put(new Integer(item.index), item);
	}

	public void addMapping(Mapping mapping) {
		mappings.add(mapping);
	}

	public void setMaxRecordCount(int maxRecordCount) {
		if (0 < maxRecordCount) {
			this.maxRecordCount = maxRecordCount;
		}
	}

	public List<SelectItem> getItemList() {
		// Returns a fresh copy, so callers can change it without touching itemMap.
		return new ArrayList<SelectItem>(itemMap.values());
	}

	/**
	 * Keeps only items whose extract flag is set, still in index order.
	 */
	public List<SelectItem> getExtractItemList() {
		List<SelectItem> itemList = new ArrayList<SelectItem>();
		Collection<SelectItem> items = itemMap.values();
		for (SelectItem item : items) {
			if (item.extract) {
				itemList.add(item);
			}
		}
		return itemList;
	}

	public List<Mapping> getMappings() {
		// Returns the live list, not a copy.
		return mappings;
	}

	/**
	 * Processes mappings in list order. For each one it looks for a tree by the first table id,
	 * then by the second, and starts a new tree when neither is found. Otherwise it looks in that
	 * tree for a join to the mapping's other table: an existing join is updated if its join type
	 * agrees, or the method throws, and a missing join is appended.
	 */
	public List<MappingTree> getMappingTrees() throws JobXMLParseException {
		ArrayList<MappingTree> mappingTrees = new ArrayList<MappingTree>();
		for (Iterator<Mapping> itr = mappings.iterator(); itr.hasNext();) {
			boolean reverse = false;
			Mapping mapping = itr.next();
			MappingTree tree = MappingTree.findObject(mappingTrees, mapping.dbObjectId1);
			if (null == tree) {
				tree = MappingTree.findObject(mappingTrees, mapping.dbObjectId2);
				if (null != tree) {
					// The tree was found through dbObjectId2, so the mapping is read with its
					// sides swapped and dbObjectId1 becomes the join target.
					reverse = true;
				}
			}
			if (null == tree) {
				tree = new MappingTree(mapping, false);
				tree.joins.add(new MappingTree.Join(mapping, false));
				mappingTrees.add(tree);
			}
			else {
				MappingTree.Join join = tree.findTarget(!reverse ? mapping.dbObjectId2 : mapping.dbObjectId1);
				if (null != join) {
					boolean valid = join.validsJoinType(mapping, reverse);
					if (true == valid) {
						join.updateJoin(mapping, reverse);
					}
					else {
						throw new JobXMLParseException("extractワークオブジェクトID["
								+ getWorkObjectId()
								+ "]はMappingに矛盾関係があります");
					}
				}
				else {
					tree.joins.add(new MappingTree.Join(mapping, reverse));
				}
			}
		}
		return mappingTrees;
	}

	/**
	 * Returns null when no item has that index.
	 */
	public SelectItem findItem(int index) {
		return itemMap.get(new Integer(index));
	}

	/**
	 * 全てのMappingにInnerJoinが指定されているかを検査
	 * @return true 全てのMappingがInnerJoin
	 */
	public boolean isMappingAllInnerJoin() {
		/*MappingがInnerJoinのみで構成されていた場合true */
		for (Iterator<Mapping> i = this.getMappings().iterator(); i.hasNext();) {
			Mapping mapping = i.next();
			// A mapping with either outer-join flag set makes the result false; an empty mapping
			// list gives true.
			if (mapping.outerjoin1 || mapping.outerjoin2) {
				return false;
			}
		}
		return true;
	}

}
