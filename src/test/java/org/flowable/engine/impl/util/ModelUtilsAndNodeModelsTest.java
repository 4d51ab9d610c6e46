/*
 * Tests model utilities and node models without an engine. Path search, predecessor and successor
 * lookup and end-event lookup run over three small models parsed from XML, one of which has a loop
 * and an isolated task. Variable helpers read a comma-separated transient variable and a
 * thread-local "operate" value. NodeElementModel turns a NodeModel into a BPMN element and
 * behavior whose kind depends on the node type, and it refuses call activities.
 */
package org.flowable.engine.impl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.util.ThreadMapUtil;
import org.flowable.common.engine.impl.util.io.StringStreamSource;
import org.flowable.engine.addnode.NodeElementModel;
import org.flowable.engine.addnode.NodeModel;
import org.flowable.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import org.flowable.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.flowable.engine.impl.bpmn.bpmnmodel.BpmModelUtils;
import org.flowable.engine.impl.cfg.PanguProcessEngineConfiguration;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityImpl;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class ModelUtilsAndNodeModelsTest {

    // start -> a -> gw -> b -> end1, gw -> c -> end2
    private static final BpmnModel MODEL = model("<startEvent id='start'/><sequenceFlow id='f1' sourceRef='start' targetRef='a'/><userTask id='a' name='A'/>"
            + "<sequenceFlow id='f2' sourceRef='a' targetRef='gw'/><exclusiveGateway id='gw'/>"
            + "<sequenceFlow id='f3' sourceRef='gw' targetRef='b'/><userTask id='b'/><sequenceFlow id='f4' sourceRef='b' targetRef='end1'/>"
            + "<sequenceFlow id='f5' sourceRef='gw' targetRef='c'/><userTask id='c'/><sequenceFlow id='f6' sourceRef='c' targetRef='end2'/>"
            + "<endEvent id='end1'/><endEvent id='end2'/>");
    // gw -> b -> join -> d, gw -> sub -> join
    private static final BpmnModel JOINED = model("<exclusiveGateway id='gw'/><sequenceFlow id='f3' sourceRef='gw' targetRef='b'/>"
            + "<userTask id='b'/><sequenceFlow id='f4' sourceRef='b' targetRef='join'/>"
            + "<sequenceFlow id='f5' sourceRef='gw' targetRef='sub'/><subProcess id='sub'/><sequenceFlow id='f6' sourceRef='sub' targetRef='join'/>"
            + "<exclusiveGateway id='join'/><sequenceFlow id='f7' sourceRef='join' targetRef='d'/><userTask id='d'/>");
    // start -> a -> gw -> c -> end, a -> b -> check -> a (back) or end; lone has no flows
    private static final BpmnModel LOOP = model("<startEvent id='start'/><sequenceFlow id='l1' sourceRef='start' targetRef='a'/><userTask id='a'/>"
            + "<sequenceFlow id='l2' sourceRef='a' targetRef='gw'/><exclusiveGateway id='gw'/><sequenceFlow id='l3' sourceRef='gw' targetRef='c'/>"
            + "<userTask id='c'/><sequenceFlow id='l4' sourceRef='a' targetRef='b'/><userTask id='b'/><sequenceFlow id='l5' sourceRef='b' targetRef='check'/>"
            + "<exclusiveGateway id='check'/><sequenceFlow id='l6' sourceRef='check' targetRef='a'/><sequenceFlow id='l7' sourceRef='check' targetRef='end'/>"
            + "<sequenceFlow id='l8' sourceRef='c' targetRef='end'/><endEvent id='end'/><userTask id='lone'/>");

    /**
     * Wraps a fragment in definitions and a process with id "paths", converting without schema
     * validation or safe-XML checks.
     */
    private static BpmnModel model(String process) {
        return new BpmnXMLConverter().convertToBpmnModel(new StringStreamSource("<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL'"
                + " targetNamespace='test'><process id='paths'>" + process + "</process></definitions>"), false, false);
    }

    /**
     * getPreNodeInfo fills the list it is given; this helper reduces the result to node ids.
     */
    private static List<String> preNodeIds(BpmnModel model, String id) {
        List<BpmnModelUtils.NodeInfo> previous = new ArrayList<>();
        BpmnModelUtils.getPreNodeInfo(model, id, previous);
        return previous.stream().map(BpmnModelUtils.NodeInfo::getNodeId).collect(Collectors.toList());
    }

    @Test
    public void modelUtilitiesWalkTheFlows() {
        Map<String, FlowElement> elements = MODEL.getMainProcess().getFlowElementMap();
        // Only one path reaches end1, the one through b; the branch through c ends at end2.
        assertEquals(Collections.singletonList(Arrays.asList("start", "a", "gw", "b", "end1")), BpmnModelUtils.findAllPathsById(elements, "start", "end1"));
        // From a there are two paths, one to each end event.
        assertEquals(2, BpmnModelUtils.findAllPathsToMultipleTargets(elements, "a", new HashSet<>(Arrays.asList("end1", "end2"))).size());
        // An unknown target id throws instead of returning no paths.
        assertThrows(IllegalArgumentException.class, () -> BpmnModelUtils.findAllPathsById(elements, "start", "missing"));
        // From a the lookup returns end1, although end2 is reachable too.
        assertEquals("end1", BpmnModelUtils.getEndEventNodeId(MODEL, "a"));
        assertEquals(Collections.singletonList("a"), BpmnModelUtils.getPreNodeId(MODEL, "b"));
        // The gateway is skipped: the predecessor of gw and of b is the user task a.
        assertEquals(Collections.singletonList("a"), preNodeIds(MODEL, "gw"));
        assertEquals(Collections.singletonList("a"), preNodeIds(MODEL, "b"));
        // d's predecessors are found through the join gateway, and the subprocess sub counts as a
        // node next to b.
        assertEquals(Arrays.asList("b", "sub"), preNodeIds(JOINED, "d"));
        // The next element after a is the gateway itself, not the tasks behind it.
        assertEquals("gw", BpmModelUtils.getNextId(MODEL, "a"));
    }

    @Test
    public void loopsAndLoneTasksAreWalkedOnce() {
        // LOOP cycles a, b, check, a, and the end event is still found, so the walk does not cycle
        // forever.
        assertEquals("end", BpmnModelUtils.getEndEventNodeId(LOOP, "a"));
        List<String> finished = new ArrayList<>();
        // Walking back from b passes check and loops to a and b again; compared as sets, so order
        // and repeats do not matter.
        BpmnModelUtils.getPreNodeId(LOOP, "b", finished, Arrays.asList("a", "b"));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(finished));
        List<String> none = new ArrayList<>();
        // lone has no incoming flows, so nothing is added.
        BpmnModelUtils.getPreNodeId(LOOP, "lone", none, Arrays.asList("a", "b"));
        assertEquals(Collections.emptyList(), none);
        List<BpmnModelUtils.NodeInfo> next = new ArrayList<>();
        // a's successors follow its outgoing flows in order: through gw to c (l2), then directly
        // to b (l4).
        BpmnModelUtils.getStartNextNodeInfo(LOOP.getMainProcess(), next, LOOP.getMainProcess().getFlowElement("a"));
        assertEquals(Arrays.asList("c", "b"), next.stream().map(BpmnModelUtils.NodeInfo::getNodeId).collect(Collectors.toList()));
    }

    @Test
    public void variableHelpers() {
        ExecutionEntityImpl execution = new ExecutionEntityImpl();
        // The comma-separated transient value is split into a list.
        execution.setTransientVariable("chooseNode", "n1,n2");
        assertEquals(Arrays.asList("n1", "n2"), VariableUtil.getChooseNode(execution));
        ThreadMapUtil.put("operate", "");
        // "jump" is the only value of "operate" that makes isJump true in these checks.
        assertFalse(VariableUtil.isJump());
        ThreadMapUtil.put("operate", "jump");
        assertTrue(VariableUtil.isJump());
    }

    @Test
    public void nodeModelsBecomeExecutableNodes() {
        // Built straight from a Spring context, with no engine started.
        PanguProcessEngineConfiguration configuration = new PanguProcessEngineConfiguration(new GenericApplicationContext());
        NodeModel nodeModel = new NodeModel();
        nodeModel.setId("added");
        nodeModel.setDoUserId("u1");
        nodeModel.setPreNodeId("a");
        nodeModel.setNextNodeId("b");
        nodeModel.setNodeType(NodeElementModel.NodeType.USERTASK);
        // A USERTASK node becomes a UserTask whose assignee is doUserId and which shares the
        // behavior object returned by getBehavior.
        NodeElementModel userTask = new NodeElementModel(configuration, nodeModel);
        assertEquals("u1", ((UserTask) userTask.getAddNodeInfo()).getAssignee());
        assertEquals(Arrays.asList("a", "b", NodeElementModel.NodeType.USERTASK), Arrays.asList(userTask.getPreNodeId(), userTask.getNextNodeId(), userTask.getNodeType()));
        assertTrue(userTask.getBehavior() instanceof UserTaskActivityBehavior);
        assertSame(userTask.getBehavior(), ((UserTask) userTask.getAddNodeInfo()).getBehavior());

        nodeModel.setNodeType(NodeElementModel.NodeType.SEQUENTIAL);
        SequentialMultiInstanceBehavior sequential = (SequentialMultiInstanceBehavior) new NodeElementModel(configuration, nodeModel).getBehavior();
        // A SEQUENTIAL node gets a sequential multi-instance behavior over the collection variable
        // PANGUASSIGNEES.
        assertEquals("PANGUASSIGNEES", sequential.getCollectionVariable());

        nodeModel.setNodeType(NodeElementModel.NodeType.CALLACTIVITY);
        // CALLACTIVITY is refused with an illegal-argument exception.
        assertThrows(FlowableIllegalArgumentException.class, () -> new NodeElementModel(configuration, nodeModel));
    }
}
