/*
 * Callbacks that a GenericTask invokes on start, progress, finish with a TaskResult, and
 * cancellation.
 */
package com.galnelor.iticketnet.task;

public interface TaskListener {
	String getName();
	void onPreExecute(GenericTask task);
	void onProgressUpdate(GenericTask task, Object param);
	void onPostExecute(GenericTask task, TaskResult result);
	void onCancelled(GenericTask task);
}
