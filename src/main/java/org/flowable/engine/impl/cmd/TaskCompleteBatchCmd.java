/*
 * Command that completes tasks as a batch inside the engine's command context. execute fetches the
 * BatchTaskManager from the process engine configuration, passes it source, target, document and
 * the current context, and returns the Batch it produces.
 */
package org.flowable.engine.impl.cmd;

import org.flowable.batch.api.Batch;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.batch.task.BatchTaskManager;
import org.flowable.engine.batch.task.TaskEntityDocument;
import org.flowable.engine.impl.cfg.PanguProcessEngineConfiguration;
import org.flowable.engine.impl.util.CommandContextUtil;

public class TaskCompleteBatchCmd implements Command<Batch> {

    /**
     * source, target and document are passed through to batchComplete untouched; this command
     * gives them no meaning of its own.
     */
    protected String source;
    protected String target;
    protected TaskEntityDocument document ;

    @Override
    public Batch execute(CommandContext commandContext) {
        // The cast requires the engine to be configured with PanguProcessEngineConfiguration; any
        // other configuration type throws ClassCastException here.
        BatchTaskManager batchTaskManager = ((PanguProcessEngineConfiguration) CommandContextUtil.getProcessEngineConfiguration(commandContext)).getBatchTaskManager();
        return batchTaskManager.batchComplete(source, target, document , commandContext);
    }

    public TaskCompleteBatchCmd(String source, String target, TaskEntityDocument document) {
        this.source = source;
        this.target = target;
        this.document = document;
    }


    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public TaskEntityDocument getDocument() {
        return document;
    }

    public void setDocument(TaskEntityDocument document) {
        this.document = document;
    }
}
