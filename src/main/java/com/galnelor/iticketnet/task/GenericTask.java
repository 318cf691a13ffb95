/*
 * Forwards each AsyncTask callback, on the main thread, to an optional TaskListener; subclasses
 * implement only doInBackground. The listener must be set before execute, or onPreExecute is
 * missed.
 */
package com.galnelor.iticketnet.task;

import android.os.AsyncTask;

/**
 * A background task that reports each of its steps to the TaskListener set on it.
 */
public abstract class GenericTask extends AsyncTask<Void, Object, TaskResult> {

	private TaskListener mListener;

	public void setListener(TaskListener listener) {
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onPreExecute(this);
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		if (mListener != null) {
			// Only the first published value is passed on; publishing none passes null.
			mListener.onProgressUpdate(this, values.length > 0 ? values[0] : null);
		}
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		if (mListener != null) {
			mListener.onPostExecute(this, result);
		}
	}

	@Override
	protected void onCancelled() {
		if (mListener != null) {
			mListener.onCancelled(this);
		}
	}
}
