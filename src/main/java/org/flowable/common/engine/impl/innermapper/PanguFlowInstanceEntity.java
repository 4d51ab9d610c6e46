package org.flowable.common.engine.impl.innermapper;

/**
 * Row of the process-instance table: the subject of an instance.
 */
public class PanguFlowInstanceEntity {
    /**
     * listByProcId fills both fields from the columns procId and subject, matched by name.
     */
    private String procId;
    private String subject;

    public String getProcId() {
        return procId;
    }

    public void setProcId(String procId) {
        this.procId = procId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
