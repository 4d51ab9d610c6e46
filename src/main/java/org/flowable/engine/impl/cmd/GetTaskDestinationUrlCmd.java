/*
 * Resolves the page URL to open for an active task and fires its open-event logic. It reads the
 * destinationUrlMap extension attribute of the task's BPMN element, parses it into a
 * key-to-expression map, picks the entry for frontendKey, and evaluates that expression against
 * the task. Before returning, it runs a process-level and then a task-level open-event service
 * through FlowableLogicUtil. Failures in those services are logged and swallowed, so the URL is
 * still returned.
 */
package org.flowable.engine.impl.cmd;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElementsContainer;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.api.delegate.Expression;
import org.flowable.common.engine.impl.el.ExpressionManager;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.impl.util.FlowableLogicUtil;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description Get task destinationUrl
 */
public class GetTaskDestinationUrlCmd extends NeedsActiveTaskCmd<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetTaskDestinationUrlCmd.class);

    private static final long serialVersionUID = 1L;

    private static final String EXTENSION_NAMESPACE = "http://flowable.org/bpmn";
    private static final String DESTINATION_URL="destinationUrl";
    private static final String DESTINATION_URL_MAP="destinationUrlMap";
    /**
     * Selects which entry of the destination URL map is used; the one-argument constructor sets it
     * to "default".
     */
    public String frontendKey;


    public GetTaskDestinationUrlCmd(String taskId) {
        super(taskId);
        this.frontendKey = "default";
    }

    public GetTaskDestinationUrlCmd(String taskId, String frontendKey) {
        super(taskId);
        this.frontendKey = frontendKey;
    }

    @Override
    protected String execute(CommandContext commandContext, TaskEntity task) {
        // The task definition key is the id of the BPMN element, used to find its attributes in
        // the main process.
        String destinationUrlExpression = getDestinationUrlExpressionText(commandContext,task.getProcessDefinitionId(),task.getTaskDefinitionKey());
        ExpressionManager expressionManager = CommandContextUtil.getProcessEngineConfiguration().getExpressionManager();
        // The task is the variable scope for evaluation; toString makes a null result throw
        // NullPointerException, and this happens before any open event runs.
        Expression expression = expressionManager.createExpression(destinationUrlExpression);
        String destinationUrl = expression.getValue(task).toString();
        // Open-event errors are only logged at warn level, so the caller still gets the URL even
        // when that logic fails.
        try {
            triggerOnTaskOpenBindEvent(commandContext, task);
        } catch (Exception e) {
            LOGGER.warn("Abnormal execution of internal logic for task open event ，processDefinitionId = "  + task.getProcessDefinitionId()
                    + ", processInstanceId = "  + task.getProcessInstanceId()
                    + ", currentActivityId = "  + task.getId(), e);
        }
        return destinationUrl;
    }

    public  String getDestinationUrlExpressionText(CommandContext commandContext, String processDefinitionId, String taskDefinitionId) {
        RepositoryService repositoryService = CommandContextUtil.getProcessEngineConfiguration().getRepositoryService();
        BpmnModel bpmnModel=repositoryService.getBpmnModel(processDefinitionId);
        // No model for the definition gives empty expression text instead of an error.
        if(bpmnModel==null){
            return "";
        }
        // The attribute is read from the flowable extension namespace; a missing attribute is
        // null, which convertWithStream turns into an empty map.
        Map<String, String> destinationUrlMap =convertWithStream( bpmnModel.getMainProcess()
                .getFlowElement(taskDefinitionId, true).getAttributeValue(EXTENSION_NAMESPACE, DESTINATION_URL_MAP));
        // Returns an empty text when the map has no entry for frontendKey.
        return destinationUrlMap.getOrDefault(frontendKey, "");
    }

    public Map<String, String> convertWithStream(String mapAsString) {
        // A task without a destination URL map has no entries.
        if (mapAsString == null) {
            return Collections.emptyMap();
        }
        // Expects text like {"a":"x","b":"y"}: outer braces dropped, quotes removed, split on
        // commas then at the first colon, giving a=x, b=y. Values containing "," are cut, a
        // duplicate key throws, and an entry without a colon throws on entry[1].
        return Arrays.stream(mapAsString.substring(1, mapAsString.length() - 1).replace("\"", "").split(","))
                .map(entry -> entry.split(":", 2))
                .collect(Collectors.toMap(entry -> entry[0], entry -> entry[1]));
    }

    /**
     * 依据内置实现service方法：processDiagramId + OnTasksOpenEventService、serviceTaskId(processDiagramId + processComponentId) + OnOpenEventService 来监听流程和任务的 onOpen事件
     *
     * @param commandContext
     * @param taskEntity
     */
    public void triggerOnTaskOpenBindEvent(CommandContext commandContext, TaskEntity taskEntity) throws Exception {
        // Looks up the task's execution and delegates to the overload below, which gets the
        // command context again from the context utility.
        ProcessEngineConfigurationImpl processEngineConfiguration = CommandContextUtil.getProcessEngineConfiguration(commandContext);
        ExecutionEntity executionEntity = processEngineConfiguration.getExecutionEntityManager().findById(taskEntity.getExecutionId());

        // 寻找当前FlowElement所属process id
        triggerOnTaskOpenBindEvent(executionEntity);
    }


    /**
     * 依据内置实现service方法：processDiagramId + OnTasksOpenEventService、serviceTaskId(processDiagramId + processComponentId) + OnOpenEventService 来监听流程和任务的 onOpen事件
     *
     * @param execution
     */
    public void triggerOnTaskOpenBindEvent(DelegateExecution execution) throws Exception {
        // Needs an active command context, so this overload only works while a command is running.
        CommandContext commandContext = CommandContextUtil.getCommandContext();
        // 寻找当前FlowElement所属process id
        UserTask task = (UserTask) execution.getCurrentFlowElement();
        FlowElementsContainer parentContainer = task.getParentContainer();
        // Only a user task directly inside a Process fires events; the cast above throws if the
        // current element is not a UserTask.
        if (parentContainer instanceof org.flowable.bpmn.model.Process) {
            org.flowable.bpmn.model.Process process = (org.flowable.bpmn.model.Process) parentContainer;
            String processId = process.getId();
            String processComponentId = task.getId();
            // Example: process "leave" and task "approve" give "leaveOnTasksOpenEventService" and
            // "leaveapproveOnOpenEventService".
            String processOnTasksOpen = processId + "OnTasksOpenEventService";
            String taskOnOpen = processId + processComponentId + "OnOpenEventService";
            // The process-level hook runs first; if it throws, the task-level hook is skipped.
            FlowableLogicUtil.executeInnerLogic(execution, commandContext, processOnTasksOpen);
            FlowableLogicUtil.executeInnerLogic(execution, commandContext, taskOnOpen);
        }
    }

}
