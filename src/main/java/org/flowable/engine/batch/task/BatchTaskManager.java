package org.flowable.engine.batch.task;

import org.flowable.batch.api.Batch;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Creates a batch that completes the given tasks asynchronously, one batch part and one async job
 * per task, tracked by a repeating status timer.
 */
public interface BatchTaskManager {

    /**
     * batch task complete.
     *
     * @param source first search key of the batch
     * @param searchKey second search key of the batch
     * @param taskDocument tasks to complete, stored as batch document json
     *
     * @return new created batch
     */
    Batch batchComplete(String source, String searchKey, TaskEntityDocument taskDocument, CommandContext commandContext);

}
