package org.flowable.engine.addnode;

import org.flowable.common.engine.api.delegate.event.FlowableEvent;
import org.flowable.common.engine.api.delegate.event.FlowableEventListener;

/**
 * No-op listener: every event is accepted and ignored, so registering it never alters engine
 * behaviour.
 */
public class GlobalEventListener implements FlowableEventListener {

    @Override
    public void onEvent(FlowableEvent event) {

    }

    @Override
    public boolean isFailOnException() {
        // onEvent throws an exception if execution of listener logic is unsuccessful
        return true;
    }

    /**
     * Returning false means the engine dispatches events as they occur rather than deferring them
     * to a transaction phase.
     */
    public boolean isFireOnTransactionLifecycleEvent() {
        return false;
    }

    public String getOnTransaction() {
        // only needs to be non-null when FlowableEngineEventType is of type TRANSACTION_*
        return null;
    }
}
