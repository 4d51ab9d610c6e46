/*
 * Deletes the historic task instances that match a query by passing the query to the historic task
 * service of the current command context, and returns null. A null query is rejected with
 * FlowableIllegalArgumentException before the service is called.
 */
package org.flowable.engine.impl.cmd;

import java.io.Serializable;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.task.service.impl.HistoricTaskInstanceQueryImpl;

public class DeleteHistoricTaskInstancesCmd implements Command<Object>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Built by the caller and handed to the service as it is.
     */
    protected HistoricTaskInstanceQueryImpl historicTaskInstanceQuery;

    public DeleteHistoricTaskInstancesCmd(HistoricTaskInstanceQueryImpl historicTaskInstanceQuery) {
        this.historicTaskInstanceQuery = historicTaskInstanceQuery;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        if (historicTaskInstanceQuery == null) {
            throw new FlowableIllegalArgumentException("query is null");
        }

        CommandContextUtil.getHistoricTaskService(commandContext).deleteHistoricTaskInstances(historicTaskInstanceQuery);

        return null;
    }
}
