/*
 * Static helpers that walk the sequence flows of a BPMN model's main process. Some walk backwards
 * from a node to collect earlier user tasks or earlier non-gateway nodes, looking through
 * gateways. Others walk forwards to the next nodes or to the first reachable end event. Two
 * depth-first searches over a map of flow elements list every path without a repeated node from a
 * start element to one or several targets. Results are gathered in lists passed down the
 * recursion, and several walks carry a set of visited ids so that a loop in the model ends.
 */
package org.flowable.engine.impl.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.Gateway;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.UserTask;

public class BpmnModelUtils {

    /**
     * 根据节点ID，获取前面已完成的节点
     */
    public static void getPreNodeId(BpmnModel bpmnModel,String nodeId,List<String> existIds,List<String> finishedNodeIds) {
        // Each call starts with an empty visited set, so separate calls share no loop protection;
        // found ids are appended to existIds and nothing is returned.
        getPreNodeId(bpmnModel, nodeId, existIds, finishedNodeIds, new HashSet<>());
    }

    /**
     * Walks each user task once, so a flow looping back to an earlier task ends.
     */
    private static void getPreNodeId(BpmnModel bpmnModel,String nodeId,List<String> existIds,List<String> finishedNodeIds, Set<String> visited) {

        // A null list is replaced by a local one that only the recursive calls below receive; the
        // caller's argument is not updated.
        if (existIds == null){
            existIds = new ArrayList<>();
        }

        // 根据节点ID获取流程元素
        FlowElement flowElement = bpmnModel.getMainProcess().getFlowElement(nodeId,true);
        // 仅处理用户任务（UserTask）节点
        if (flowElement instanceof UserTask && visited.add(nodeId)) {
            FlowNode flowNode = (FlowNode) flowElement;
            // The node itself is recorded only if it is among the finished ids.
            if (finishedNodeIds.contains(flowNode.getId())){
                existIds.add(flowNode.getId());
            }
            // 获取进入该节点的连接线
            List<SequenceFlow> incomingFlows = flowNode.getIncomingFlows();

            // A task without incoming flows has nothing before it. The shortcut below is never
            // taken: every source, a gateway too, goes through the loop after it.
            if (incomingFlows != null && !incomingFlows.isEmpty()) {
                if (incomingFlows.size() == 0){
                    SequenceFlow sequenceFlow = incomingFlows.get(0);
                    String sourceRef = sequenceFlow.getSourceRef();
                    existIds.add(sourceRef);
                    getPreNodeId(bpmnModel,sourceRef,existIds,finishedNodeIds,visited);
                    return;
                }
                // Stays empty unless a finished user task directly feeds this node.
                String findSourceRef = "";

                // Finished ids are tried in list order, and the first one that is the direct
                // user-task source of an incoming flow wins. Example: task C fed by user tasks A
                // and B, with finishedNodeIds [B, A]: B is tried first, matches its flow, is
                // added, and the walk goes on from B only, so A is never reached.
                for (String history : finishedNodeIds){
                    for (SequenceFlow sf :incomingFlows){
                        String sourceRef = sf.getSourceRef();
                        FlowNode flowElementSourceRef = (FlowNode) bpmnModel.getMainProcess().getFlowElement(sourceRef, true);
                        // A source that is not a user task, such as a gateway, is stepped over by
                        // walking each node that feeds it. This repeats for every finished id, but
                        // the visited set turns a repeated user task into a no-op. A node two
                        // non-user-task steps back is not reached, because the recursive call
                        // ignores anything that is not a user task.
                        if (!(flowElementSourceRef instanceof UserTask)){
                            List<SequenceFlow> sourceIncomingFlows = flowElementSourceRef.getIncomingFlows();
                            for (SequenceFlow sourceFlow :sourceIncomingFlows){
                                getPreNodeId(bpmnModel,sourceFlow.getSourceRef(),existIds,finishedNodeIds,visited);
                            }
                            continue;
                        }
                        // A user-task source counts only when it equals the finished id of the
                        // current outer iteration.
                        if (!sourceRef.equals(history)) {
                            continue;
                        }
                        if (finishedNodeIds.contains(flowElementSourceRef.getId())){
                            findSourceRef = flowElementSourceRef.getId();
                            // The recursive call from this source can add it again at its start,
                            // so existIds can hold the same id twice.
                            existIds.add(flowElementSourceRef.getId());
                        }
                        if (StringUtils.isNotEmpty(findSourceRef)){
                            break;
                        }
                    }
                    // Both loops stop at the first match, so only one earlier branch is followed.
                    if (StringUtils.isNotEmpty(findSourceRef)){
                        break;
                    }
                }
                // Continues the walk backwards from the single matched source.
                getPreNodeId(bpmnModel,findSourceRef,existIds,finishedNodeIds,visited);
            }
        }
    }

    /**
     * Returns the id of the first end event found by a depth-first walk along outgoing flows, in
     * each node's flow order. The start node is looked up without the recursive flag. If no end
     * event is reachable, get(0) on the empty list throws IndexOutOfBoundsException.
     */
    public static String getEndEventNodeId(BpmnModel bpmnModel,String flowElementId) {
        // 根据节点ID获取流程节点
        FlowNode flowElement = (FlowNode) bpmnModel.getMainProcess().getFlowElement(flowElementId);

        List<EndEvent> endEvents = new ArrayList<>();
        findEndEventsRecursively(flowElement,endEvents,new HashSet<>());
        return endEvents.get(0).getId();
    }

    /**
     * Follows every outgoing flow, each node once, so a loop in the model ends; every non end
     * target must be a FlowNode.
     */
    private static void findEndEventsRecursively(FlowNode startFlowNode, List<EndEvent> endEvents, Set<String> visited){
        if (!visited.add(startFlowNode.getId())) {
            return;
        }
        // 遍历流程节点的连接线
        for (SequenceFlow flowElement : startFlowNode.getOutgoingFlows()) {
            // 获取连接线的目标节点
            FlowElement targetFlowElement = flowElement.getTargetFlowElement();
            // End events never enter the visited set, so an end event reached by two flows is
            // listed twice; getEndEventNodeId reads only the first entry.
            if (targetFlowElement instanceof EndEvent){
                // 如果目标节点是结束事件，将其添加到结束事件列表中
                endEvents.add((EndEvent) targetFlowElement);
            }else {
                // 递归查找目标节点连接线的结束事件
                findEndEventsRecursively((FlowNode) targetFlowElement,endEvents,visited);
            }
        }
    }

    /**
     * 根据nodeID来查询他的前两个节点。
     */
    public static List<String> getPreNodeId(BpmnModel bpmnModel,String id){
        // For each incoming flow, a user-task source is taken directly, and any other source is
        // looked through one step to the nodes that feed it. Example: C fed by a gateway G, where
        // G is fed by user tasks A and B, gives [A, B].
        List<String> nodeIds = new ArrayList<>();
        FlowNode flowNode = (FlowNode) bpmnModel.getMainProcess().getFlowElement(id, true);
        List<SequenceFlow> incomingFlows = flowNode.getIncomingFlows();
        for (SequenceFlow sequenceFlow: incomingFlows){
            String sourceRef = sequenceFlow.getSourceRef();
            FlowElement sourceElement = bpmnModel.getMainProcess().getFlowElement(sourceRef, true);
            if (sourceElement instanceof UserTask){
                nodeIds.add(sourceElement.getId());
                continue;
            }
            FlowNode sourceNode = (FlowNode) sourceElement;
            List<SequenceFlow> sourceIncomingFlows = sourceNode.getIncomingFlows();
            // A non-user-task source with nothing before it, such as a start event, is reported as
            // the process's initial flow element rather than by its own id.
            if (sourceIncomingFlows.size() == 0){
                FlowElement startFlowElement = getStartFlowElement(bpmnModel);
                nodeIds.add(startFlowElement.getId());
                continue;
            }
            for (SequenceFlow s : sourceIncomingFlows){
                sourceRef = s.getSourceRef();
                FlowElement incomingElement = bpmnModel.getMainProcess().getFlowElement(sourceRef, true);
                if (incomingElement instanceof UserTask){
                    nodeIds.add(incomingElement.getId());
                } else {
                    // A second non-user-task node restarts the search from that node and returns
                    // its result at once. This drops the ids already collected and any flows not
                    // yet looked at.
                    return getPreNodeId(bpmnModel,sourceRef);
                }
            }
        }
        return nodeIds;
    }

    /**
     * The initial flow element recorded on the main process; getPreNodeId(BpmnModel, String)
     * reports it in place of a source that has no incoming flows.
     */
    public static FlowElement getStartFlowElement(BpmnModel bpmnModel){

        return getMainProcess(bpmnModel).getInitialFlowElement();
    }

    /**
     * 获取流程任务节点前后轨迹
     */
    public static void getPreNodeInfo(BpmnModel bpmnModel, String taskDefinitionKey,List<NodeInfo> nodeInfoList) {

        Process mainProcess = getMainProcess(bpmnModel);

        // The key is looked up in nested subprocesses too; if the lookup yields null, the walk
        // adds nothing.
        getPreNodeInfo(mainProcess,nodeInfoList, mainProcess.getFlowElement(taskDefinitionKey, true));
    }

    /**
     *  递归查找流程轨迹
     */
    public static void getStartNextNodeInfo(Process process, List<NodeInfo> nodeInfoList,FlowElement currentFlowElement){

        // A target that did not resolve is passed in as null and ends that branch.
        if (currentFlowElement == null) {
            return;
        }
        if (currentFlowElement instanceof FlowNode) {
            FlowNode currentNode = (FlowNode) currentFlowElement;
            List<SequenceFlow> outgoingFlows = currentNode.getOutgoingFlows();
            // Gateways are looked through to the nodes after them, so a gateway leading to B and C
            // adds B and C. Every other target, end events included, is added once.
            for (SequenceFlow sequenceFlow : outgoingFlows) {
                // 获取连接的下一个节点
                String targetRef = sequenceFlow.getTargetRef();
                FlowElement flowElement = process.getFlowElement(targetRef, true);
                if (flowElement == null || flowElement instanceof Gateway) {
                    // 如果是 ParallelGateway 或 ExclusiveGateway 节点，则递归处理其后续节点
                    getStartNextNodeInfo(process,nodeInfoList, flowElement);
                } else {
                    NodeInfo nodeInfo = new NodeInfo();
                    nodeInfo.setNodeId(targetRef);
                    nodeInfo.setNodeName(flowElement.getName());
                    // NodeInfo equality uses both id and name, so the same id under a different
                    // name is added again.
                    if (!nodeInfoList.contains(nodeInfo)){
                        nodeInfoList.add(nodeInfo);
                    }
                }
            }

        }
    }

    /**
     *  递归查找流程轨迹
     */
    public static void getPreNodeInfo(Process process,List<NodeInfo> nodeInfoList, FlowElement currentFlowElement){

        // Null arrives for a source that did not resolve and ends that branch.
        if (currentFlowElement == null) {
            return;
        }
        if (currentFlowElement instanceof FlowNode) {
            FlowNode currentNode = (FlowNode) currentFlowElement;
            List<SequenceFlow> incomingFlows = currentNode.getIncomingFlows();
            // Mirrors getStartNextNodeInfo on incoming flows: gateways are looked through to their
            // own sources, and every other source is added once.
            for (SequenceFlow sequenceFlow : incomingFlows) {
                // 获取连接的上一个节点
                String sourceRef = sequenceFlow.getSourceRef();
                FlowElement flowElement = process.getFlowElement(sourceRef, true);
                if (flowElement == null || flowElement instanceof Gateway) {
                    // 如果是网关节点，则从各个来源节点递归处理
                    getPreNodeInfo(process,nodeInfoList, flowElement);
                } else {
                    NodeInfo nodeInfo = new NodeInfo();
                    nodeInfo.setNodeId(sourceRef);
                    nodeInfo.setNodeName(flowElement.getName());
                    if (!nodeInfoList.contains(nodeInfo)){
                        nodeInfoList.add(nodeInfo);
                    }

                }
            }
        }
    }


    public static Process getMainProcess(BpmnModel bpmnModel) {
        return bpmnModel.getMainProcess();
    }


    /**
     * Id and name of a node, used as a list entry by the node-info walks. equals and hashCode
     * cover both fields, and the walks' contains checks depend on that.
     */
    public static class NodeInfo{
        private String nodeId;
        private String nodeName;

        public String getNodeId() {
            return nodeId;
        }

        public void setNodeId(String nodeId) {
            this.nodeId = nodeId;
        }

        public String getNodeName() {
            return nodeName;
        }

        public void setNodeName(String nodeName) {
            this.nodeName = nodeName;
        }

        @Override
        public String toString() {
            return "NodeInfo{" +
                    "nodeId='" + nodeId + '\'' +
                    ", nodeName='" + nodeName + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            NodeInfo nodeInfo = (NodeInfo) o;
            return Objects.equals(nodeId, nodeInfo.nodeId) && Objects.equals(nodeName, nodeInfo.nodeName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(nodeId, nodeName);
        }
    }


    /**
     * 存储elementId来查询elementPath。
     */
    public static List<List<String>> findAllPathsById(Map<String, FlowElement> flowElementMap,String startElementId, String endElementId) {
        // Both ids must be keys of the map, otherwise IllegalArgumentException is thrown. Returns
        // every path from start to end that visits no node twice, each as a list of ids. Example:
        // S→A→E and S→B→E give [[S, A, E], [S, B, E]]; a start equal to the end gives one path
        // holding only that id.
        if (!flowElementMap.containsKey(startElementId)) {
            throw new IllegalArgumentException("Start element with ID '" + startElementId + "' not found");
        }
        if (!flowElementMap.containsKey(endElementId)) {
            throw new IllegalArgumentException("End element with ID '" + endElementId + "' not found");
        }

        List<List<String>> allPaths = new ArrayList<>();
        List<String> currentPath = new ArrayList<>();
        Set<String> visited = new HashSet<>();

        findPathsByIdRecursive(startElementId, endElementId, flowElementMap, currentPath, allPaths, visited);

        return allPaths;
    }

    /**
     * currentPath and visited are shared by the whole recursion and must be restored before each
     * return.
     */
    private static void findPathsByIdRecursive(String currentElementId, String targetElementId, Map<String, FlowElement> flowElementMap,
                                               List<String> currentPath, List<List<String>> allPaths, Set<String> visited) {
        FlowElement currentElement = flowElementMap.get(currentElementId);
        // Only ids present in the map are walked; getNextElementIds filters targets the same way.
        if (currentElement == null) {
            return;
        }

        currentPath.add(currentElementId);

        if (currentElementId.equals(targetElementId)) {
            // Copied because currentPath keeps changing as the search backtracks. The target is
            // not expanded, so each path ends at its first arrival there.
            allPaths.add(new ArrayList<>(currentPath));
            // Removed before returning so that currentPath again matches the caller's path.
            currentPath.remove(currentPath.size() - 1);
            return;
        }

        // visited holds only the nodes on the current path, which blocks cycles but still lets one
        // node appear in several different paths.
        visited.add(currentElementId);

        List<String> nextElementIds = getNextElementIds(currentElementId, flowElementMap);
        for (String nextElementId : nextElementIds) {
            if (!visited.contains(nextElementId)) {
                findPathsByIdRecursive(nextElementId, targetElementId, flowElementMap, currentPath, allPaths, visited);
            }
        }

        // Undoing both marks on the way back lets other branches pass through this node.
        visited.remove(currentElementId);
        currentPath.remove(currentPath.size() - 1);
    }

    /**
     * Targets of the element's outgoing flows, in flow order, kept only if they are keys of the
     * map; an element that is not a flow node has none. The map therefore bounds the graph being
     * searched.
     */
    private static List<String> getNextElementIds(String elementId, Map<String, FlowElement> flowElementMap) {
        List<String> nextElementIds = new ArrayList<>();
        FlowElement element = flowElementMap.get(elementId);
        if (element instanceof FlowNode) {
            FlowNode flowNode = (FlowNode) element;
            for (SequenceFlow outgoingFlow : flowNode.getOutgoingFlows()) {
                String targetRef = outgoingFlow.getTargetRef();
                if (flowElementMap.containsKey(targetRef)) {
                    nextElementIds.add(targetRef);
                }
            }
        }
        return nextElementIds;
    }

    /**
     * 存储elementId来查询elementPath。
     */
    public static List<List<String>> findAllPathsToMultipleTargets(Map<String, FlowElement> flowElementMap,String startElementId,Set<String> endElementIds) {
        // Same search as findAllPathsById, but a path ends at whichever listed target it reaches
        // first. Example: S→T1→T2 with targets {T1, T2} gives only [[S, T1]], because T1 is not
        // expanded. An empty target set yields an empty list.
        if (!flowElementMap.containsKey(startElementId)) {
            throw new IllegalArgumentException("Start element with ID '" + startElementId + "' not found");
        }

        for (String endElementId : endElementIds) {
            if (!flowElementMap.containsKey(endElementId)) {
                throw new IllegalArgumentException("End element with ID '" + endElementId + "' not found");
            }
        }

        List<List<String>> allPaths = new ArrayList<>();
        List<String> currentPath = new ArrayList<>();
        Set<String> visited = new HashSet<>();

        findPathsToMultipleTargetsRecursive(startElementId, endElementIds, flowElementMap, currentPath, allPaths, visited);

        return allPaths;
    }

    private static void findPathsToMultipleTargetsRecursive(String currentElementId, Set<String> targetElementIds, Map<String, FlowElement> flowElementMap,
                                                           List<String> currentPath, List<List<String>> allPaths, Set<String> visited) {
        FlowElement currentElement = flowElementMap.get(currentElementId);
        if (currentElement == null) {
            return;
        }

        currentPath.add(currentElementId);

        // Because reaching any target stops the path, a target lying beyond another target is
        // found only by paths that avoid the first one.
        if (targetElementIds.contains(currentElementId)) {
            allPaths.add(new ArrayList<>(currentPath));
            currentPath.remove(currentPath.size() - 1);
            return;
        }

        visited.add(currentElementId);

        List<String> nextElementIds = getNextElementIds(currentElementId, flowElementMap);
        for (String nextElementId : nextElementIds) {
            if (!visited.contains(nextElementId)) {
                findPathsToMultipleTargetsRecursive(nextElementId, targetElementIds, flowElementMap, currentPath, allPaths, visited);
            }
        }

        // Restores the shared path and visited set, as in findPathsByIdRecursive.
        visited.remove(currentElementId);
        currentPath.remove(currentPath.size() - 1);
    }
}
