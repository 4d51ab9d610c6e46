/*
 * Returns the id of the element that a node's first outgoing sequence flow points to. It searches
 * the main process first, then each direct subprocess of the main process.
 */
package org.flowable.engine.impl.bpmn.bpmnmodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.SubProcess;

public class BpmModelUtils {
    public static String getNextId(BpmnModel bpmnModel, String id) {

        org.flowable.bpmn.model.Process mainProcess = bpmnModel.getMainProcess();
        String targetRef = null;
        // The true flag asks for a recursive search; the loop below is a second pass that checks
        // only the direct children of top-level subprocesses.
        FlowNode flowNode = (FlowNode) mainProcess.getFlowElement(id, true);

        if (flowNode == null) {

            Collection<FlowElement> flowElements = mainProcess.getFlowElements();
            List<FlowElement> all = new ArrayList<>(flowElements);
            for (FlowElement fe : all) {
                if (fe instanceof SubProcess) {
                    SubProcess subProcess = (SubProcess) fe;
                    // The first subprocess that contains the id wins.
                    flowNode = (FlowNode) subProcess.getFlowElement(id);
                    if (flowNode != null) {
                        break;
                    }
                }
            }
        }
        // If the id is found nowhere, flowNode is null and this line throws NullPointerException;
        // an id that names a non-FlowNode element fails earlier, at the cast.
        List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
        if (outgoingFlows != null && outgoingFlows.size() > 0) {
            // Only the first outgoing flow counts: for a gateway with flows to B and then C, this
            // returns B. With no outgoing flows the result is null.
            targetRef = outgoingFlows.get(0).getTargetRef();
        }
        return targetRef;
    }
}
