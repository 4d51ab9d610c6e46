/*
 * Finds the flow nodes that lead directly into a given node by scanning every sequence flow in the
 * process and keeping those whose target matches it.
 */
package org.flowable.engine.impl.util;

import java.util.List;
import java.util.stream.Collectors;

import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.SequenceFlow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomFlowableUtils {

   private final static Logger LOGGER = LoggerFactory.getLogger(CustomFlowableUtils.class);

   /**
    * Matching is by element id, so a node with no incoming flows gives an empty list, and a source
    * that has two flows into the node appears twice.
    */
   public static List<FlowElement> getPreviousFlowElementList(org.flowable.bpmn.model.Process process, FlowNode currentFlowNode) {
      // Getting all previous element list from currentFlowNode
      return process.getFlowElements().stream()
            .filter(flowElement -> flowElement instanceof SequenceFlow
                  && ((SequenceFlow) flowElement).getTargetFlowElement().getId().equals(currentFlowNode.getId()))
            .map(flowElement -> ((SequenceFlow) flowElement).getSourceFlowElement())
            .collect(Collectors.toList());
   }

}
