/*
 * Evaluates a condition through the engine's expression manager after rewriting it with
 * PanguELInputEntryExpressionPreParser, and returns the expression's value, or true when the
 * condition is null or empty. When no execution is supplied, a new unsaved execution entity that
 * carries the given variables as transient variables becomes the evaluation scope.
 */
package org.flowable.engine.impl.util.condition;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.delegate.Expression;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityImpl;
import org.flowable.engine.impl.util.CommandContextUtil;

public class PanguConditionCmd implements Command<Object> {

    String conditionExpression;
    DelegateExecution execution;
    /**
     * Holds the caller's map by reference; a null argument leaves it as this empty map.
     */
    Map<String, Object> variables = new HashMap<String, Object>();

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

    public PanguConditionCmd(String conditionExpression, DelegateExecution execution, Map<String, Object> variables) {
        this.conditionExpression = conditionExpression;
        this.execution = execution;
        if (variables == null) {
            variables = new HashMap<>();
        } else {
            this.variables = variables;
        }
    }

    @Override
    public Object execute(CommandContext commandContext) {
        if(StringUtils.isNotEmpty(conditionExpression)){
            // Only the pre-parsed text reaches the expression manager; the raw condition is never
            // evaluated itself.
            String parseConditionExpression = PanguELInputEntryExpressionPreParser.parse(conditionExpression);
            if(execution == null){
                ExecutionEntity executionEntity = new ExecutionEntityImpl();
                executionEntity.setTransientVariables(variables);
                // The stub replaces the field, so getExecution afterwards returns it and a
                // repeated execute reuses it.
                execution = executionEntity;
            }
            // The engine configuration is looked up from the active command context, so execute
            // must run inside one, as the engine's command executor provides.
            Expression expression = CommandContextUtil.getProcessEngineConfiguration().getExpressionManager().createExpression(parseConditionExpression);
            Object value = expression.getValue(execution);
            return value;
        }
        return true;
    }
}
