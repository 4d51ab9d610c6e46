/*
 * Completes the task waiting at a given activity when its timer job fires, then marks that task's
 * trajectory entry as system-handled and dispatches TIMER_FIRED. The job's configuration JSON
 * supplies the activityId, and the job's execution id together with that activity selects the
 * task. Task and trajectory work go through services taken from the current command context's
 * engine configuration.
 */
package org.flowable.engine.impl.jobexecutor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.flowable.common.engine.api.delegate.event.FlowableEngineEventType;
import org.flowable.common.engine.api.delegate.event.FlowableEventDispatcher;
import org.flowable.common.engine.impl.innermapper.A1FlowTaskTrajectoryEntry;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.ProcessEngineConfiguration;
import org.flowable.engine.TaskService;
import org.flowable.engine.delegate.event.impl.FlowableEventBuilder;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.history.UpdateA1FlowTaskTrajectory;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.job.service.JobHandler;
import org.flowable.job.service.impl.persistence.entity.JobEntity;
import org.flowable.task.api.Task;
import org.flowable.variable.api.delegate.VariableScope;

public class CompleteTimerEventJobHandler implements JobHandler {

    /**
     * Handler type that ties timer jobs of this kind to this handler.
     */
    public static final String TYPE = "trigger-timer-complete";

    public String getType() {
        return TYPE;
    }
    public String getDes(){
        return "定时器异步创建";
    }

    /**
     * Reads the engine configuration from the active command context, so it works only while a
     * command is running.
     */
    public ProcessEngineConfigurationImpl currentEngineConfiguration() {
        CommandContext commandContext = CommandContextUtil.getCommandContext();
        return (ProcessEngineConfigurationImpl) commandContext.getCurrentEngineConfiguration();
    }
    // configuration is a JSON object carrying the activityId of the task to complete
    @Override
    public void execute(JobEntity job, String configuration, VariableScope variableScope, CommandContext commandContext) {
        ExecutionEntity executionEntity = (ExecutionEntity) variableScope;
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode obj = null;
        try {
            obj = objectMapper.readTree(configuration);
            // A configuration without activityId makes get return null and asText throw a
            // NullPointerException, which the IOException catch below does not handle.
            String activityId = obj.get("activityId").asText();
            // Expects exactly one task at that activity on the job's execution; singleResult fails
            // when several match.
            Task task = taskService().createTaskQuery().
                    executionId(job.getExecutionId()).
                    taskDefinitionKey(activityId).singleResult();
            // The task is completed first, and the trajectory entry is updated afterwards using
            // the same task id.
            taskService().complete(task.getId());

            A1FlowTaskTrajectoryEntry a1FlowTaskTrajectoryEntry = null;
            // The trajectory lookup uses the task id as the node id; only the first entry returned
            // is relabelled.
            List<A1FlowTaskTrajectoryEntry> a1FlowTaskTrajectoryEntries = UpdateA1FlowTaskTrajectory.listA1FlowTaskTrajectoryEntryByNodeIds(currentEngineConfiguration(), Arrays.asList(task.getId()));
            if(a1FlowTaskTrajectoryEntries.size() > 0 ){
                a1FlowTaskTrajectoryEntry = a1FlowTaskTrajectoryEntries.get(0);
            }
            if (a1FlowTaskTrajectoryEntry != null) {
                a1FlowTaskTrajectoryEntry.setStatus("sys");
                a1FlowTaskTrajectoryEntry.setOpinion("定时任务处理");
                a1FlowTaskTrajectoryEntry.setUserName("系统");
                a1FlowTaskTrajectoryEntry.setStatusVal("定时任务处理");
                UpdateA1FlowTaskTrajectory.update(currentEngineConfiguration(),a1FlowTaskTrajectoryEntry);
            }
        } catch (IOException e) {
            // A configuration that is not valid JSON is only printed; no task is completed, yet
            // the event below is still dispatched.
            e.printStackTrace();
        }

        // TIMER_FIRED carries the job entity and is dispatched after the completion attempt.
        FlowableEventDispatcher eventDispatcher = CommandContextUtil.getEventDispatcher();
        if (eventDispatcher != null && eventDispatcher.isEnabled()) {
            eventDispatcher.dispatchEvent(FlowableEventBuilder.createEntityEvent(FlowableEngineEventType.TIMER_FIRED, job));
        }
    }

    /**
     * Looked up from the current command context on every call, like currentEngineConfiguration.
     */
    public TaskService taskService() {
        CommandContext commandContext = CommandContextUtil.getCommandContext();
        return ((ProcessEngineConfiguration) commandContext.getCurrentEngineConfiguration()).getTaskService();
    }
}
