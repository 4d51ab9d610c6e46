/*
 * Turns a description of a node to be added to a process into a Flowable flow element with its
 * activity behavior attached, and records the ids of the nodes it should sit between. One
 * constructor builds the element from a NodeModel through convertModelToExecutable, which picks
 * the element class and behavior by node type and then calls fillPostProperty to store element,
 * behavior, neighbour ids and type together. The other constructor takes a ready element and
 * derives behavior through init. Behaviors come from the engine's ActivityBehaviorFactory, so the
 * configuration must be set before either path runs. GenerateActivity offers static builders for
 * bare sequence flows and user tasks.
 */
package org.flowable.engine.addnode;

import org.flowable.bpmn.model.CallActivity;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.MultiInstanceLoopCharacteristics;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.engine.impl.bpmn.behavior.CallActivityBehavior;
import org.flowable.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import org.flowable.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import org.flowable.engine.impl.bpmn.behavior.ServiceTaskDelegateExpressionActivityBehavior;
import org.flowable.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.flowable.engine.impl.bpmn.parser.factory.ActivityBehaviorFactory;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.delegate.ActivityBehavior;

public class NodeElementModel {


    /**
     * Source of the ActivityBehaviorFactory; both constructors assign it first because conversion
     * and init read it.
     */
    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    /**
     * Element being added; held as FlowNode so setBehavior can be called on it, although the
     * getter exposes it as FlowElement.
     */
    protected FlowNode addNodeInfo;

    /**
     * These neighbour ids are copied from the NodeModel by fillPostProperty or passed to the
     * second constructor; nothing here checks them against a process model.
     */
    protected String preNodeId;

    protected String nextNodeId;

    private NodeType nodeType;

    /**
     * Kept as Object because the paths store different behavior classes; for SEQUENTIAL and
     * PARALLEL it is the wrapping multi-instance behavior, not the inner user task behavior.
     */
    protected Object behavior;

    /**
     * Copied from the NodeModel and only stored and returned here; conversion does not read it.
     */
    protected SignNodeInfo signNodeInfo;

    protected CallActivityInfo callActivityInfo;

    public SignNodeInfo getSignNodeInfo() {
        return signNodeInfo;
    }

    public void setSignNodeInfo(SignNodeInfo signNodeInfo) {
        this.signNodeInfo = signNodeInfo;
    }

    public FlowElement getAddNodeInfo() {
        return addNodeInfo;
    }

    public void setAddNodeInfo(FlowNode addNodeInfo) {
        this.addNodeInfo = addNodeInfo;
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

    public NodeType getNodeType() {
        return nodeType;
    }

    /**
     * Rebuilds behavior through init from the current addNodeInfo, so that element must already be
     * of the class matching the given type.
     */
    public void setNodeType(NodeType nodeType) {
        this.init(nodeType);
    }

    /**
     * callActivityInfo is assigned before conversion because the CALLACTIVITY branch reads the
     * field and throws when it is null; nodeModel must be non-null.
     */
    public NodeElementModel(ProcessEngineConfigurationImpl processEngineConfiguration, NodeModel nodeModel) {
        this.processEngineConfiguration = processEngineConfiguration;
        this.callActivityInfo = nodeModel.getCallActivityInfo();
        // The returned element replaces the addNodeInfo set during conversion; for SUBPROCESS the
        // result is null, leaving addNodeInfo null and type, neighbour ids and behavior unset.
        this.addNodeInfo = convertModelToExecutable(nodeModel);
        this.signNodeInfo = nodeModel.getSignNodeInfo();
    }

    /**
     * 转换为可执行的流程元素
     */
    private FlowNode convertModelToExecutable(NodeModel nodeModel) {

        ActivityBehaviorFactory activityBehaviorFactory = processEngineConfiguration.getProcessEngineConfiguration().getActivityBehaviorFactory();
        FlowNode result = null;
        // A null node type makes this switch throw NullPointerException. Each branch builds the
        // element, creates its behavior and passes both to fillPostProperty.
        switch (nodeModel.getNodeType()){
            case USERTASK:
                UserTask userTask = new UserTask();
                userTask.setId(nodeModel.getId());
                userTask.setName(nodeModel.getName());
                userTask.setAssignee(nodeModel.getDoUserId());
                addNodeInfo = userTask;
                UserTaskActivityBehavior userTaskActivityBehavior = activityBehaviorFactory.createUserTaskActivityBehavior(userTask);
                fillPostProperty(userTask,nodeModel,userTaskActivityBehavior,NodeType.USERTASK);
                result =  userTask;
                break;
            case SERVICETASK:
                ServiceTask serviceTask = new ServiceTask();
                serviceTask.setId(nodeModel.getId());
                serviceTask.setName(nodeModel.getName());
                // The delegate expression is resolved when the task runs; with triggerable false
                // the task does not wait for an external trigger after the delegate returns.
                serviceTask.setImplementation("#{serviceTaskInAddOperate}");
                serviceTask.setTriggerable(false);
                addNodeInfo = serviceTask;
                ServiceTaskDelegateExpressionActivityBehavior serviceTaskDelegateExpressionActivityBehavior = activityBehaviorFactory.createServiceTaskDelegateExpressionActivityBehavior(serviceTask);
                fillPostProperty(serviceTask,nodeModel,serviceTaskDelegateExpressionActivityBehavior,NodeType.SERVICETASK);
                result =  serviceTask;
                break;
            case SEQUENTIAL:
                UserTask sequentialUserTask = new UserTask();
                sequentialUserTask.setId(nodeModel.getId());
                sequentialUserTask.setName(nodeModel.getName());
                sequentialUserTask.setAssignee(nodeModel.getDoUserId());
                // Sequential loop: one user task instance at a time, each receiving the next entry
                // of the collection variable in the element variable.
                MultiInstanceLoopCharacteristics loopCharacteristics = new MultiInstanceLoopCharacteristics();
                loopCharacteristics.setSequential(true);
                loopCharacteristics.setElementVariable("PANGUELEMENTASSIGNEE");
                loopCharacteristics.setInputDataItem("PANGUASSIGNEES");
                sequentialUserTask.setLoopCharacteristics(loopCharacteristics);
                addNodeInfo = sequentialUserTask;
                UserTaskActivityBehavior sequentialUserTaskActivityBehavior = activityBehaviorFactory.createUserTaskActivityBehavior(sequentialUserTask);
                // The user task behavior is wrapped so the multi-instance behavior runs it once
                // per collection entry; the wrapper is what fillPostProperty attaches to the node.
                SequentialMultiInstanceBehavior sequentialMultiInstanceBehavior = activityBehaviorFactory.createSequentialMultiInstanceBehavior(sequentialUserTask,sequentialUserTaskActivityBehavior);
                fillPostProperty(sequentialUserTask,nodeModel,sequentialMultiInstanceBehavior,NodeType.SEQUENTIAL);
                // The behavior keeps its own copy of the collection and element variable names, so
                // they are set here from the loop characteristics after creation.
                sequentialMultiInstanceBehavior.setCollectionElementVariable(loopCharacteristics.getElementVariable());
                sequentialMultiInstanceBehavior.setCollectionVariable(loopCharacteristics.getInputDataItem());
                result = sequentialUserTask;
                break;
            case PARALLEL:
                UserTask parallelUserTask = new UserTask();
                parallelUserTask.setId(nodeModel.getId());
                parallelUserTask.setName(nodeModel.getName());
                parallelUserTask.setAssignee(nodeModel.getDoUserId());
                MultiInstanceLoopCharacteristics parallelLoopCharacteristics = new MultiInstanceLoopCharacteristics();
                // Same as the sequential case except isSequential is false, so all instances are
                // created at once.
                parallelLoopCharacteristics.setSequential(false);
                parallelLoopCharacteristics.setElementVariable("PANGUELEMENTASSIGNEE");
                parallelLoopCharacteristics.setInputDataItem("PANGUASSIGNEES");
                parallelUserTask.setLoopCharacteristics(parallelLoopCharacteristics);
                addNodeInfo = parallelUserTask;
                UserTaskActivityBehavior parallelUserTaskActivityBehavior = activityBehaviorFactory.createUserTaskActivityBehavior(parallelUserTask);
                ParallelMultiInstanceBehavior parallelMultiInstanceBehavior = activityBehaviorFactory.createParallelMultiInstanceBehavior(parallelUserTask,parallelUserTaskActivityBehavior);
                fillPostProperty(parallelUserTask,nodeModel,parallelMultiInstanceBehavior,NodeType.PARALLEL);
                parallelMultiInstanceBehavior.setCollectionElementVariable(parallelLoopCharacteristics.getElementVariable());
                parallelMultiInstanceBehavior.setCollectionVariable(parallelLoopCharacteristics.getInputDataItem());
                result = parallelUserTask;
                break;
            case CALLACTIVITY:
                // Checked before anything is built, so a missing call activity info fails without
                // changing the fields.
                if(callActivityInfo == null){
                    throw new FlowableIllegalArgumentException("引用活动信息没有传递");
                }
                CallActivity callActivity = new CallActivity();
                callActivity.setId(nodeModel.getId());
                // Type "key" makes the engine resolve the called process by definition key, so
                // calledElement must hold a process key.
                callActivity.setCalledElementType("key");
                callActivity.setCalledElement(callActivityInfo.getCalledElement());
                CallActivityBehavior callActivityBehavior = activityBehaviorFactory.createCallActivityBehavior(callActivity);
                addNodeInfo = callActivity;
                fillPostProperty(callActivity,nodeModel,callActivityBehavior,NodeType.CALLACTIVITY);
                result = callActivity;
                break;
            default:
                break;
        }
        return result;
    }
    /**
     * Shared tail of the conversion branches: attaches the behavior to the element and records
     * element, behavior, neighbour ids and type in one place, so after conversion these fields
     * describe the same node.
     */
    public void fillPostProperty(FlowNode flowNode,NodeModel nodeModel,ActivityBehavior activityBehavior,NodeType nodeType){
        addNodeInfo = flowNode;
        addNodeInfo.setBehavior(activityBehavior);
        preNodeId = nodeModel.getPreNodeId();
        nextNodeId = nodeModel.getNextNodeId();
        behavior = activityBehavior;
        this.nodeType = nodeType;
    }

    /**
     * Takes an already built element; init derives behavior only for USERTASK and SERVICETASK, so
     * for other types behavior stays null and the element keeps whatever behavior it already had.
     */
    public NodeElementModel(ProcessEngineConfigurationImpl processEngineConfiguration,FlowNode addNodeInfo,String preNodeId,String nextNodeId,NodeType nodeType){
        this.processEngineConfiguration = processEngineConfiguration;
        this.addNodeInfo = addNodeInfo;
        this.preNodeId = preNodeId;
        this.nextNodeId = nextNodeId;
        this.nodeType = nodeType;
        this.init(nodeType);
    }

    public Object getBehavior() {
        return behavior;
    }

    public void setBehavior(Object behavior) {
        this.behavior = behavior;
    }

    private void init(NodeType nodeType){
        ActivityBehaviorFactory activityBehaviorFactory = processEngineConfiguration.getProcessEngineConfiguration().getActivityBehaviorFactory();
        switch (nodeType){
            case USERTASK:
                // The casts here throw ClassCastException if addNodeInfo is not the class matching
                // nodeType.
                behavior = activityBehaviorFactory.createUserTaskActivityBehavior((UserTask) this.addNodeInfo);
                this.addNodeInfo.setBehavior(behavior);
                break;
            case SERVICETASK:
                // This behavior is only stored in the field, not attached to the element, and it
                // is the expression behavior rather than the delegate expression behavior used in
                // conversion.
                behavior = activityBehaviorFactory.createServiceTaskExpressionActivityBehavior((ServiceTask) this.addNodeInfo);
                break;
            default:
                break;
        }
    }

    public void setCallActivityInfo(CallActivityInfo callActivityInfo) {
        this.callActivityInfo = callActivityInfo;
    }

    /**
     * Each constant carries a name string; SUBPROCESS has no branch in conversion or init.
     */
    public enum NodeType{
        USERTASK("userTask")//用户任务
        ,SERVICETASK("serviceTask")//服务任务
        ,SEQUENTIAL("sequential")//串行
        ,PARALLEL("Parallel")//并行
        ,CALLACTIVITY("CallActivity")//调用活动
        ,SUBPROCESS("Subprocess")//子流程
        ;

        private String name;
        NodeType(String name){
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Enum constants are single shared instances, so changing a name here changes it for every
         * user of that constant.
         */
        public void setName(String name) {
            this.name = name;
        }
    }

    public CallActivityInfo getCallActivityInfo() {
        return callActivityInfo;
    }

    /**
     * Static helpers that build bare elements for wiring a node into a model; neither sets a
     * behavior.
     */
    public static class GenerateActivity{

        /**
         * The flow is only created with no condition; it is not added to a process or to the flow
         * lists of its source and target nodes.
         */
        public static SequenceFlow generateSequenceFlow(String id,String source,String target){
            SequenceFlow sequenceFlow = new SequenceFlow();
            sequenceFlow.setId(id);
            sequenceFlow.setSourceRef(source);
            sequenceFlow.setTargetRef(target);
            return sequenceFlow;
        }


        public static UserTask generateUserTask(String id,String name,String assignee){
            UserTask userTask = new UserTask();
            userTask.setId(id);
            userTask.setAssignee(assignee);
            userTask.setName(name);
            return userTask;
        }
    }
}
