/*
 * Tests the engine's condition commands, its date function and its user-rule resolution against an
 * engine built once per class. The class setup registers a stubbed user-lookup service, builds the
 * engine and deploys one process. Tests then run commands through run, or start instances through
 * startDated and read the task whose name comes from the date function. VARIABLES is shared input,
 * and startDated copies it before adding its own entries.
 */
package org.flowable.engine.impl.util.condition;

import static org.junit.Assert.assertEquals;

import com.a1bpm.model.ExtA1UserRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.common.engine.impl.de.odysseus.el.tree.IdentifierNode;
import org.flowable.common.engine.impl.runtime.Clock;
import org.flowable.engine.PanguEngineTestSupport;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.cmd.ConditionCmd;
import org.flowable.engine.impl.common.UserOperateUtils;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.uc.ConditionScriptService;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class ConditionsAndRulesTest extends PanguEngineTestSupport {

    /**
     * Immutable single-entry map, so callers that need more variables must copy it first. With
     * amount 21, doubling gives 42, and the value passes "> 20" but fails "> 30".
     */
    private static final Map<String, Object> VARIABLES = Collections.singletonMap("amount", 21);

    /**
     * Set once by the class setup; the ConditionCmd test uses it to load the deployed BPMN model.
     */
    private static String definitionId;

    @BeforeClass
    public static void buildEngine() {
        GenericApplicationContext context = new GenericApplicationContext();
        // Each lookup returns its codes with a type prefix, so assertions can tell which lookup
        // produced a user; role code "1" becomes "role1".
        context.registerBean(ConditionScriptService.class, () -> new ConditionScriptService() {
            public List<String> getUcUserByRoleCodeIds(List<String> codes) {
                return prefixed("role", codes);
            }

            public List<String> getUcUserByJobCodeIds(List<String> codes) {
                return prefixed("job", codes);
            }

            public List<String> getUcUserByPostCodeIds(List<String> codes) {
                return prefixed("post", codes);
            }

            public List<String> getUcUserByOrgCodeList(List<String> codes) {
                return prefixed("org", codes);
            }
        });
        processEngine = buildEngine("conditions", context);
        // The gateway has two conditional flows and one flow without a condition, and all three
        // lead to the task. With startDated's variables neither condition holds (21 is not above
        // 30 and not at most 10), so the unconditioned flow reaches the task. The && and <= signs
        // are XML-escaped.
        definitionId = deploy(processEngine, "<process id='dated' isExecutable='true'><startEvent id='start'/>"
                + "<sequenceFlow id='toCheck' sourceRef='start' targetRef='check'/><exclusiveGateway id='check'/>"
                + "<sequenceFlow id='big' sourceRef='check' targetRef='today'><conditionExpression>${amount > limit &amp;&amp; approved}</conditionExpression></sequenceFlow>"
                + "<sequenceFlow id='small' sourceRef='check' targetRef='today'><conditionExpression>${amount &lt;= 10}</conditionExpression></sequenceFlow>"
                + "<sequenceFlow id='other' sourceRef='check' targetRef='today'/>"
                + "<userTask id='today' name='${pangu_date:getCurrentDate(\"yyyy-MM-dd\")}'/></process>");
    }

    /**
     * Keeps the input order, so the stub's output order matches its codes.
     */
    private static List<String> prefixed(String prefix, List<String> codes) {
        return codes.stream().map(code -> prefix + code).collect(Collectors.toList());
    }

    /**
     * Copies VARIABLES because singletonMap rejects put. A limit of 30 keeps the 'big' flow false
     * even when approved is true.
     */
    private static ProcessInstance startDated() {
        Map<String, Object> variables = new HashMap<>(VARIABLES);
        variables.put("limit", 30);
        variables.put("approved", true);
        return processEngine.getRuntimeService().startProcessInstanceByKey("dated", variables);
    }

    private static ExtA1UserRule rule(String ruleId, String pluginType, String specId, String pluginVal, String logicCal) {
        ExtA1UserRule rule = new ExtA1UserRule();
        rule.setRuleId(ruleId);
        rule.setPluginType(pluginType);
        rule.setSpecId(specId);
        rule.setPluginVal(pluginVal);
        rule.setLogicCal(logicCal);
        return rule;
    }

    @Test
    public void groovyScriptsEvaluateAgainstTheVariables() {
        // Scripts read VARIABLES as bindings. The assertions expect an empty or null script to
        // yield true.
        assertEquals(42, run(new GroovyConditionCmd("amount * 2", null, VARIABLES, null, 1)));
        assertEquals(true, run(new GroovyConditionCmd("amount > 20", null, VARIABLES, null, 2)));
        assertEquals(true, run(new GroovyConditionCmd("", null, VARIABLES, null, 1)));
        assertEquals(42, run(new PanguGroovyConditionCmd("amount * 2", null, VARIABLES, null, 1)));
        assertEquals(false, run(new PanguGroovyConditionCmd("amount > 30", null, VARIABLES, null, 2)));
        assertEquals(true, run(new PanguGroovyConditionCmd(null, null, VARIABLES, null, 1)));
    }

    @Test
    public void bareAndWrappedConditionsEvaluate() {
        // The expression is accepted either bare or wrapped in ${}. An empty expression is
        // expected to be true.
        assertEquals(true, run(new PanguConditionCmd("amount > 20", null, VARIABLES)));
        assertEquals(false, run(new PanguConditionCmd("${amount > 30}", null, VARIABLES)));
        assertEquals(true, run(new PanguConditionCmd("", null, VARIABLES)));
    }

    @Test
    public void conditionCmdListsTheVariablesOfEachConditionalFlow() {
        BpmnModel model = processEngine.getRepositoryService().getBpmnModel(definitionId);
        // Only flows with a condition expression are reported, so 'other' is absent.
        List<ConditionCmd.NodeVarInfo> infos = run(new ConditionCmd(model));
        // Sorting makes the check independent of the order in which ConditionCmd returns flows.
        // Within each flow the names are expected in the order they appear in the expression.
        assertEquals(Arrays.asList("big:check:[amount, limit, approved]", "small:check:[amount]"), infos.stream()
                .map(info -> info.getSequenceFlow().getId() + ":" + info.getFlowNode().getId() + ":"
                        + info.getNodeList().stream().map(node -> ((IdentifierNode) node).getName()).collect(Collectors.toList()))
                .sorted().collect(Collectors.toList()));
    }

    @Test
    public void dateFunctionGivesTheEngineClocksDate() {
        Clock clock = processEngine.getProcessEngineConfiguration().getClock();
        // Fixing the engine clock makes the task name predictable.
        clock.setCurrentTime(java.sql.Date.valueOf("2024-02-29"));
        try {
            assertEquals("2024-02-29", task(startDated(), "today").getName());
        } finally {
            // Reset in finally so later tests see real time even if the assertion fails.
            clock.reset();
        }
    }

    @Test
    public void userRulesApplyInOrderWithoutDuplicates() {
        ProcessInstance processInstance = startDated();
        // The script rule's [manager, 'a'] resolves manager to this value, m1.
        processEngine.getRuntimeService().setVariable(processInstance.getId(), "manager", "m1");
        List<ExtA1UserRule> rules = Arrays.asList(rule("spec", "", "b", null, "exclude"), rule("spec", "", "a,b", null, "or"),
                rule("p", "position", "1,2", null, "or"), rule("o", "org", "1", null, ""), rule("j", "job", "1", null, "or"),
                rule("r", "role", "1", null, "or"), rule("s", "script", null, "[manager, 'a']", "or"),
                rule("p", "position", "2", null, "exclude"), rule("spec", "", "b", null, "exclude"), rule("spec", "", "z", null, "and"));
        // operateUser needs a DelegateExecution, so the execution is loaded inside a command
        // context.
        List<String> users = run(commandContext -> new UserOperateUtils().operateUser(rules,
                (DelegateExecution) CommandContextUtil.getExecutionEntityManager(commandContext).findById(processInstance.getId())));
        // The expected list keeps first-appearance order and shows 'a' only once, although the
        // script rule returns it again. It lacks post2 and b, which later exclude rules name, and
        // it lacks z.
        assertEquals(Arrays.asList("a", "post1", "org1", "job1", "role1", "m1"), users);
    }
}
