/*
 * Evaluates a business rule task by passing the task's base callable element and the execution's
 * variables to every DmnScheduler bean found in the Spring application context behind the engine's
 * bean map. It writes each row of the returned result into process variables, stores the result as
 * JSON in a historic decision execution record, and leaves the task. Any exception inside the
 * evaluation block is caught and logged, and the record is marked failed. The record is inserted
 * on both paths. The add and set methods only fill the configuration fields.
 */
package org.flowable.engine.impl.bpmn.behavior;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.flowable.bpmn.model.BusinessRuleTask;
import org.flowable.common.engine.api.delegate.Expression;
import org.flowable.common.engine.impl.cfg.SpringBeanFactoryProxyMap;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.dmn.DmnDecisionTableResult;
import org.flowable.dmn.DmnModel;
import org.flowable.dmn.DmnScheduler;
import org.flowable.dmn.HistoricDecisionExecutionEntity;
import org.flowable.engine.delegate.BusinessRuleTaskDelegate;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.history.HistoricDecisionUtils;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.impl.util.ProcessDefinitionUtil;
import org.flowable.engine.repository.ProcessDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * Business rule task behavior that evaluates the decision through the registered {@link DmnScheduler} beans
 * and records a historic decision execution.
 */
public class DmnBusinessRuleTaskActivityBehavior extends TaskActivityBehavior implements BusinessRuleTaskDelegate {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(DmnBusinessRuleTaskActivityBehavior.class);

    protected Set<Expression> variablesInputExpressions = new HashSet<>();
    protected Set<Expression> rulesExpressions = new HashSet<>();
    protected boolean exclude;
    protected String resultVariable;
    private final BusinessRuleTask businessRuleTask;

    public DmnBusinessRuleTaskActivityBehavior(BusinessRuleTask businessRuleTask) {
        this.businessRuleTask = businessRuleTask;
    }

    /**
     * Reads the engine configuration from the current command context on every call, so execute,
     * which calls it several times, depends on an active command.
     */
    public ProcessEngineConfigurationImpl currentEngineConfiguration() {
        CommandContext commandContext = CommandContextUtil.getCommandContext();
        ProcessEngineConfigurationImpl currentEngineConfiguration = (ProcessEngineConfigurationImpl) commandContext
            .getCurrentEngineConfiguration();
        return currentEngineConfiguration;
    }

    @Override
    public void execute(DelegateExecution execution) {

        ProcessDefinition processDefinition = ProcessDefinitionUtil.getProcessDefinition(execution
            .getProcessDefinitionId());
        processDefinition.getDeploymentId();

        HistoricDecisionExecutionEntity historicDecisionExecutionEntity = new HistoricDecisionExecutionEntity();
        historicDecisionExecutionEntity.setId(currentEngineConfiguration().getIdGenerator().getNextId());
        historicDecisionExecutionEntity.setActivityId(businessRuleTask.getId());
        // Start and end are both stamped before the rule is evaluated, so the recorded times do
        // not cover the evaluation.
        historicDecisionExecutionEntity.setStartTime(new Date());
        historicDecisionExecutionEntity.setEndTime(new Date());
        historicDecisionExecutionEntity.setInstanceId(execution.getProcessInstanceId());
        historicDecisionExecutionEntity.setExecutionId(execution.getId());
        historicDecisionExecutionEntity.setScopeType("DMN");

        try {
            Map<Object, Object> beansMap = CommandContextUtil.getProcessEngineConfiguration().getBeans();
            // The cast expects the engine's beans map to be a SpringBeanFactoryProxyMap; any other
            // type throws ClassCastException, which the catch below turns into a failed record.
            SpringBeanFactoryProxyMap springBeanFactoryProxyMap = (SpringBeanFactoryProxyMap) beansMap;
            BeanFactory beanFactory = springBeanFactoryProxyMap.getBeanFactory();
            DmnDecisionTableResult dmnDecisionTableResult = null;
            // When the bean factory is not an ApplicationContext, no scheduler is called and the
            // result stays null.
            if (beanFactory instanceof ApplicationContext) {
                ApplicationContext applicationContext = (ApplicationContext) beanFactory;
                Object dmnSchedulers = applicationContext
                    .getBeansOfType(DmnScheduler.class);
                if (dmnSchedulers != null) {
                    Map<String, Object> stringObjectMap = (Map<String, Object>) dmnSchedulers;
                    // Each scheduler is called in turn and replaces the previous result, so with
                    // two schedulers only the one that comes last in the map's iteration order
                    // supplies variables and history.
                    for (Map.Entry<String, Object> entry : stringObjectMap.entrySet()) {
                        Object value = entry.getValue();
                        if (value instanceof DmnScheduler) {
                            DmnScheduler dmnScheduler = (DmnScheduler) value;
                            dmnDecisionTableResult = dmnScheduler
                                .notify(businessRuleTask.getBaseCallableElement(), execution.getVariables());
                        }
                    }
                }
            }

            if (dmnDecisionTableResult != null) {
                Object result = dmnDecisionTableResult.getResult();
                // The result is read as a list of lists of row maps: for [[{a=1},{b=2}],[{a=3}]]
                // the variables end up as a=3 and b=2, because later rows overwrite earlier keys.
                if (result instanceof List) {
                    List<List<Map<String, Object>>> resultList = (List<List<Map<String, Object>>>) result;
                    for (List<Map<String, Object>> r : resultList) {
                        for (Map<String, Object> r1 : r) {
                            for (Map.Entry<String, Object> entry : r1.entrySet()) {
                                execution.setVariables(r1);
                            }
                        }
                    }
                }
            }
            historicDecisionExecutionEntity.setFailed(false);
            ObjectMapper objectMapper = currentEngineConfiguration().getObjectMapper();

            // If no scheduler returned a result, dmnDecisionTableResult is null here; the
            // NullPointerException goes to the catch, which marks the record failed and skips
            // leave.
            DmnModel dmnModel = dmnDecisionTableResult.getDmnModel();
            if (dmnModel != null) {
                historicDecisionExecutionEntity.setCategory(dmnModel.getCategory());
            }
            // The raw result is serialized with the engine's ObjectMapper and stored as UTF-8
            // bytes.
            String dmnDecisionTableResultStr = objectMapper.writeValueAsString(dmnDecisionTableResult.getResult());
            historicDecisionExecutionEntity.setExecutionJson(dmnDecisionTableResultStr.getBytes("UTF-8"));

            // Leave is reached only after all the steps above succeed; on any exception the
            // execution is not moved on from this task.
            leave(execution);

        } catch (Exception e) {
            LOGGER.warn("Business rule task failed, processInstanceId = " + execution.getProcessInstanceId()
                    + ", currentActivityId = " + execution.getCurrentActivityId(), e);
            historicDecisionExecutionEntity.setFailed(true);
        }

        // Runs after both the success path and the failure path, so the record is written whether
        // or not evaluation failed.
        HistoricDecisionUtils.insert(currentEngineConfiguration(), historicDecisionExecutionEntity);

    }

    @Override
    public void addRuleVariableInputIdExpression(Expression inputId) {
        // Both expression sets are HashSets, so an expression that equals one already added is
        // stored only once.
        this.variablesInputExpressions.add(inputId);
    }

    @Override
    public void addRuleIdExpression(Expression inputId) {
        this.rulesExpressions.add(inputId);
    }

    @Override
    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    @Override
    public void setResultVariable(String resultVariableName) {
        this.resultVariable = resultVariableName;
    }

}
