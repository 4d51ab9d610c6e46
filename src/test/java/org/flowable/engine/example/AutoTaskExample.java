/*
 * Runs a whole example. It registers a logic service bean, builds the engine on in-memory H2, and
 * deploys a process whose autoTask greet calls that bean. It then starts the process with
 * name=world and prints the greeting variable read back from history.
 */
package org.flowable.engine.example;

import java.util.Collections;

import org.flowable.engine.FlowableLogicService;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.impl.cfg.PanguProcessEngineConfiguration;
import org.flowable.engine.runtime.ProcessInstance;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The host's part: a Spring context with one logic service, the engine on in-memory H2, and a
 * process whose auto task runs that service.
 */
public class AutoTaskExample {

    /**
     * The process has no wait state, so it runs from start to end inside the start call.
     */
    private static final String BPMN = "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' targetNamespace='example'>"
            + "<process id='greeting' isExecutable='true'>"
            + "<startEvent id='start'/><sequenceFlow id='toGreet' sourceRef='start' targetRef='greet'/>"
            + "<autoTask id='greet' name='Greet'/><sequenceFlow id='toEnd' sourceRef='greet' targetRef='end'/>"
            + "<endEvent id='end'/></process></definitions>";

    public static void main(String[] args) {
        GenericApplicationContext context = new GenericApplicationContext();
        // the bean is named after the process id and the auto task id
        context.registerBean("greetinggreetService", FlowableLogicService.class,
                () -> variables -> Collections.singletonMap("greeting", "Hello, " + variables.get("name")));
        // Refreshed before the configuration is built, so the engine can find the bean through the
        // context.
        context.refresh();

        PanguProcessEngineConfiguration configuration = new PanguProcessEngineConfiguration(context);
        configuration.setJdbcUrl("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        configuration.setDatabaseSchemaUpdate("true");
        ProcessEngine processEngine = configuration.buildProcessEngine();

        // Validation is off so the autoTask element is accepted.
        processEngine.getRepositoryService().createDeployment().addString("greeting.bpmn20.xml", BPMN)
                .disableSchemaValidation().deploy();
        ProcessInstance processInstance = processEngine.getRuntimeService()
                .startProcessInstanceByKey("greeting", Collections.singletonMap("name", "world"));
        // Reads history because the instance has already ended, which removes its runtime
        // variables. For name world the value is "Hello, world".
        Object greeting = processEngine.getHistoryService().createHistoricVariableInstanceQuery()
                .processInstanceId(processInstance.getId()).variableName("greeting").singleResult().getValue();
        System.out.println("greeting = " + greeting);
        processEngine.close();
    }
}
