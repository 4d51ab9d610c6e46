/*
 * Gathers what one notification needs in a mutable bean. This covers who receives it, who it comes
 * from, which message template applies and why. It also holds the identifiers and subjects of the
 * task and its process instance. Callers fill the fields they have and pass the context on;
 * nothing here is derived or checked.
 */
package org.flowable.engine.delegate.event.ext;

import java.util.List;

import org.flowable.jms.MsgTemplateEnum;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;

/**
 * What a notification is built from: receivers, creator, template, cause, and the task and instance data.
 */
public class NotifyContext {
    /**
     * Id of the task instance, while taskDefinitionKey names its node in the definition.
     */
    private String taskId;
    private String executionId;
    /**
     * Id of the process instance the task belongs to.
     */
    private String procId;
    private String nodeName;
    private String processDefinitionId;
    private String taskDefinitionKey;
    /**
     * The full task, kept beside taskId. Nothing here keeps the two in step, so setting both keeps
     * them matching.
     */
    private TaskEntity taskEntity;
    /**
     * Subject of the whole process instance; taskSubject is the subject of the one task.
     */
    private String instSubject;
    private String taskSubject;
    /**
     * receiver and receiverUserId are separate lists, and nothing here ties their sizes or order
     * together.
     */
    private List<String> receiver;
    private List<String> receiverUserId;
    /**
     * The user the notification is sent on behalf of, given as an id and a name.
     */
    private String createUserId;
    private String createUserName;
    /**
     * Picks the message template, one value for each kind of change such as fetch back or back to
     * node.
     */
    private MsgTemplateEnum msgTemplateEnum;
    /**
     * Free-text reason shown with the notification.
     */
    private String cause;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public String getProcId() {
        return procId;
    }

    public void setProcId(String procId) {
        this.procId = procId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getTaskDefinitionKey() {
        return taskDefinitionKey;
    }

    public void setTaskDefinitionKey(String taskDefinitionKey) {
        this.taskDefinitionKey = taskDefinitionKey;
    }

    public TaskEntity getTaskEntity() {
        return taskEntity;
    }

    public void setTaskEntity(TaskEntity taskEntity) {
        this.taskEntity = taskEntity;
    }

    public String getInstSubject() {
        return instSubject;
    }

    public void setInstSubject(String instSubject) {
        this.instSubject = instSubject;
    }

    public String getTaskSubject() {
        return taskSubject;
    }

    public void setTaskSubject(String taskSubject) {
        this.taskSubject = taskSubject;
    }

    public List<String> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<String> receiver) {
        this.receiver = receiver;
    }

    public List<String> getReceiverUserId() {
        return receiverUserId;
    }

    public void setReceiverUserId(List<String> receiverUserId) {
        this.receiverUserId = receiverUserId;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public MsgTemplateEnum getMsgTemplateEnum() {
        return msgTemplateEnum;
    }

    public void setMsgTemplateEnum(MsgTemplateEnum msgTemplateEnum) {
        this.msgTemplateEnum = msgTemplateEnum;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }
}
