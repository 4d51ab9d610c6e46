package org.flowable.bpmn.model;

/**
 * Task that runs the built-in logic service named after its process and its own id.
 */
public class AutoTask extends Task {

    @Override
    public AutoTask clone() {
        // setValues copies only Task's fields, so any field added to AutoTask has to be copied
        // here too.
        AutoTask clone = new AutoTask();
        clone.setValues(this);
        return clone;
    }
}
