package org.flowable.engine;

import org.flowable.engine.impl.cfg.PanguProcessEngineConfiguration;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Builds an engine the way an application does, on its own in-memory H2 database, and deploys
 * processes given as the inside of a BPMN definitions element.
 */
public abstract class PanguEngineTestSupport {

    protected static ProcessEngine buildEngine(String name, GenericApplicationContext context) {
        context.refresh();
        PanguProcessEngineConfiguration configuration = new PanguProcessEngineConfiguration(context);
        configuration.setJdbcUrl("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        configuration.setDatabaseSchemaUpdate("true");
        configuration.setEnableDatabaseEventLogging(true);
        return configuration.buildProcessEngine();
    }

    protected static String deploy(ProcessEngine processEngine, String processes) {
        String xml = "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' xmlns:flowable='http://flowable.org/bpmn'"
                + " targetNamespace='test'>" + processes + "</definitions>";
        String deploymentId = processEngine.getRepositoryService().createDeployment().addString("test.bpmn20.xml", xml)
                .disableSchemaValidation().deploy().getId();
        return processEngine.getRepositoryService().createProcessDefinitionQuery().deploymentId(deploymentId).list().get(0).getId();
    }
}
