package com.Jalbetro.bestsongs;

/* An audio cache, which reports the status changes of its items */
public interface AudioCache
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
	}
}
