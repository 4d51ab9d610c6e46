/*
 * Lists the user tasks an active task may be sent back to. It loads the main process of the task's
 * definition, the instance's finished activity instances in start-time order, and the nodes before
 * the current one from CustomFlowableUtils.getPreviousFlowElementList. It keeps finished user
 * tasks other than the current one that are either an initiate-type task or among those previous
 * nodes.
 */
package org.flowable.engine.impl.cmd;

import java.util.List;
import java.util.stream.Collectors;

import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.UserTask;
import org.flowable.bpmn.model.common.UserTaskSubType;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.impl.util.CustomFlowableUtils;
import org.flowable.engine.runtime.ActivityInstance;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;

public class GetRejectableTaskDefinitionList extends NeedsActiveTaskCmd<List<FlowElement>> {

    private static final long serialVersionUID = 1L;

    public GetRejectableTaskDefinitionList(String taskId) {
        super(taskId);
    }

    @Override
    protected List<FlowElement> execute(CommandContext commandContext, TaskEntity task) {
        // 获取实例
        String processInstanceId = task.getProcessInstanceId();
        // 获取任务节点
        String currActId = task.getTaskDefinitionKey();
        // 获取流程定义
        String processDefinitionId = task.getProcessDefinitionId();

        ProcessEngineConfigurationImpl processEngineConfiguration = CommandContextUtil.getProcessEngineConfiguration(commandContext);

        // Only the main process is read; the lookups with true also search elements nested in
        // subprocesses.
        org.flowable.bpmn.model.Process process = processEngineConfiguration.getRepositoryService().getBpmnModel(processDefinitionId).getMainProcess();
        // 获取当前任务
        FlowNode currentFlowNode = (FlowNode) process.getFlowElement(currActId, true);
        // 获取已执行的节点集合
        List<ActivityInstance> activityInstanceList = processEngineConfiguration.getRuntimeService()
                .createActivityInstanceQuery()
                .processInstanceId(processInstanceId)
                // 只支持历史节点
                .finished()
                // 根据开始时间排序 升序
                .orderByActivityInstanceStartTime().asc().list();
        // 获取前置Nodes
        List<FlowElement> previousFlowElementList = CustomFlowableUtils.getPreviousFlowElementList(process, currentFlowNode);

        // Order follows first start time: distinct keeps the first occurrence of each id. Example:
        // finished A, B, A, C with C current gives [A, B] before the last filter. The category
        // match ignores case, and a null category never matches.
        return activityInstanceList.stream()
                // 排除非任务节点
                .filter(activity -> activity.getActivityType().equals("userTask"))
                .map(ActivityInstance::getActivityId)
                .distinct()
                .filter(activityId -> !activityId.equals(currActId))
                .map(activityId -> (FlowNode) process.getFlowElement(activityId, true))
                .filter(toRejectFlowNode -> UserTaskSubType.INITIATE_TASK.getCode().equalsIgnoreCase(((UserTask) toRejectFlowNode).getCategory()) || previousFlowElementList.contains(toRejectFlowNode))
                .collect(Collectors.toList());
    }
}
