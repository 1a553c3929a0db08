/*
 * One path per execution: only the first argument is used, and the outcome of File.delete goes to
 * the callback given at construction.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path on a background thread and reports the result on the UI
 * thread.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onDeleted(boolean result);
	}

	private final Callback callback;

	FileDeleter(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// False when the file is missing, is a non-empty directory or can't be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleted(result);
	}
}
