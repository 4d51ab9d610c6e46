/*
 * Configures a standalone Flowable engine around a Spring ApplicationContext. The constructor
 * registers the context's beans, plus the auto task's behavior factory, parse handler and XML
 * converter. It also adds two job handlers, a date function and two MyBatis mappers.
 * buildProcessEngine builds the engine, then runs an extra SQL script for this project's own
 * tables on the engine's data source. Database settings such as the JDBC URL must be set between
 * construction and build.
 */
package org.flowable.engine.impl.cfg;

import java.io.Reader;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.flowable.bpmn.converter.AutoTaskXMLConverter;
import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.impl.cfg.PanguSpringBeanFactoryProxyMap;
import org.flowable.common.engine.impl.innermapper.A1FlowTaskTrajectoryDao;
import org.flowable.common.engine.impl.innermapper.nodeoperate.A1FlowProcessInstanceDao;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.batch.task.BatchTaskManager;
import org.flowable.engine.batch.task.BatchTaskManagerImpl;
import org.flowable.engine.impl.bpmn.parser.factory.PanguActivityBehaviorFactory;
import org.flowable.engine.impl.bpmn.parser.handler.AutoTaskParseHandler;
import org.flowable.engine.impl.el.PanguDateFunctionDelegate;
import org.flowable.engine.impl.jobexecutor.BatchCompleteTaskJobHandler;
import org.flowable.engine.impl.jobexecutor.CompleteTimerEventJobHandler;
import org.springframework.context.ApplicationContext;

/**
 * Builds the engine from the application's Spring context, joining this project's parts to it.
 */
public class PanguProcessEngineConfiguration extends StandaloneProcessEngineConfiguration {

    public static final String SCHEMA_RESOURCE = "pangu-schema.sql";

    /**
     * Defaults to BatchTaskManagerImpl and can be replaced through the setter.
     */
    protected BatchTaskManager batchTaskManager = new BatchTaskManagerImpl();

    public PanguProcessEngineConfiguration(ApplicationContext applicationContext) {
        // Expression bean lookups go through this map, which gives null for an unknown name rather
        // than failing.
        setBeans(new PanguSpringBeanFactoryProxyMap(applicationContext));
        setActivityBehaviorFactory(new PanguActivityBehaviorFactory());
        setPreBpmnParseHandlers(Collections.singletonList(new AutoTaskParseHandler()));
        setCustomJobHandlers(Arrays.asList(new BatchCompleteTaskJobHandler(), new CompleteTimerEventJobHandler()));
        setCustomFlowableFunctionDelegates(Collections.singletonList(new PanguDateFunctionDelegate()));
        // Adds the trajectory and process-instance mappers to the engine's MyBatis session, so
        // their SQL runs on the engine's connections.
        setCustomMybatisMappers(new HashSet<>(Arrays.asList(A1FlowTaskTrajectoryDao.class, A1FlowProcessInstanceDao.class)));
        // Static registration, so it applies to every BpmnXMLConverter in the JVM and is repeated
        // for each configuration created.
        BpmnXMLConverter.addConverter(new AutoTaskXMLConverter());
    }

    @Override
    public ProcessEngine buildProcessEngine() {
        ProcessEngine processEngine = super.buildProcessEngine();
        // Runs after the engine is built, so the data source exists. The connection and the reader
        // both close when the block ends.
        try (Connection connection = getDataSource().getConnection(); Reader schema = Resources.getResourceAsReader(SCHEMA_RESOURCE)) {
            ScriptRunner scriptRunner = new ScriptRunner(connection);
            // A null log writer silences the runner's per-statement output.
            scriptRunner.setLogWriter(null);
            // Stops at the first failing statement, so the failure reaches the FlowableException
            // below instead of being skipped.
            scriptRunner.setStopOnError(true);
            scriptRunner.runScript(schema);
        } catch (Exception e) {
            throw new FlowableException("Could not create the tables of " + SCHEMA_RESOURCE, e);
        }
        return processEngine;
    }

    public BatchTaskManager getBatchTaskManager() {
        return batchTaskManager;
    }

    public void setBatchTaskManager(BatchTaskManager batchTaskManager) {
        this.batchTaskManager = batchTaskManager;
    }
}
