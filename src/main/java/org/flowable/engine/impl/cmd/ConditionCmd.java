/*
 * Collects, for the main process of a given BPMN model, every outgoing sequence flow for which
 * PanguConditionUtil.searchNode returns a node list. Each match becomes a NodeVarInfo that holds
 * the flow, the EL tree nodes found on it and the flow's source element. When the model has no
 * main process, the result is an empty list.
 */
package org.flowable.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.common.engine.impl.de.odysseus.el.tree.Node;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.util.condition.PanguConditionUtil;

public class ConditionCmd implements Command<List<ConditionCmd.NodeVarInfo>>, Serializable {
    /**
     * The model to scan; execute only reads it.
     */
    private BpmnModel bpmnModel;

    public ConditionCmd(BpmnModel bpmnModel) {
        this.bpmnModel = bpmnModel;
    }

    @Override
    public List<NodeVarInfo> execute(CommandContext commandContext) {
        // The command context is not used; all data comes from the model passed to the
        // constructor.
        org.flowable.bpmn.model.Process mainProcess = bpmnModel.getMainProcess();
        List<NodeVarInfo> result = new ArrayList<>();
        if (mainProcess != null) {
            Map<String, FlowElement> flowElementMap = mainProcess.getFlowElementMap();
            Iterator<Map.Entry<String, FlowElement>> entries = flowElementMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, FlowElement> entry = entries.next();
                FlowElement flowElement = entry.getValue();
                if (flowElement instanceof FlowNode) {
                    FlowNode flowNode = (FlowNode) flowElement;
                    List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
                    for (SequenceFlow sequenceFlow : outgoingFlows) {
                        List<Node> nodeList = PanguConditionUtil.searchNode(sequenceFlow, null);
                        // Flows for which searchNode returns null are skipped, but an empty list
                        // is still recorded.
                        if (nodeList != null) {
                            NodeVarInfo nodeVarInfo = new NodeVarInfo();
                            nodeVarInfo.setSequenceFlow(sequenceFlow);
                            nodeVarInfo.setNodeList(nodeList);
                            String sourceRef = sequenceFlow.getSourceRef();
                            // The stored source is looked up from the flow's sourceRef with a
                            // recursive search, so it depends on the id on the flow rather than on
                            // the loop variable.
                            FlowElement sourceRefFlowElement = mainProcess.getFlowElement(sourceRef, true);
                            nodeVarInfo.setFlowNode(sourceRefFlowElement);
                            // A node with two matching outgoing flows yields two entries, one per
                            // flow.
                            result.add(nodeVarInfo);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Holder that pairs one sequence flow with its source element and the expression nodes found
     * on it; the source is typed FlowElement because getFlowElement returns that type.
     */
    public static class NodeVarInfo {
        private SequenceFlow sequenceFlow;
        private FlowElement flowNode;
        private List<Node> nodeList;

        public SequenceFlow getSequenceFlow() {
            return sequenceFlow;
        }

        public void setSequenceFlow(SequenceFlow sequenceFlow) {
            this.sequenceFlow = sequenceFlow;
        }

        public FlowElement getFlowNode() {
            return flowNode;
        }

        public void setFlowNode(FlowElement flowNode) {
            this.flowNode = flowNode;
        }

        public List<Node> getNodeList() {
            return nodeList;
        }

        public void setNodeList(List<Node> nodeList) {
            this.nodeList = nodeList;
        }
    }
}
