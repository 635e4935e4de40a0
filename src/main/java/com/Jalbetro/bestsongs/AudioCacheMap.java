package com.Jalbetro.bestsongs;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/* The items of one audio cache by key, with the directory that holds their files */
public class AudioCacheMap
{
	public interface EntryDeleteListener
	{
		void onEntryDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public AudioCache.StatusListener statusListener;
	public EntryDeleteListener deleteListener;

	private final int maxSize;
	private final String directory = new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.Jalbetro.bestsongs/cache/audio").getPath();
	/* In the order the keys were added; the oldest of the lowest priority goes first when full */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int maxSize, EntryDeleteListener deleteListener)
	{
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean isCached(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getStatus(String key)
	{
		return getItem(key).status;
	}

	public synchronized void setStatus(String key, CacheItem.CacheStatus status)
	{
		CacheItem item = obtain(key);
		if (item == null || item.status == status)
			return;
		item.status = status;
		if (statusListener != null)
			statusListener.onStatusChanged(key, status);
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		CacheItem item = obtain(key);
		if (item != null)
			item.cached = downloaded;
	}

	public synchronized void setPriority(String key, int priority)
	{
		CacheItem item = obtain(key);
		if (item != null)
			item.priority = priority;
	}

	public synchronized void setPriorityAndStatus(String key, int priority, CacheItem.CacheStatus status)
	{
		setPriority(key, priority);
		setStatus(key, status);
	}

	public synchronized boolean hasFile(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.fileName.length() > 0;
	}

	public synchronized void setFileName(String key, String name)
	{
		CacheItem item = obtain(key);
		if (item != null)
			item.fileName = name;
	}

	/* The path of the key's file; a name that is no key is taken as a file name in the directory */
	public synchronized String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		String name = (item != null) ? item.fileName : key;
		return (name != null && name.length() > 0) ? new File(directory, name).getPath() : "";
	}

	/* The key whose file has this name (or path), or "" */
	public synchronized String getFileKey(String filename)
	{
		String name = new File(filename).getName();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			if (entry.getValue().fileName.equals(name))
				return entry.getKey();
		return "";
	}

	public String getDirectory()
	{
		return directory;
	}

	/* A file name unique to the key, ending in the last segment of its path */
	public String buildFileName(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		return Integer.toHexString(key.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
	}

	/* Add the items of another map that this one lacks */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> theirs;
		synchronized (other) {
			theirs = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet())
				if (!items.containsKey(entry.getKey()))
					items.put(entry.getKey(), entry.getValue());
			trim(maxSize);
		}
	}

	private CacheItem obtain(String key)
	{
		if (key == null || key.length() <= 0)
			return null;
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			/* Room is made first, so the item being added is never the one dropped */
			trim(maxSize - 1);
			items.put(key, item);
		}
		return item;
	}

	/* Drop the oldest items of the lowest priority beyond the size, deleting their files */
	private void trim(int size)
	{
		while (items.size() > size && !items.isEmpty()) {
			String victim = null;
			int lowest = Integer.MAX_VALUE;
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
				if (victim == null || entry.getValue().priority < lowest) {
					victim = entry.getKey();
					lowest = entry.getValue().priority;
				}
			final String key = victim;
			CacheItem item = items.remove(key);
			if (item.cached && item.fileName.length() > 0) {
				final String path = new File(directory, item.fileName).getPath();
				new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
					@Override
					public final void onDeleted(boolean success) {
						if (deleteListener != null)
							deleteListener.onEntryDeleted(key, path, success);
					}
				}).execute(path);
			}
		}
	}

	/* Save as a JSON array of {key, status, cached, fileName, priority}, replacing the file whole */
	synchronized void write(File file) throws IOException, JSONException
	{
		JSONArray json = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
					.put("cached", item.cached).put("fileName", item.fileName).put("priority", item.priority));
		}
		File temp = new File(file.getPath() + ".tmp");
		Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
		try {
			out.write(json.toString());
		}
		finally {
			out.close();
		}
		if (!temp.renameTo(file))
			throw new IOException("Unable to write " + file);
	}

	static AudioCacheMap read(File file) throws IOException, JSONException
	{
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		}
		finally {
			in.close();
		}
		JSONArray json = new JSONArray(new String(data, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		for (int i = 0; i < json.length(); i++) {
			JSONObject entry = json.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
			/* A download cut off when the last session ended is queued again */
			if (item.status == CacheItem.CacheStatus.DOWNLOADING)
				item.status = CacheItem.CacheStatus.QUEUED;
			item.cached = entry.getBoolean("cached");
			item.fileName = entry.getString("fileName");
			item.priority = entry.getInt("priority");
			map.items.put(entry.getString("key"), item);
		}
		return map;
	}
}
