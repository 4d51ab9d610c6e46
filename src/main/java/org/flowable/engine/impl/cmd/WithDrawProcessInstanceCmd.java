/*
 * Withdraws a running process instance back to its initiate task. It checks that the instance
 * exists and has not ended, finds a user task in the main process whose category is the initiate
 * subtype, and requires that the first node before it is a start event. It refuses when an active
 * task of the instance is already an initiate task. Otherwise it moves every child execution to
 * the initiate task in one change-activity-state call.
 */
package org.flowable.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.UserTask;
import org.flowable.bpmn.model.common.UserTaskSubType;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.impl.util.CustomFlowableUtils;
import org.flowable.engine.runtime.Execution;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;

public class WithDrawProcessInstanceCmd implements Command<Void>, Serializable {

    protected String processInstanceId;

    public WithDrawProcessInstanceCmd(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Checked before any lookup so a missing id fails with an argument error rather than a
        // not-found error.
        if (processInstanceId == null) {
            throw new FlowableIllegalArgumentException("processInstanceId is null");
        }
        ProcessEngineConfigurationImpl processEngineConfiguration = CommandContextUtil.getProcessEngineConfiguration(commandContext);

        ExecutionEntity processInstanceEntity = CommandContextUtil.getExecutionEntityManager(commandContext).findById(processInstanceId);
        if (processInstanceEntity == null) {
            throw new FlowableObjectNotFoundException("No process instance found for id '" + processInstanceId + "'", ProcessInstance.class);
        }
        // An ended instance has nothing to move, so it is rejected rather than changed.
        if (processInstanceEntity.isEnded()) {
            throw new FlowableException("The Process instance is ended for id '" + processInstanceId + "'");
        }

        org.flowable.bpmn.model.Process process = processEngineConfiguration.getRepositoryService().getBpmnModel(processInstanceEntity.getProcessDefinitionId()).getMainProcess();

        // Only the process's direct flow elements are scanned, so initiate tasks inside
        // subprocesses are not found; with several, findAny may return any one of them.
        Optional<FlowElement> flowElementOptional = process.getFlowElements().stream().filter(flowElement -> flowElement instanceof UserTask && UserTaskSubType.INITIATE_TASK.getCode().equalsIgnoreCase(((UserTask) flowElement).getCategory())).findAny();
        if (!flowElementOptional.isPresent()) {
            throw new FlowableException("There is no initiating task on the Process instance  for id '" + processInstanceId + "'");
        }
        List<FlowElement> previousFlowElementList = CustomFlowableUtils.getPreviousFlowElementList(process, (FlowNode) flowElementOptional.get());
        // Only the first predecessor is checked: predecessors [StartEvent, Gateway] pass, while
        // [Gateway, StartEvent] or none are rejected.
        if (previousFlowElementList.isEmpty() || (!(previousFlowElementList.get(0) instanceof StartEvent))) {
            throw new FlowableException("The initiating task is not after the start node on the Process instance for id '" + processInstanceId + "'");
        }
        // Any active task whose category matches the initiate code, ignoring case, stops the
        // withdrawal; a null category never matches.
        List<Task> taskList = processEngineConfiguration.getTaskService().createTaskQuery().processInstanceId(processInstanceId).active().list();
        for (Task task : taskList) {
            if (UserTaskSubType.INITIATE_TASK.getCode().equalsIgnoreCase(task.getCategory())) {
                throw new FlowableException("The current process is initiating a task and does not need to be withdrawn");
            }
        }
        String initiateActivityId = flowElementOptional.get().getId();
        // Every child execution is moved, so parallel branches are merged into a single execution
        // at the initiate task.
        List<ExecutionEntity> executionEntityList = processEngineConfiguration.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(processInstanceId);
        List<String> executionIdList = executionEntityList.stream().map(Execution::getId).collect(Collectors.toList());
        processEngineConfiguration.getRuntimeService().createChangeActivityStateBuilder()
                .processInstanceId(processInstanceId)
                .moveExecutionsToSingleActivityId(executionIdList, initiateActivityId).changeState();

        return null;
    }


}
