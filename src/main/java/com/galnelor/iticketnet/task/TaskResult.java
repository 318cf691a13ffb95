/*
 * Outcome codes a task reports, from success to specific failure kinds.
 */
package com.galnelor.iticketnet.task;

/**
 * Possible outcomes of a task.
 */
public enum TaskResult {
	OK, FAILED, CANCELLED, NOT_FOLLOWED_ERROR, IO_ERROR, AUTH_ERROR;
}
