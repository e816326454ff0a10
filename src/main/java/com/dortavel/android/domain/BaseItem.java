/*
 * Base for items that can be saved to favourites or history in UserDB, each identified by the pair
 * of getItemType and item_id written as a decimal string. favorState caches membership: 0 means
 * not yet checked, 1 means in favourites and -1 means not.
 */
package com.dortavel.android.domain;

import com.dortavel.android.persist.UserDB;

import java.io.Serializable;

public class BaseItem implements Serializable {

	/**
	 * 类型及id用来识别收藏或足迹中的对象是否为同一个对象
	 */
	protected int item_id;
	protected String item_type;
	
	public int favorState = 0;

	public BaseItem() {
		
	}

	/**
	 * 获取 item_type 。如果没有指定则用类名
	 */
	public String getItemType() {
		// With no explicit type set, a subclass is keyed by its simple class name, so a subclass
		// named Foo is stored as "Foo".
		return item_type != null ? item_type : this.getClass().getSimpleName();
	}

	public void setItemType(String type) {
		item_type = type;
	}

	/**
	 * 将对象存入收藏表或从收藏表中移除
	 * @param isFavor true 为存入收藏，否则从收藏中移除
	 */
	public void setFavor(boolean isFavor) {
		// Relies on UserDB.shareDB being set before any favourite or history call.
		UserDB db = UserDB.shareDB;
		String checkId = String.format("%d", item_id);
		if (isFavor) {
			db.addFavorData(getItemType(), checkId, makeStoreDataString());
		} else {
			db.clearFavorData(getItemType(), checkId);
		}
		
		// Updating the cache here lets a later isInFavor answer without a database query.
		favorState = isFavor ? 1 : -1;
	}
	
	public void addToFavor(){
		setFavor(true);
	}
	
	public void removeFromFavor(){
		setFavor(false);
	}

	/**
	 * 查询是否存在于收藏表
	 */
	public boolean isInFavor() {
		// The database is queried only while the state is unknown; after that the cached value
		// answers.
		if (favorState == 0) {
			UserDB db = UserDB.shareDB;
			String checkId = String.format("%d", item_id);
			if (db.isInFavorTable(getItemType(), checkId)) {
				favorState = 1;
			} else {
				favorState = -1;
			}
		}
		return favorState == 1;
	}
	
	/**
	 * The base returns null, so the stored data is null unless a subclass overrides this method.
	 */
	public String makeStoreDataString(){
		return null;
	}
	
	public void addToHistory() {
		String checkId = String.format("%d", item_id);
		UserDB db = UserDB.shareDB;
		db.addHistoryData(getItemType(), checkId, makeStoreDataString());
	}
	
	public void removeFromHistory(){
		// Removing an item from history also removes it from favourites first.
		setFavor(false);
		UserDB db = UserDB.shareDB;
		String checkId = String.format("%d", item_id);
		db.clearHistoryData(getItemType(), checkId);
 	}

}
