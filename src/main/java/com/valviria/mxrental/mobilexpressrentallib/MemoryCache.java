package com.valviria.mxrental.mobilexpressrentallib;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * The cache uses a LinkedHashMap to store reference of bitmaps. This
 * LinkedHashMap is constructed with an appropriate initial capacity
 * and access ordering as 'true'. This means that the map is ordered
 * based on last access where the iteration order starts from the least
 * recently accessed to most recently accessed.
 * The constructor limits the cache to a quarter of the maximum heap size.
 * When a new Bitmap is put into the LinkedHashMap, the function
 * checkSize is called to check if the cache memory size limit is exceeded.
 * If it is, this function removes the least recently used elements in
 * iteration order until the cache fits into the limit again.
 * */
public class MemoryCache {
	private static final String TAG = "MemoryCache";
	private Map<String, DgImageInformation> cache = Collections.synchronizedMap(new LinkedHashMap<String, DgImageInformation>(10, 1.5f, true));// Last argument true for LRU ordering
	private long size = 0;// current Cache size In Bytes
	private long limit = 1000000;// Allow Max Cache size on creation By default

	public MemoryCache() {
		// The field default is always replaced here. For example, a 256 MB heap gives a 64 MB
		// limit.
		setLimit(Runtime.getRuntime().maxMemory() / 4);// use 25% of the max heap size
	}

	/**
	 * Remove single File From LRU Cache
	 */
	public void clearSingleFile(String theUrl) {
		DgImageInformation removed = cache.remove(theUrl);
		if (removed != null)
			size -= getSizeInBytes(removed.bitmap);
	}

	/**
	 * Set Limit on MAx Memory that can be allotted to this LRU cache
	 * 
	 * @param new_limit
	 */
	public void setLimit(long new_limit) {
		limit = new_limit;
		Log.i(TAG, "MemoryCache will use up to " + limit / 1024. / 1024. + "MB");
	}

	/**
	 * Returns Bitmap stored in Cache
	 */
	public Bitmap get(String id) {
		Bitmap bitmap = null;
		try {
			// containsKey leaves the access order alone, while the get below marks the entry as
			// most recently used. A null stored value makes that get throw, which is caught and
			// returned as null.
			if (!cache.containsKey(id)) {
				bitmap = null;
			}
			else {
				bitmap = cache.get(id).bitmap;
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Stores Bitmap Reference into the LRU Cache, if cache size is exceeded after inserting new bitmap, it calls for the 
	 * removal of the least recently used references
	 * 
	 * @param id
	 * @param dgImageInfo
	 */
	public void put(String id, DgImageInformation dgImageInfo) {
		try {
			if (cache.containsKey(id)) {
				// Subtracts the replaced bitmap's bytes first, so size counts each key only once.
				size -= getSizeInBytes(cache.get(id).bitmap);
			}
			cache.put(id, dgImageInfo);
			size += getSizeInBytes(dgImageInfo.bitmap);
			checkSize();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Checks for the size of Cache if exceeded then removes elements in iteration order in order to make room for the new Bitmap
	 */
	private void checkSize() {
		Log.i(TAG, "cache size=" + size + " length=" + cache.size());
		// Eviction runs from the least recently used entry until size is back within limit. An
		// entry larger than the limit on its own empties the whole cache, including the one just
		// put.
		if (size > limit) {
			Iterator<Map.Entry<String, DgImageInformation>> iter = cache.entrySet().iterator();// least recently accessed item will be the first one iterated
			while (iter.hasNext()) {
				Map.Entry<String, DgImageInformation> entry = iter.next();
				size -= getSizeInBytes(entry.getValue().bitmap);
				iter.remove();
				if (size <= limit)
					break;
			}
			Log.i(TAG, "Clean cache. New size " + cache.size());
		}
	}

	/**
	 * Clears the complete LRU Cache
	 */
	public void clear() {
		try {
			cache.clear();
			size = 0;
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Clear corrupted Bitmap in Cache
	 */
	public void clearDamagedBitmapFromCache() {
		Iterator<Map.Entry<String, DgImageInformation>> iter = cache.entrySet().iterator();// least recently accessed item will be the first one iterated
		while (iter.hasNext()) {
			Map.Entry<String, DgImageInformation> entry = iter.next();
			if (entry.getValue().bitmapStatus == 1) {
				size -= getSizeInBytes(entry.getValue().bitmap);
				iter.remove();
			}
		}
	}

	/**
	 * Calculates the size of Bitmap
	 * @param bitmap
	 * @return Size of Bitmap in bytes
	 */
	
	long getSizeInBytes(Bitmap bitmap) {
		if (bitmap == null)
			return 0;
		// For example, a bitmap 800 rows high with 4000 bytes per row counts as 3,200,000 bytes.
		return  bitmap.getRowBytes() * bitmap.getHeight();
	}
}
