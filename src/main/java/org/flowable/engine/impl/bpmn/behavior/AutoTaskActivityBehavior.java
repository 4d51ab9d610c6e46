/*
 * Runs an auto task by building a service name from the owning process id and the task id and
 * handing it, with the current command context, to FlowableLogicUtil.executeInnerLogic. Control
 * then passes to the inherited task behavior. If the inner logic throws, the error is logged with
 * the process definition, instance and activity ids and rethrown as a FlowableException, so the
 * inherited execute is never reached for that task.
 */
package org.flowable.engine.impl.bpmn.behavior;

import org.flowable.bpmn.model.AutoTask;
import org.flowable.bpmn.model.FlowElementsContainer;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.impl.util.FlowableLogicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoTaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(AutoTaskActivityBehavior.class);

    @Override
    public void execute(DelegateExecution execution) {
        try {
            //依据内置实现service方法：serviceTaskId+ Service
            executeInnerLogic(execution);
        } catch (Exception e) {
            LOGGER.warn("Abnormal execution of internal logic，processDefinitionId = "  + execution.getProcessDefinitionId()
                    + ", processInstanceId = "  + execution.getProcessInstanceId()
                    + ", currentActivityId = "  + execution.getCurrentActivityId(), e);
            // The thrown exception carries only the ids as text; the original cause appears in the
            // log above, not in this exception.
            throw new FlowableException(
                    "Abnormal execution of internal logic，processDefinitionId = "  + execution.getProcessDefinitionId()
                            + ", processInstanceId = "  + execution.getProcessInstanceId()
                            + ", currentActivityId = "  + execution.getCurrentActivityId());
        }
        // Reached only when the inner logic returned normally.
        super.execute(execution);
    }

    /**
     * 依据内置实现service方法：serviceTaskId(processDiagramId + processComponentId) + Service
     *
     * @param execution
     */
    public void executeInnerLogic(DelegateExecution execution) throws Exception {
        // 寻找当前FlowElement所属process id
        AutoTask autoTask = (AutoTask) execution.getCurrentFlowElement();
        FlowElementsContainer parentContainer = autoTask.getParentContainer();
        // An auto task whose parent container is not a Process, such as one inside a subprocess,
        // runs no inner logic and goes straight on to the inherited behavior.
        if (parentContainer instanceof org.flowable.bpmn.model.Process) {
            org.flowable.bpmn.model.Process process = (org.flowable.bpmn.model.Process) parentContainer;
            String processId = process.getId();
            String processComponentId = autoTask.getId();
            // The two ids are joined with no separator, e.g. process "order" and task "check" give
            // "ordercheckService".
            String serviceName = processId + processComponentId + "Service";
            FlowableLogicUtil.executeInnerLogic(execution, CommandContextUtil.getCommandContext(), serviceName);
        }
    }
}
