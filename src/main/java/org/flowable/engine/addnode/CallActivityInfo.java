package org.flowable.engine.addnode;

import java.io.Serializable;

/**
 * The process definition key that an added call activity starts.
 */
public class CallActivityInfo implements Serializable {
    /**
     * Must stay Serializable because NodeModel, which is Serializable, holds it.
     */
    private String calledElement;

    public String getCalledElement() {
        return calledElement;
    }

    public void setCalledElement(String calledElement) {
        this.calledElement = calledElement;
    }
}
