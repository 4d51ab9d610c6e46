/*
 * Carries the data needed to insert a node into a process: its id and name, the user who does it,
 * and the existing nodes it goes between. It also holds its type, with extra info for a call
 * activity or a sign node. Being Serializable lets it be stored or sent whole.
 */
package org.flowable.engine.addnode;

import java.io.Serializable;

/**
 * Describes a node to insert between preNodeId and nextNodeId; NodeElementModel turns it into an executable FlowNode.
 */
public class NodeModel implements Serializable {
    private String id;
    private String name;
    private String doUserId;
    /**
     * Id of the existing node the new node follows.
     */
    private String preNodeId;
    /**
     * Id of the existing node the new node leads to.
     */
    private String nextNodeId;
    /**
     * Type from NodeElementModel, which turns this model into a FlowNode.
     */
    private NodeElementModel.NodeType nodeType;
    /**
     * Used when the node is a call activity: it gives the process definition key to start.
     */
    private CallActivityInfo callActivityInfo;
    private SignNodeInfo signNodeInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDoUserId() {
        return doUserId;
    }

    public void setDoUserId(String doUserId) {
        this.doUserId = doUserId;
    }

    public String getPreNodeId() {
        return preNodeId;
    }

    public void setPreNodeId(String preNodeId) {
        this.preNodeId = preNodeId;
    }

    public String getNextNodeId() {
        return nextNodeId;
    }

    public void setNextNodeId(String nextNodeId) {
        this.nextNodeId = nextNodeId;
    }

    public NodeElementModel.NodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeElementModel.NodeType nodeType) {
        this.nodeType = nodeType;
    }

    public CallActivityInfo getCallActivityInfo() {
        return callActivityInfo;
    }

    public void setCallActivityInfo(CallActivityInfo callActivityInfo) {
        this.callActivityInfo = callActivityInfo;
    }

    public SignNodeInfo getSignNodeInfo() {
        return signNodeInfo;
    }

    public void setSignNodeInfo(SignNodeInfo signNodeInfo) {
        this.signNodeInfo = signNodeInfo;
    }
}
