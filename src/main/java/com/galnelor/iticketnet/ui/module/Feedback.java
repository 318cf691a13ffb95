/*
 * UI progress-reporting contract: start, update, then finish as success, failure or cancel, with
 * availability and indeterminate-mode controls.
 */
package com.galnelor.iticketnet.ui.module;

/**
 * 界面通知接口
 */
public interface Feedback {
	public void start(CharSequence msg);

	public void update(Object progress);

	public void success(CharSequence msg);

	public void failed(CharSequence msg);

	public boolean isAvailable();

	public void setIndeterminate(boolean indeterminate);

	void cancel(CharSequence msg);
}
