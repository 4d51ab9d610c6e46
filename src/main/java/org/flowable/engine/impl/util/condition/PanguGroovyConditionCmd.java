/*
 * Evaluates a Groovy condition script as an engine command, returning true at once for a null or
 * empty script and otherwise the script's result. A missing execution or task is replaced by a new
 * unsaved entity whose transient variables are the given map. The type field then chooses whether
 * the script runs against the execution, the task, or no scope.
 */
package org.flowable.engine.impl.util.condition;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityImpl;
import org.flowable.engine.impl.scripting.GroovyScriptCondition;
import org.flowable.task.service.delegate.DelegateTask;
import org.flowable.task.service.impl.persistence.entity.TaskEntityImpl;

public class PanguGroovyConditionCmd implements Command<Object> {

    String conditionExpression;
    DelegateExecution execution;
    DelegateTask delegateTask;
    int type;
    /**
     * Keeps a caller's non-null map by reference; with null it stays this empty map.
     */
    Map<String, Object> variables = new HashMap<>();

    public String getConditionExpression() {
        return conditionExpression;
    }

    public void setConditionExpression(String conditionExpression) {
        this.conditionExpression = conditionExpression;
    }

    public DelegateExecution getExecution() {
        return execution;
    }

    public void setExecution(DelegateExecution execution) {
        this.execution = execution;
    }

    public PanguGroovyConditionCmd(String conditionExpression, DelegateExecution execution, Map<String, Object> variables, DelegateTask delegateTask, int type) {
        this.conditionExpression = conditionExpression;
        this.execution = execution;
        this.delegateTask = delegateTask;
        this.type = type;
        if (variables == null) {
            variables = new HashMap<>();
        } else {
            this.variables = variables;
        }
    }

    @Override
    public Object execute(CommandContext commandContext) {
        // The early return yields Boolean true, so an absent condition never builds stubs or runs
        // Groovy.
        if (StringUtils.isEmpty(conditionExpression)) {
            return true;
        }
        //没有传入执行ID
        if (execution == null) {
            ExecutionEntity executionEntity = new ExecutionEntityImpl();
            executionEntity.setTransientVariables(variables);
            // Stored in the field, so getExecution returns the stub after execute.
            execution = executionEntity;
        }
        if (delegateTask == null) {
            // Created regardless of type, so with type 1 this task stub is built but never used.
            delegateTask = new TaskEntityImpl();
            delegateTask.setTransientVariables(variables);
        }
        GroovyScriptCondition groovyScriptCondition = new GroovyScriptCondition(conditionExpression, "groovy");
        Object evaluate = null;
        // 1: evaluate against the execution, 2: against the task
        if (type == 1) {
            evaluate = groovyScriptCondition.evaluate("", execution);
        } else if (type == 2) {
            evaluate = groovyScriptCondition.evaluate("", delegateTask);
        } else {
            // Other type values evaluate without a scope, so the variables map is not passed here.
            evaluate = groovyScriptCondition.evaluate("", null);
        }

        return evaluate;
    }
}
