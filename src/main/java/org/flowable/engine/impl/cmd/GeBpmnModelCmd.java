/*
 * Returns the BPMN model of a process definition through ProcessDefinitionUtil, inside a command;
 * the lookup uses only the process definition id.
 */
package org.flowable.engine.impl.cmd;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.util.ProcessDefinitionUtil;

public class GeBpmnModelCmd implements Command<BpmnModel> {
    protected String processInstanceId;
    protected String processDefinitionId;

    /**
     * Takes the instance id first and the definition id second, the reverse of
     * GetBpmnModelInstanceCmd, so swapped arguments would look up the instance id as a definition.
     */
    public GeBpmnModelCmd(String processInstanceId, String processDefinitionId) {
        this.processInstanceId = processInstanceId;
        this.processDefinitionId = processDefinitionId;
    }

    @Override
    public BpmnModel execute(CommandContext commandContext) {

        return ProcessDefinitionUtil.getBpmnModel(processDefinitionId);
    }
}
