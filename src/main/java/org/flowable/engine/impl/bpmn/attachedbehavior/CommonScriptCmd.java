/*
 * Runs a node's configured "previous" script before the node goes on. It loads the BPMN model of
 * the execution's process definition and finds the ExtA1CommonScript whose node id matches. If
 * that script's previous text is not blank, it runs the text as a PanguGroovyConditionCmd through
 * the management service, together with the execution and its variables. Both service accessors
 * read the engine configuration from the command context on the current thread, so handlerScript
 * has to be called while an engine command is running.
 */
package org.flowable.engine.impl.bpmn.attachedbehavior;

import com.a1bpm.model.ExtA1CommonScript;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.ManagementService;
import org.flowable.engine.ProcessEngineConfiguration;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.impl.util.condition.PanguGroovyConditionCmd;

public class CommonScriptCmd {

    /**
     * Gets the service from the engine configuration of the active command context, casting that
     * configuration to ProcessEngineConfiguration; the repositoryService accessor below works the
     * same way.
     */
    public static ManagementService managementService() {
        CommandContext commandContext = CommandContextUtil.getCommandContext();
        ProcessEngineConfiguration currentEngineConfiguration = (ProcessEngineConfiguration) commandContext
            .getCurrentEngineConfiguration();
        ManagementService managementService = currentEngineConfiguration.getManagementService();
        return managementService;
    }

    public static RepositoryService repositoryService() {
        CommandContext commandContext = CommandContextUtil.getCommandContext();
        ProcessEngineConfiguration currentEngineConfiguration = (ProcessEngineConfiguration) commandContext
            .getCurrentEngineConfiguration();
        RepositoryService repositoryService = currentEngineConfiguration.getRepositoryService();
        return repositoryService;
    }

    public static void handlerScript(DelegateExecution execution, String nodeId) {

        BpmnModel bpmnModel = repositoryService().getBpmnModel(execution.getProcessDefinitionId());
        List<ExtA1CommonScript> extA1CommonScripts = bpmnModel.getExtA1CommonScripts();
        if (extA1CommonScripts.size() > 0) {
            // Indexes the scripts by node id; when two scripts share a node id, the merge function
            // keeps the one that comes first in the model's list.
            Map<String, ExtA1CommonScript> extA1CommonScriptMap = extA1CommonScripts.stream().collect(
                Collectors.toMap(ExtA1CommonScript::getNodeId, script -> script, (k1, k2) -> (k1)));
            ExtA1CommonScript extA1CommonScript = extA1CommonScriptMap.get(nodeId);
            if (extA1CommonScript != null) {
                String previous = extA1CommonScript.getPrevious();
                // With a single argument, isNoneBlank is true only for a non-null string that
                // holds at least one non-whitespace character, so an empty or whitespace-only
                // script is skipped.
                if (StringUtils.isNoneBlank(previous)) {
                    // The script runs as a separate command through the management service rather
                    // than inline, and it gets the execution and the map returned by getVariables.
                    managementService().executeCommand(
                        new PanguGroovyConditionCmd(previous, execution, execution.getVariables(), null, 1));
                }

            }
        }
    }

}
