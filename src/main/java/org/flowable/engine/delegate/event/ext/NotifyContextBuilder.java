/*
 * Fills a NotifyContext, the message payload, from a task or from sender and receiver data. fill
 * copies the task's ids, name and definition keys. It then sets the instance subject and after
 * that the task subject. The order matters: the task subject falls back to the instance subject
 * when empty. buildCommon is a static alternative that fills receivers, creator, template and
 * cause without any task. Lookups go through the engine configuration of the current command
 * context, so fill needs an active command.
 */
package org.flowable.engine.delegate.event.ext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.identity.UserInfoAuthentication;
import org.flowable.common.engine.impl.innermapper.A1FlowTaskTrajectoryEntry;
import org.flowable.common.engine.impl.innermapper.PanguFlowInstanceEntity;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.history.UpdateA1FlowTaskTrajectory;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.jms.MsgTemplateEnum;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;

public class NotifyContextBuilder {

    /**
     * A null task leaves the context untouched and returns it as given.
     */
    public NotifyContext fill(NotifyContext notifyContext, TaskEntity taskEntity) {
        if (taskEntity != null) {
            notifyContext.setTaskId(taskEntity.getId());
            notifyContext.setExecutionId(taskEntity.getExecutionId());
            notifyContext.setProcId(taskEntity.getProcessInstanceId());
            notifyContext.setNodeName(taskEntity.getName());
            String processDefinitionId = taskEntity.getProcessDefinitionId();
            notifyContext.setProcessDefinitionId(processDefinitionId);
            String taskDefinitionKey = taskEntity.getTaskDefinitionKey();
            notifyContext.setTaskDefinitionKey(taskDefinitionKey);
            notifyContext.setTaskEntity(taskEntity);

            // Must run before builderTask, which reads the instance subject set here.
            builderPi(notifyContext, taskEntity);
            builderTask(taskEntity, notifyContext);
        }
        return notifyContext;
    }

    /**
     * userIds and userNames are stored as two separate lists, so their positions are expected to
     * match. The option text becomes the cause.
     */
    public static NotifyContext buildCommon(List<String> userIds, List<String> userNames, String option, String userId, String realname, MsgTemplateEnum msgTemplateEnum) {
        NotifyContext notifyContext = new NotifyContext();
        notifyContext.setReceiver(userNames);
        notifyContext.setReceiverUserId(userIds);
        notifyContext.setCreateUserId(userId);
        notifyContext.setCreateUserName(realname);
        notifyContext.setMsgTemplateEnum(msgTemplateEnum);
        notifyContext.setCause(option);
        return notifyContext;
    }

    private void builderPi(NotifyContext notifyContext, TaskEntity taskEntity) {
        // When the instance record is missing, the subject comes from the "instSubject" entry of
        // the map returned by getAuthenticatedUserId, defaulting to "". A present record's subject
        // is used as is, even if null. A non-String map value throws ClassCastException at the
        // cast.
        PanguFlowInstanceEntity panguFlowInstanceEntity = UpdateA1FlowTaskTrajectory.listByProcId(currentEngineConfiguration(), taskEntity.getProcessInstanceId());
        String subject = "";
        if (panguFlowInstanceEntity == null) {
            Map jmsMap = UserInfoAuthentication.getAuthenticatedUserId();
            if (jmsMap != null) {
                subject = jmsMap.get("instSubject") == null ? "" : (String) jmsMap.get("instSubject");
            }
        } else {
            subject = panguFlowInstanceEntity.getSubject();
        }
        notifyContext.setInstSubject(subject);
    }

    private void builderTask(TaskEntity taskEntity, NotifyContext notifyContext) {
        // Only the first trajectory entry found for this task id supplies the title; any others
        // are ignored.
        List<A1FlowTaskTrajectoryEntry> a1FlowTaskTrajectoryEntries = UpdateA1FlowTaskTrajectory.listA1FlowTaskTrajectoryEntryByNodeIds(currentEngineConfiguration(), Arrays.asList(taskEntity.getId()));
        if (a1FlowTaskTrajectoryEntries != null && a1FlowTaskTrajectoryEntries.size() > 0) {
            A1FlowTaskTrajectoryEntry a1FlowTaskTrajectoryEntry = a1FlowTaskTrajectoryEntries.get(0);
            notifyContext.setTaskSubject(a1FlowTaskTrajectoryEntry.getTitle());
        }

        // isEmpty treats both null and "" as missing, so either case takes the instance subject.
        if (StringUtils.isEmpty(notifyContext.getTaskSubject())) {
            notifyContext.setTaskSubject(notifyContext.getInstSubject());
        }
    }

    /**
     * Throws NullPointerException if no command context is active; the cast assumes the current
     * engine is the process engine.
     */
    public ProcessEngineConfigurationImpl currentEngineConfiguration() {
        CommandContext commandContext = CommandContextUtil.getCommandContext();
        return (ProcessEngineConfigurationImpl) commandContext.getCurrentEngineConfiguration();
    }
}
