package org.flowable.engine.impl.cmd;

import java.util.List;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.event.EventLogEntry;
import org.flowable.engine.impl.util.CommandContextUtil;

/**
 * The processDefinitionId field is stored but not used; the query depends only on the start number
 * and page size.
 */
public class GetEventLogEntriesProcessDefinitionCmd implements Command<List<EventLogEntry>>  {
    protected String processDefinitionId;
    protected Long startLogNr;
    protected Long pageSize;

    public GetEventLogEntriesProcessDefinitionCmd() {
    }

    public GetEventLogEntriesProcessDefinitionCmd(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public GetEventLogEntriesProcessDefinitionCmd(Long startLogNr, Long pageSize) {
        this.startLogNr = startLogNr;
        this.pageSize = pageSize;
    }

    @Override
    public List<EventLogEntry> execute(CommandContext commandContext) {
        // A missing page size becomes -1 and is passed to the entity manager in its place.
        return CommandContextUtil.getEventLogEntryEntityManager(commandContext).findEventLogEntries(startLogNr, pageSize != null ? pageSize : -1);
    }
}
