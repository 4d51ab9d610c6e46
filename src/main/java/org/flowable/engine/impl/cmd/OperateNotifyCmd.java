/*
 * Command that fills a notification context from a task and announces it as an engine event.
 * execute hands the stored NotifyContext and TaskEntity to NotifyContextBuilder.fill. It then
 * dispatches an entity event of the configured FlowableEngineEventType whose entity is that same
 * context object, and returns null.
 */
package org.flowable.engine.impl.cmd;

import org.flowable.common.engine.api.delegate.event.FlowableEngineEventType;
import org.flowable.common.engine.api.delegate.event.FlowableEventDispatcher;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.delegate.event.ext.NotifyContext;
import org.flowable.engine.delegate.event.ext.NotifyContextBuilder;
import org.flowable.engine.delegate.event.impl.FlowableEventBuilder;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;

public class OperateNotifyCmd implements Command<Void> {

    private NotifyContext notifyContext;
    private FlowableEngineEventType flowableEngineEventType;
    private TaskEntity task;

    public OperateNotifyCmd(NotifyContext notifyContext,FlowableEngineEventType flowableEngineEventType ,TaskEntity task) {
        this.notifyContext = notifyContext;
        this.flowableEngineEventType = flowableEngineEventType;
        this.task = task;

    }

    @Override
    public Void execute(CommandContext commandContext) {
        NotifyContextBuilder notifyContextBuilder = new NotifyContextBuilder();
        notifyContextBuilder.fill(this.notifyContext, this.task);
        // fill runs before dispatch, so listeners receive the context after the builder has worked
        // on it.
        log(this.notifyContext);
        return null;
    }



    /**
     * Writes no log; it only dispatches, and skips silently when the command context has no event
     * dispatcher or the dispatcher is disabled.
     */
    private void log(NotifyContext notifyContext) {
        FlowableEventDispatcher eventDispatcher = CommandContextUtil.getEventDispatcher();
        if (eventDispatcher != null && eventDispatcher.isEnabled()) {
            eventDispatcher.dispatchEvent(FlowableEventBuilder.createEntityEvent(flowableEngineEventType, notifyContext));
        }
    }


    public NotifyContext getNotifyContext() {
        return notifyContext;
    }

    public void setNotifyContext(NotifyContext notifyContext) {
        this.notifyContext = notifyContext;
    }
}
