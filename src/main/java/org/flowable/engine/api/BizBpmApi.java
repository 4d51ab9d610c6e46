package org.flowable.engine.api;

import java.util.Map;

/**
 * Task completion handed in by the application as a Spring bean; the batch job completes each task
 * through it.
 */
public interface BizBpmApi {

    /**
     * Arguments are positional, and swapping two of the many String parameters still compiles.
     */
    void completeTaskBatch(String taskId, String action, String opinion, String files, String nextNodeIds,
            String nextUserIds, String userId, String userName, String actionName, String copyUserIds,
            String copyUserNames, String priority, String taskTitle, Map<String, Object> variables,
            Map<String, Object> transientVariables);
}
