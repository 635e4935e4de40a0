package com.Jalbetro.bestsongs;

import android.os.Environment;

/* Audio cache settings */
public final class CachePrefs
{
	/* Keep downloaded files as cached */
	public static boolean allowCacheAsNeeded()
	{
		return true;
	}

	/* Restart queued downloads now */
	public static boolean allowCacheNow()
	{
		return true;
	}

	/* The cache lives on external storage, which must be mounted */
	public static boolean isCacheAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
