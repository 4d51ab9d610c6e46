/*
 * A test base that builds an engine from a Spring context, deploys inline BPMN, and offers helpers
 * for commands, task lookup and event capture. run, task and listen read the static processEngine
 * field. Subclasses must therefore assign it, usually from buildEngine in a BeforeClass method,
 * before those helpers are called.
 */
package org.flowable.engine;

import java.util.ArrayList;
import java.util.List;

import org.flowable.common.engine.api.delegate.event.FlowableEngineEventType;
import org.flowable.common.engine.api.delegate.event.FlowableEvent;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.engine.addnode.GlobalEventListener;
import org.flowable.engine.impl.cfg.PanguProcessEngineConfiguration;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Builds an engine the way an application does, on its own in-memory H2 database, deploys
 * processes given as the inside of a BPMN definitions element, and runs commands on it.
 */
public abstract class PanguEngineTestSupport {

    protected static ProcessEngine processEngine;

    protected static ProcessEngine buildEngine(String name, GenericApplicationContext context) {
        // The context must be refreshed before the configuration reads beans from it. Passing a
        // context that is already refreshed makes GenericApplicationContext throw here.
        context.refresh();
        PanguProcessEngineConfiguration configuration = new PanguProcessEngineConfiguration(context);
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open.
        // A distinct name per test class keeps their data apart.
        configuration.setJdbcUrl("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        // Lets Flowable create its own tables on the empty database.
        configuration.setDatabaseSchemaUpdate("true");
        configuration.setEnableDatabaseEventLogging(true);
        return configuration.buildProcessEngine();
    }

    protected static String deploy(ProcessEngine processEngine, String processes) {
        // Wraps the given processes in the BPMN and Flowable namespaces, so callers pass only
        // process elements.
        String xml = "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' xmlns:flowable='http://flowable.org/bpmn'"
                + " targetNamespace='test'>" + processes + "</definitions>";
        // Schema validation is off so that custom elements such as autoTask are accepted.
        String deploymentId = processEngine.getRepositoryService().createDeployment().addString("test.bpmn20.xml", xml)
                .disableSchemaValidation().deploy().getId();
        // Returns the definition id of the first process in the deployment. When several processes
        // are deployed, callers that need one in particular should query by key.
        return processEngine.getRepositoryService().createProcessDefinitionQuery().deploymentId(deploymentId).list().get(0).getId();
    }

    /** A process of one user task with the given id. */
    protected static String oneTaskProcess(String processId, String taskId) {
        // For example, oneTaskProcess("p", "t") gives start, then user task t, then end.
        return "<process id='" + processId + "' isExecutable='true'><startEvent id='start'/>"
                + "<sequenceFlow id='s1' sourceRef='start' targetRef='" + taskId + "'/><userTask id='" + taskId + "'/>"
                + "<sequenceFlow id='s2' sourceRef='" + taskId + "' targetRef='end'/><endEvent id='end'/></process>";
    }

    protected static <T> T run(Command<T> command) {
        return processEngine.getManagementService().executeCommand(command);
    }

    protected static Task task(ProcessInstance processInstance, String key) {
        // singleResult gives null when no task has that key, and throws when more than one does.
        return processEngine.getTaskService().createTaskQuery().processInstanceId(processInstance.getId()).taskDefinitionKey(key).singleResult();
    }

    protected static List<FlowableEvent> listen(FlowableEngineEventType type) {
        List<FlowableEvent> events = new ArrayList<>();
        // The listener adds events to the returned list as they fire. It is never removed, so it
        // keeps collecting for the engine's lifetime.
        processEngine.getRuntimeService().addEventListener(new GlobalEventListener() {
            @Override
            public void onEvent(FlowableEvent event) {
                events.add(event);
            }
        }, type);
        return events;
    }
}
