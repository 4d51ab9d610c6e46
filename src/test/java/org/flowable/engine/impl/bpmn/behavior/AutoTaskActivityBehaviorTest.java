/*
 * Tests the auto task end to end with three processes of one shape: start, autoTask auto, userTask
 * review, end. They differ only in whether a logic service bean named process id plus
 * "autoService" exists, and whether it throws. The tests check that the service gets the start
 * variables and that its result map becomes process variables before review is reached. They also
 * check that a throwing service rolls the start back, and that a missing bean lets the step pass
 * through.
 */
package org.flowable.engine.impl.bpmn.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.engine.FlowableLogicService;
import org.flowable.engine.PanguEngineTestSupport;
import org.flowable.engine.runtime.ProcessInstance;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class AutoTaskActivityBehaviorTest extends PanguEngineTestSupport {

    /**
     * Static so the service lambda, made once for the class, can record what it was given. The map
     * is shared by all tests.
     */
    private static final Map<String, Object> received = new HashMap<>();

    @BeforeClass
    public static void buildEngine() {
        GenericApplicationContext context = new GenericApplicationContext();
        // "runs" plus "autoService" names the bean for process runs.
        context.registerBean("runsautoService", FlowableLogicService.class, () -> variables -> {
            received.putAll(variables);
            // The start variable amount is 21, so the total is 42, which the first test checks.
            return Collections.singletonMap("total", (Integer) variables.get("amount") * 2);
        });
        context.registerBean("failsautoService", FlowableLogicService.class, () -> variables -> {
            // Throws inside the step, and the engine surfaces this as a FlowableException naming
            // the current activity.
            throw new IllegalStateException("service down");
        });
        processEngine = buildEngine("autotask", context);
        // All three processes go into one deployment. plain has no bean named plainautoService, so
        // its auto task finds nothing to call.
        deploy(processEngine, process("runs") + process("fails") + process("plain"));
    }

    private static String process(String id) {
        return "<process id='" + id + "' isExecutable='true'><startEvent id='start'/>"
                + "<sequenceFlow id='f1' sourceRef='start' targetRef='auto'/><autoTask id='auto' name='Auto'/>"
                + "<sequenceFlow id='f2' sourceRef='auto' targetRef='review'/><userTask id='review'/>"
                + "<sequenceFlow id='f3' sourceRef='review' targetRef='end'/><endEvent id='end'/></process>";
    }

    private ProcessInstance start(String key) {
        return processEngine.getRuntimeService().startProcessInstanceByKey(key, Collections.singletonMap("amount", 21));
    }

    @Test
    public void serviceGetsTheVariablesAndItsResultIsSetBeforeLeaving() {
        ProcessInstance processInstance = start("runs");
        assertEquals(21, received.get("amount"));
        // The result was set before leaving the auto task, so it is present while the instance
        // waits at review.
        assertEquals(42, processEngine.getRuntimeService().getVariable(processInstance.getId(), "total"));
        assertNotNull(processEngine.getTaskService().createTaskQuery().processInstanceId(processInstance.getId())
                .taskDefinitionKey("review").singleResult());
    }

    @Test
    public void failingServiceFailsTheStep() {
        try {
            start("fails");
            fail();
        } catch (FlowableException e) {
            assertTrue(e.getMessage().contains("currentActivityId = auto"));
        }
        // A count of 0 shows the failing step rolled back the whole start, leaving no instance of
        // fails.
        assertEquals(0, processEngine.getRuntimeService().createProcessInstanceQuery().processDefinitionKey("fails").count());
    }

    @Test
    public void autoTaskWithoutServicePassesThrough() {
        ProcessInstance processInstance = start("plain");
        // Reaching review with no bean shows the missing service is skipped rather than failing.
        assertEquals(1, processEngine.getTaskService().createTaskQuery().processInstanceId(processInstance.getId())
                .taskDefinitionKey("review").count());
    }
}
