/*
 * Reads event log entries through the event log entity manager of the command context. The
 * constructor used decides the query: a definition id filters the full log in memory, a start
 * number reads a page, and with neither set the whole log is returned. The definition id is
 * checked first, so it wins if both were ever set.
 */
package org.flowable.engine.impl.cmd;

import java.util.List;
import java.util.stream.Collectors;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.event.EventLogEntry;
import org.flowable.engine.impl.persistence.entity.EventLogEntryEntityManager;
import org.flowable.engine.impl.util.CommandContextUtil;

/**
 * The event log entries of one process definition, a page of the log, or the whole log.
 */
public class GetEventLogEntriesProcessDefinitionCmd implements Command<List<EventLogEntry>>  {
    protected String processDefinitionId;
    protected Long startLogNr;
    protected Long pageSize;

    /**
     * Leaves every field null, so execute returns the full log.
     */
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
        EventLogEntryEntityManager eventLogEntryEntityManager = CommandContextUtil.getEventLogEntryEntityManager(commandContext);
        if (processDefinitionId != null) {
            // The entity manager has no finder by definition, so the whole log is filtered.
            return eventLogEntryEntityManager.findAllEventLogEntries().stream()
                    .filter(entry -> processDefinitionId.equals(entry.getProcessDefinitionId())).collect(Collectors.toList());
        } else if (startLogNr != null) {
            // A missing page size is passed as -1; for example, (100L, null) calls
            // findEventLogEntries(100, -1).
            return eventLogEntryEntityManager.findEventLogEntries(startLogNr, pageSize != null ? pageSize : -1);
        }
        return eventLogEntryEntityManager.findAllEventLogEntries();
    }
}
