package com.Jalbetro.bestsongs;

/* The record the audio cache keeps for one key (an http URI) */
public class CacheItem
{
	public enum CacheStatus
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheStatus status = CacheStatus.NONE;
	/* True when the file is downloaded and kept */
	public boolean cached;
	/* Name of the file in the cache directory, empty if none */
	public String fileName = "";
	int priority;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
