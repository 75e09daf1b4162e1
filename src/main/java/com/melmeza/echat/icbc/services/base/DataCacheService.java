/*
 * Keeps a lazily loaded in-memory map of beans keyed by each subclass's primary key. Every
 * accessor first calls _loadDBDatas, which fills the map once from loadDBDatas and convert. After
 * that, reads and writes touch only the map. clear drops the map so that the next access reloads
 * it, and reloadDBDatas rebuilds and swaps it at once.
 */
package com.melmeza.echat.icbc.services.base;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DataCacheService<T extends Bean> {
	private volatile Map<String, T> allCacheDatas = null;

	protected Map<String, T> getAllCacheDatas() {
		_loadDBDatas();
		return allCacheDatas;
	}

	protected void addCache(String id, T bean) {
		_loadDBDatas();
		// An existing entry is updated in place with copyFrom rather than replaced, so callers
		// holding the old instance see the new values.
		T oldBean = allCacheDatas.get(id);
		if (oldBean != null) {
			oldBean.copyFrom(bean);
		} else {
			allCacheDatas.put(id, bean);
		}
	}

	protected void removeCache(String id) {
		_loadDBDatas();
		allCacheDatas.remove(id);
	}

	protected T getCache(String id) {
		_loadDBDatas();

		if (allCacheDatas != null) {
			return allCacheDatas.get(id);
		} else {
			return null;
		}
	}

	/**
	 * Static, so one lock is shared by every subclass and instance.
	 */
	private static final Object lock = new Object();

	public void clear() {
		synchronized (lock) {
			allCacheDatas = null;
		}
	}

	/** 缓存为空时从数据库加载全部数据 */
	private void _loadDBDatas() {
		if (allCacheDatas == null) {
			synchronized (lock) {
				if (allCacheDatas == null) {
					{
						// The map is filled before it is assigned, so a thread that passes the
						// outer null check without the lock sees either null or the full map.
						Map<String, T> newDatas = new ConcurrentHashMap<String, T>();
						List<Bean> allBeans = loadDBDatas();

						if (allBeans != null && !allBeans.isEmpty()) {
							for (Bean beanItr : allBeans) {
								T bean = convert(beanItr);
								// The key comes from the raw bean. When two rows share a key, the
								// later row overwrites the earlier one.
								newDatas.put(beanItr.getStr(getPrimaryKey()), bean);
							}
						}
						allCacheDatas = newDatas;
					}
				}
			}
		}
	}

	protected abstract T convert(Bean beanItr);

	protected abstract String getPrimaryKey();

	protected abstract List<Bean> loadDBDatas();

	/**
	 * Locks on this rather than on lock. It builds the full map before swapping it in, so readers
	 * never see a partly filled map.
	 */
	public synchronized void reloadDBDatas() {
		Map<String, T> newDatas = new ConcurrentHashMap<String, T>();
		List<Bean> allBeans = loadDBDatas();

		if (allBeans != null && !allBeans.isEmpty()) {
			for (Bean beanItr : allBeans) {
				T bean = convert(beanItr);
				newDatas.put(beanItr.getStr(getPrimaryKey()), bean);
			}
		}

		allCacheDatas = newDatas;
	}
}
