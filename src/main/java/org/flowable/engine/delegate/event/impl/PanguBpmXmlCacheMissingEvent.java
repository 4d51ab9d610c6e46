/*
 * An engine event of type XML_CACHE_MISSING that carries a deployment and a list of process
 * definitions. Both are set through setters after construction and stay null until then.
 */
package org.flowable.engine.delegate.event.impl;

import java.util.List;

import org.flowable.common.engine.api.delegate.event.FlowableEvent;
import org.flowable.common.engine.api.delegate.event.FlowableEventType;
import org.flowable.engine.impl.persistence.entity.DeploymentEntity;
import org.flowable.engine.impl.persistence.entity.ProcessDefinitionEntity;

public class PanguBpmXmlCacheMissingEvent implements FlowableEvent {
    /**
     * The list is stored by reference as passed in.
     */
    private List<ProcessDefinitionEntity> allProcessDefinitions;
    private DeploymentEntity deployment;

    @Override
    public FlowableEventType getType() {
        return PanguEngineEventType.XML_CACHE_MISSING;
    }

    public List<ProcessDefinitionEntity> getAllProcessDefinitions() {
        return allProcessDefinitions;
    }

    public void setAllProcessDefinitions(List<ProcessDefinitionEntity> allProcessDefinitions) {
        this.allProcessDefinitions = allProcessDefinitions;
    }

    public DeploymentEntity getDeployment() {
        return deployment;
    }

    public void setDeployment(DeploymentEntity deployment) {
        this.deployment = deployment;
    }
}
