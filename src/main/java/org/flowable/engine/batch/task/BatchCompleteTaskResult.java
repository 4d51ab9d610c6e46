package org.flowable.engine.batch.task;

/**
 * Statuses of a task completion batch and of its parts.
 */
public class BatchCompleteTaskResult {

    /**
     * These are compile-time constants, inlined into callers, so a changed value needs callers
     * rebuilt.
     */
    public static final String STATUS_IN_PROGRESS = "inProgress";
    public static final String STATUS_WAITING = "waiting";
}
