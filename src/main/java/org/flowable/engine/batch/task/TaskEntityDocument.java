package org.flowable.engine.batch.task;

import java.util.List;

/**
 * Tasks to complete in a batch, plus the acting user and a JSON form stored as the batch document.
 */
public interface TaskEntityDocument {

    /**
     * Same value as the job handler type used for the batch jobs and status timer.
     */
    String TYPE = "process-task-batch-complete-status";

    /**
     * tasks of the document
     */
    List<TaskDataEntity> getTaskId();

    /**
     * json of document
     */
    String asJsonString();

    /**
     * @return the userid
     */
    String getUserId();

    /**
     * @return the username
     */
    String getUserName();

}
