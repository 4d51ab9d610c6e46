/*
 * Sends an active user task back to an earlier user task by moving executions with the
 * change-activity-state builder, passing the given variables as process variables. Both the
 * current element and the target must be user tasks. An initiate-type target receives every child
 * execution of the instance. Any other target must be among the nodes before the current one, and
 * then only the task's own execution moves.
 */
package org.flowable.engine.impl.cmd;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.UserTask;
import org.flowable.bpmn.model.common.UserTaskSubType;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.impl.util.CustomFlowableUtils;
import org.flowable.engine.impl.util.ProcessDefinitionUtil;
import org.flowable.engine.runtime.Execution;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;

public class RejectTaskCmd extends NeedsActiveTaskCmd<Void> {

    private static final long serialVersionUID = 1L;

    /**
     * Handed to processVariables on the state change, so they are set on the process instance as
     * part of the move.
     */
    protected Map<String, Object> variables;
    protected String targetActivityId;

    public RejectTaskCmd(String taskId, String targetActivityId,Map<String, Object> variables) {
        super(taskId);
        this.variables = variables;
        this.targetActivityId = targetActivityId;
    }

    @Override
    protected Void execute(CommandContext commandContext, TaskEntity task) {
        // 获取当前节点
        String sourceActivityId = task.getTaskDefinitionKey();
        String processInstanceId = task.getProcessInstanceId();
        String processDefinitionId = task.getProcessDefinitionId();
        // Lookups with true also search nested containers; an unknown id gives null, which fails
        // the instanceof checks below and raises their FlowableException.
        org.flowable.bpmn.model.Process process=ProcessDefinitionUtil.getProcess(processDefinitionId);
        FlowNode sourceFlowElement = (FlowNode) process.getFlowElement(sourceActivityId, true);
        if(!(sourceFlowElement instanceof UserTask)){
            throw new FlowableException("Task with id:"+taskId+" is not a UserTask");
        }

        FlowNode targetFlowElement = (FlowNode) process.getFlowElement(targetActivityId, true);
        if(!(targetFlowElement instanceof UserTask)){
            throw new FlowableException("The Target Task with definitionId:"+targetActivityId+" is not a UserTask");
        }
        ProcessEngineConfigurationImpl processEngineConfiguration = CommandContextUtil.getProcessEngineConfiguration(commandContext);

        UserTask targetUserTask=(UserTask) targetFlowElement;
        // The category match ignores case. For an initiate target, all child executions, including
        // those on parallel branches, are merged into one execution at the target.
        if(UserTaskSubType.INITIATE_TASK.getCode().equalsIgnoreCase(targetUserTask.getCategory())){
            List<ExecutionEntity> executionEntityList = processEngineConfiguration.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(processInstanceId);
            List<String> executionIdList = executionEntityList.stream().map(Execution::getId).collect(Collectors.toList());
            processEngineConfiguration.getRuntimeService().createChangeActivityStateBuilder()
                    .processInstanceId(processInstanceId).processVariables(variables)
                    .moveExecutionsToSingleActivityId(executionIdList, targetUserTask.getId()).changeState();
        }else {
            // Any other target must be a node returned as a predecessor of the source; this list
            // comes from the model, not from what has actually run.
            List<FlowElement> previousFlowElementList = CustomFlowableUtils.getPreviousFlowElementList(process, sourceFlowElement);
            if(previousFlowElementList.contains(targetUserTask)){ //设置目标节点
                processEngineConfiguration.getRuntimeService().createChangeActivityStateBuilder()
                        .processInstanceId(processInstanceId).processVariables(variables)
                        .moveExecutionsToSingleActivityId(Collections.singletonList(task.getExecutionId()), targetUserTask.getId()).changeState();
            }else {
                // Thrown when the target is neither initiate-type nor a listed predecessor; no
                // state has been changed yet.
                throw new FlowableException("The target node with targetActivityId:"+targetActivityId+" is neither the originating task nor the previous node");
            }
        }
        return null;
    }
}
