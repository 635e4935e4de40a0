/*
 * Each path is tried in turn on a worker thread, and the listener gets the combined result on the
 * main thread.
 */
package com.Jalbetro.bestsongs;

import android.os.AsyncTask;

import java.io.File;

/* Deletes files in the background; success means that none of them is left */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteListener
	{
		void onDeleted(boolean success);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// delete() also fails for a path that is already gone, so exists() decides. A missing
			// path counts as deleted, and an empty path list gives true.
			if (!file.delete() && file.exists())
				success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onDeleted(success);
	}
}
