/*
 * A plain bean that MyBatis fills from SELECT * by matching column names to property names. The
 * insert and update statements read their values from it.
 */
package org.flowable.common.engine.impl.innermapper;

import java.util.Date;

/**
 * Row of the trajectory table: one task of a process instance, nodeId holding the task's id.
 */
public class A1FlowTaskTrajectoryEntry {
    /**
     * Primary key, and the only column the single-row update matches on.
     */
    private String id;
    /**
     * The per-instance updates and queries filter on this column.
     */
    private String procId;
    private String nodeId;
    private String title;
    private String userName;
    private String status;
    private String statusVal;
    private String opinion;
    /**
     * Set on one row by update, or on every row of the instance by updateMuti.
     */
    private String preUserId;
    private String preUserName;
    /**
     * The sort key of every list query. It is given on insert and never changed by update.
     */
    private Date createTime;
    /**
     * Primitive, so a new entry inserts false until updateEnd sets the whole instance to TRUE.
     */
    private boolean ended;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProcId() {
        return procId;
    }

    public void setProcId(String procId) {
        this.procId = procId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusVal() {
        return statusVal;
    }

    public void setStatusVal(String statusVal) {
        this.statusVal = statusVal;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    public String getPreUserId() {
        return preUserId;
    }

    public void setPreUserId(String preUserId) {
        this.preUserId = preUserId;
    }

    public String getPreUserName() {
        return preUserName;
    }

    public void setPreUserName(String preUserName) {
        this.preUserName = preUserName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }
}
