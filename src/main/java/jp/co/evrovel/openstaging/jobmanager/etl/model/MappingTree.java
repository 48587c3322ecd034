package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Join tree of DB objects built from Mapping objects. A node holds one object id, and each Join
 * leads to the subtree of the object on the other side of a mapping.
 */
public class MappingTree{
	
	/**
	 * Join
	 * 結合オブジェクト
	 * 
	 */
	static public class Join{
		public MappingTree right;
		
		/**
		 * joinColumns
		 * 結合カラムIDリスト
		 * String[0] left column id
		 * String[1] right column id
		 */
		public ArrayList<String[]> joinColumns;
		
		/** jointType
		 * int
		 * 結合方法
		 */
		public int joinType;		
		
		/**
		 * validsJoinType
		 * @param mapping
		 * @param reverse
		 * @return boolean
		 */
		boolean validsJoinType(Mapping mapping, boolean reverse){
			// The stored joinType is reversed when reverse is true (see the constructor), so the
			// mapping's type is reversed the same way before comparing. Both sides then read from
			// this tree's left towards its right.
			int type = mapping.getJoinType();
			if(!reverse){
				if(this.joinType == type) return true;
				
			}
			else{
				if(this.joinType == Mapping.reverseJoinType(type)) return true;
			}
			return false;
		}
		
		/**
		 * With reverse false, mapping side 1 is left and side 2 becomes the right subtree. With
		 * true, the sides swap: the right tree is built with !reverse, so it takes dbObjectId1.
		 */
		Join(Mapping mapping, boolean reverse){
			this.joinColumns = new ArrayList<String[]>();
			this.right = new MappingTree(mapping, !reverse);
			this.joinType = mapping.getJoinType();
			if(reverse){
				// Reversed so that joinType always reads from this node towards right, whichever
				// side of the mapping this node came from.
				this.joinType = Mapping.reverseJoinType(this.joinType);
			}
			// Stores the first column pair. Further mappings between the same two objects add
			// pairs through updateJoin.
			this.updateJoin(mapping, reverse);
		}
		
		/**
		 * updateJoin
		 * 結合可能なカラムの抽出
		 * @param mapping
		 * @param reverse
		 */
		void updateJoin(Mapping mapping, boolean reverse){
			// Keeps the joinColumns rule: [0] is this node's column and [1] the right node's. They
			// are swapped together with the object ids when reverse is true.
			String[] joinColumnIds = new String[2];
			if(!reverse){
				joinColumnIds[0] = mapping.dbColumnId1;
				joinColumnIds[1] = mapping.dbColumnId2;
			}
			else{
				joinColumnIds[0] = mapping.dbColumnId2;
				joinColumnIds[1] = mapping.dbColumnId1;
			}
			this.joinColumns.add(joinColumnIds);
		}
	}
	
	/**
	 * dbObjectId
	 * String
	 * DBオブジェクトID
	 */
	public String dbObjectId = "";
	
	public ArrayList<Join> joins = new ArrayList<Join>();
	
	/**
	 * reverse false takes object 1 of the mapping and true takes object 2, matching Join's
	 * orientation.
	 */
	MappingTree(Mapping mapping,boolean reverse){
		if(!reverse){
			this.dbObjectId = mapping.dbObjectId1;
		}
		else{
			this.dbObjectId = mapping.dbObjectId2;
		}
	}
	
	/**
	 * findObject
	 * 対象テーブル以下の結合ツリーから、DBオブジェクトIDが一致したものを返す
	 * 一致しない場合はnullを返す
	 * 
	 * @param dbObjectId
	 * @return MappingTree
	 */
	MappingTree findObject(String dbObjectId){
		// Depth-first. The node itself is checked before its joins, and joins are searched in list
		// order, so the first match wins. This ends only if no join leads back to an ancestor.
		if(this.dbObjectId.equals(dbObjectId)){
			return this;
		}
		else if(joins.size()>0){
			Iterator<Join> itr = this.joins.iterator();
			while(itr.hasNext()){
				Join join = itr.next();
				MappingTree r = join.right.findObject(dbObjectId);
				if(r != null){
					return r;
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * findObject
	 *  結合ツリーのリストから、DBオブジェクトIDが一致したものを検索する
	 * @param fromTree
	 * @param dbObjectId
	 * @return MappingTree
	 */
	static MappingTree findObject(List<MappingTree> fromTree, String dbObjectId){		
		// Trees are searched in list order and the first hit is returned. An empty list gives
		// null.
		Iterator<MappingTree> itr = fromTree.iterator();
		while(itr.hasNext()){
			MappingTree tree = itr.next();
			MappingTree r = tree.findObject(dbObjectId);
			if(r != null){
				return r;
			}
		}
		return null;
	}
	
	
	/**
	 * findTarget
	 * 対象のDBオブジェクトIDを結合対象としている結合オブジェクトを返す。
	 * 存在しない場合は、nullを返す。
	 * @param dbObjectId
	 * @return Join
	 */
	Join findTarget(String dbObjectId){
		// Looks only at direct joins of this node, not deeper levels as findObject does.
		Iterator<Join> itr = this.joins.iterator();
		while(itr.hasNext()){
			Join join = itr.next();
			if(join.right.dbObjectId.equals(dbObjectId)){
				return join;
			}
		}
		return null;
	}
}
