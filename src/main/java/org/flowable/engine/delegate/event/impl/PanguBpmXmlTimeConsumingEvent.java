/*
 * An engine event of type XML_TIME_CONSUMING that records a start time, an end time, a duration, a
 * deployment id and one process definition. Every value is set by its own setter, and numbers
 * default to 0 until set.
 */
package org.flowable.engine.delegate.event.impl;

import org.flowable.common.engine.api.delegate.event.FlowableEvent;
import org.flowable.common.engine.api.delegate.event.FlowableEventType;
import org.flowable.engine.impl.persistence.entity.ProcessDefinitionEntity;

public class PanguBpmXmlTimeConsumingEvent implements FlowableEvent {
    private long startTime;
    private long endTime;
    /**
     * Stored independently: setting start or end does not compute it. For example, with start 100
     * and end 250, durTime stays 0 unless a caller sets it to 150.
     */
    private long durTime;
    private String deploymentId;
    private ProcessDefinitionEntity processDefinition;

    @Override
    public FlowableEventType getType() {
        return PanguEngineEventType.XML_TIME_CONSUMING;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDurTime() {
        return durTime;
    }

    public void setDurTime(long durTime) {
        this.durTime = durTime;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    public ProcessDefinitionEntity getProcessDefinition() {
        return processDefinition;
    }

    public void setProcessDefinition(ProcessDefinitionEntity processDefinition) {
        this.processDefinition = processDefinition;
    }
}
