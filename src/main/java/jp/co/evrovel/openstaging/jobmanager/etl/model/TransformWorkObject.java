package jp.co.evrovel.openstaging.jobmanager.etl.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

public class TransformWorkObject extends WorkObject{

	/**
	 * items
	 * ArrayList<TransformItem>
	 * アイテムリスト
	 */
	protected ArrayList<TransformItem> items = new ArrayList<TransformItem>();
	
	/**
	 * コンストラクタ
	 * @param attrs
	 */
	public TransformWorkObject(Attributes attrs){
		super(attrs);
	}
	
	/**
	 * addItem
	 * 変換アイテムを追加する
	 * 
	 * @param item
	 */
	public void addItem(TransformItem item){
		// No duplicate check, so two items may share an index. findItem then returns the first
		// added.
		this.items.add(item);
	}
	
	/**
	 * getItems
	 * 変換アイテムリストを返す
	 * @return List<TransformItem>
	 */
	public List<TransformItem> getItems(){
		// Returns the internal list itself, so changes by the caller change this object.
		return this.items;
	}
	
	/**
	 * findItem
	 * 変換アイテムを検索する
	 * 存在しない場合は、nullを返す
	 * 
	 * @param index
	 * @return TransformItem
	 */
	public TransformItem findItem(int index){
		// Linear search in insertion order. An unknown index gives null.
		Iterator<TransformItem> itr = this.items.iterator();
		while(itr.hasNext()){
			TransformItem item = itr.next();
			if(item.index == index) return item;
		}
		return null;
	}
}
