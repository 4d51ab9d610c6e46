/*
 * Holds a script and its language, both fixed at construction, and evaluates them against a
 * variable scope through the process engine's scripting engines, returning whatever the script
 * yields.
 */
package org.flowable.engine.impl.scripting;

import org.flowable.common.engine.impl.scripting.ScriptingEngines;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.variable.api.delegate.VariableScope;

public class GroovyScriptCondition  {

    private final String expression;
    private final String language;

    public GroovyScriptCondition(String expression, String language) {
        this.expression = expression;
        this.language = language;
    }

    public Object evaluate(String sequenceFlowId, VariableScope variableScope) {
        // The engines are fetched on each call through the current command context, so evaluate
        // relies on an active one.
        ScriptingEngines scriptingEngines = CommandContextUtil.getProcessEngineConfiguration().getScriptingEngines();
        return scriptingEngines.evaluate(expression, language, variableScope);
    }
}
