/*
 * Collects the user tasks of a BPMN model into flat BaseTask records that give each task's id,
 * name, outgoing flows and the kind of container it sits in. execute uses the model given to the
 * constructor. When that model is null, it parses the XML string once and keeps the result in the
 * bpmnModel field. It then walks the main process's flow element map, copies each UserTask's
 * outgoing SequenceFlows into BaseSequenceFlow objects, and maps the parent container's class to a
 * FlowElementsContainerEnum value. Tasks are kept in map iteration order and deduplicated by id
 * through BaseTask.equals.
 */
package org.flowable.engine.impl.cmd;

import com.a1bpm.model.ExtA1UserRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.model.AdhocSubProcess;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.EventSubProcess;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowElementsContainer;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.SubProcess;
import org.flowable.bpmn.model.Transaction;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.api.io.InputStreamProvider;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.util.io.StringStreamSource;

/**
 * @Description 获取bpmnModel中的UserTask节点
 */
public class GetUserTaskCmd  implements Command<List<GetUserTaskCmd.BaseTask>> {

    /**
     * Raw model XML; read only when bpmnModel is null at execute time.
     */
    private String modelEditorXmlStr;
    /**
     * Set by the constructor or by the first execute that parses modelEditorXmlStr; once set,
     * later calls to setModelEditorXmlStr no longer affect execute.
     */
    private BpmnModel bpmnModel;

    public GetUserTaskCmd(String modelEditorXmlStr, BpmnModel bpmnModel) {
        this.modelEditorXmlStr = modelEditorXmlStr;
        this.bpmnModel = bpmnModel;
    }

    public String getModelEditorXmlStr() {
        return modelEditorXmlStr;
    }

    public void setModelEditorXmlStr(String modelEditorXmlStr) {
        this.modelEditorXmlStr = modelEditorXmlStr;
    }

    @Override
    public List<BaseTask> execute(CommandContext commandContext) {
        List<BaseTask> baseTasks = new ArrayList<>();
            // Parsing happens only when no model was supplied, with both converter flags false;
            // the parsed model is stored, so a second execute on the same command reuses it
            // instead of parsing again.
            if(this.bpmnModel == null) {
                BpmnXMLConverter bpmnXMLConverter = new BpmnXMLConverter();
                InputStreamProvider inputStreamProvider = new StringStreamSource(this.modelEditorXmlStr);
                this.bpmnModel = bpmnXMLConverter.convertToBpmnModel(inputStreamProvider, false, false);
            }

            // Only the main process's element map is read; every entry is visited, and elements
            // that are not UserTask instances, such as gateways and events, are skipped.
            Map<String, FlowElement> flowElementMap =  bpmnModel.getMainProcess().getFlowElementMap();
            Iterator<Map.Entry<String,FlowElement>> entries = flowElementMap.entrySet().iterator();
            while(entries.hasNext()) {
                Map.Entry<String, FlowElement> entry = entries.next();
                FlowElement flowElement  = entry.getValue();
                if(flowElement instanceof UserTask) {
                    UserTask userTask = (UserTask) flowElement;
                    String id = userTask.getId();
                    String name = userTask.getName();
                    FlowElementsContainer parentContainer = userTask.getParentContainer();
                    BaseTask baseTask = new BaseTask();
                    baseTask.setId(id);
                    baseTask.setName(name);
                    List<SequenceFlow> outgoingFlows = userTask.getOutgoingFlows();
                    List<BaseSequenceFlow> baseSequenceFlowList = new ArrayList<>();
                    // Each outgoing flow is copied into a BaseSequenceFlow holding only its id,
                    // name and source and target ids; the task gets the list built here, which is
                    // empty when no flows are returned.
                    outgoingFlows.forEach( sequenceFlow -> {
                        BaseSequenceFlow baseSequenceFlow = new BaseSequenceFlow();
                        baseSequenceFlow.setId(sequenceFlow.getId());
                        baseSequenceFlow.setName(sequenceFlow.getName());
                        baseSequenceFlow.setSourceRef(sequenceFlow.getSourceRef());
                        baseSequenceFlow.setTargetRef(sequenceFlow.getTargetRef());
                        baseSequenceFlowList.add(baseSequenceFlow);
                    });
                    baseTask.setBaseSequenceFlowList(baseSequenceFlowList);
                    // The parent container is cast to BaseElement to read its id, which becomes
                    // parentId; for a task placed directly in the process this is the process id.
                    baseTask.setParentId(((org.flowable.bpmn.model.BaseElement) parentContainer).getId());
                    // AdhocSubProcess is tested before SubProcess because it is a subclass of
                    // SubProcess and would otherwise be reported as SUB_PROCESS; when no branch
                    // matches, scope stays null.
                    if(parentContainer instanceof org.flowable.bpmn.model.Process) {
                        baseTask.setScope(FlowElementsContainerEnum.PROCESS);
                    }else if(parentContainer instanceof AdhocSubProcess){
                        baseTask.setScope(FlowElementsContainerEnum.AD_HOC_SUB_PROCESS);
                    }else if(parentContainer instanceof SubProcess) {
                        baseTask.setScope(FlowElementsContainerEnum.SUB_PROCESS);
                    }else if(parentContainer instanceof Transaction) {
                        baseTask.setScope(FlowElementsContainerEnum.TRANSACTION);
                    }else if(parentContainer instanceof EventSubProcess) {
                        baseTask.setScope(FlowElementsContainerEnum.EVENT_SUB_PROCESS);
                    }
                    // contains relies on BaseTask.equals, which compares ids only, so a later task
                    // whose id is already listed is dropped and the first one seen wins.
                    if(!baseTasks.contains(baseTask)) {
                        baseTasks.add(baseTask);
                    }

                }
        }
        return baseTasks;
    }

    /**
     * Copy of a SequenceFlow's identifying fields as plain strings, so it carries no reference
     * into the BpmnModel; sourceRef and targetRef hold element ids.
     */
    public static class BaseSequenceFlow {
        private String id;
        private String name;
        private String sourceRef;
        private String targetRef;

        public String getSourceRef() {
            return sourceRef;
        }

        public void setSourceRef(String sourceRef) {
            this.sourceRef = sourceRef;
        }

        public String getTargetRef() {
            return targetRef;
        }

        public void setTargetRef(String targetRef) {
            this.targetRef = targetRef;
        }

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
    }

    /**
     * @Description 节点Task类
     */
    public static class BaseTask {
        private String id;
        private String name;
        private FlowElementsContainerEnum scope;
        /**
         * execute never sets enable or extA1UserRuleList; on returned tasks they stay false and
         * null until a caller fills them.
         */
        private boolean enable;
        private List<ExtA1UserRule> extA1UserRuleList;
        private String parentId;
        private List<BaseSequenceFlow> baseSequenceFlowList;


        public List<ExtA1UserRule> getExtA1UserRuleList() {
            return extA1UserRuleList;
        }

        public void setExtA1UserRuleList(List<ExtA1UserRule> extA1UserRuleList) {
            this.extA1UserRuleList = extA1UserRuleList;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public List<BaseSequenceFlow> getBaseSequenceFlowList() {
            return baseSequenceFlowList;
        }

        public void setBaseSequenceFlowList(List<BaseSequenceFlow> baseSequenceFlowList) {
            this.baseSequenceFlowList = baseSequenceFlowList;
        }

        /**
         * Equality and hash use id alone, so name, scope, flows and rules play no part; two tasks
         * with null ids are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BaseTask baseTask = (BaseTask) o;
            return Objects.equals(id, baseTask.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }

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

        public FlowElementsContainerEnum getScope() {
            return scope;
        }

        public void setScope(FlowElementsContainerEnum scope) {
            this.scope = scope;
        }

        public String getParentId() {
            return parentId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }
    }

    /**
     * Names the kind of container that holds a task; each status equals the simple class name of
     * the matching BPMN model type, and desc is a display label.
     */
    public static enum FlowElementsContainerEnum  {
        AD_HOC_SUB_PROCESS("AdhocSubProcess", "临时子流程"),
        PROCESS("Process", "主流程"),
        SUB_PROCESS("SubProcess", "子流程"),
        TRANSACTION("Transaction", "事务"),
        EVENT_SUB_PROCESS("EventSubProcess", "事件子流程");

        private final String status;
        private final String desc;

        FlowElementsContainerEnum(String status, String desc) {
            this.status = status;
            this.desc = desc;
        }

        /**
         * Prints status and desc; name() still returns the constant name, so code needing the
         * constant should use name() rather than parse this string.
         */
        public String toString() {
            return "FlowElementsContainerEnum{status='" + this.status + '\'' + ", desc='" + this.desc + '\'' + '}';
        }

        public String getStatus() {
            return status;
        }

        public String getDesc() {
            return desc;
        }


        /**
         * Returns its argument unchanged when it exactly equals some status (case-sensitive),
         * otherwise null; null input also yields null since status.equals(null) is false. Example:
         * "SubProcess" returns "SubProcess", "subprocess" returns null.
         */
        public static String getValue(String value) {
            FlowElementsContainerEnum[] containerEnums = values();

            for (FlowElementsContainerEnum containerEnum : containerEnums) {
                if (containerEnum.status.equals(value)) {
                    return containerEnum.status;
                }
            }
            return null;
        }


        /**
         * Looks up by status, not by constant name: getDesc("Process") returns PROCESS's label,
         * while getDesc("PROCESS") returns null.
         */
        public static String getDesc(String value) {
            FlowElementsContainerEnum[] containerEnums = values();

            for (FlowElementsContainerEnum containerEnum : containerEnums) {
                if (containerEnum.status.equals(value)) {
                    return containerEnum.desc;
                }
            }
            return null;
        }

    }

}
