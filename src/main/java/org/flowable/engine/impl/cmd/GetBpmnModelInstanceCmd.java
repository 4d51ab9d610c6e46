/*
 * Returns the BPMN model of a process definition through ProcessDefinitionUtil; only the
 * definition id affects the lookup.
 */
package org.flowable.engine.impl.cmd;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.util.ProcessDefinitionUtil;

public class GetBpmnModelInstanceCmd implements Command<BpmnModel> {
    String processDefinitionId;
    String processInstanceId;

    /**
     * Takes the definition id first, the reverse order of GeBpmnModelCmd.
     */
    public GetBpmnModelInstanceCmd(String processDefinitionId, String processInstanceId) {
        this.processDefinitionId = processDefinitionId;
        this.processInstanceId = processInstanceId;
    }

    @Override
    public BpmnModel execute(CommandContext commandContext) {

        return ProcessDefinitionUtil.getBpmnModel(processDefinitionId);
    }

}
