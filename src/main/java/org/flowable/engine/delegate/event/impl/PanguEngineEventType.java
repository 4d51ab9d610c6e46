package org.flowable.engine.delegate.event.impl;

import org.flowable.common.engine.api.delegate.event.FlowableEventType;

/**
 * Types of the events about process definition XML.
 */
public enum PanguEngineEventType implements FlowableEventType {
    /**
     * Dispatched event types must implement FlowableEventType, which is why this enum does.
     */
    XML_CACHE_MISSING, XML_TIME_CONSUMING
}
