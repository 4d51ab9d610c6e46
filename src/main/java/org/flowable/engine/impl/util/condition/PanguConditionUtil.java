package org.flowable.engine.impl.util.condition;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.common.engine.impl.de.odysseus.el.tree.Node;
import org.flowable.common.engine.impl.de.odysseus.el.tree.impl.Builder;
import org.flowable.engine.delegate.DelegateExecution;

/**
 * Reads the variables of a sequence flow's condition.
 */
public class PanguConditionUtil {

    /**
     * The identifier nodes of the flow's condition expression, or null when it has no condition.
     */
    public static List<Node> searchNode(SequenceFlow sequenceFlow, DelegateExecution execution) {
        String conditionExpression = sequenceFlow.getConditionExpression();
        // Returns null, not an empty list, for a flow without a condition, so callers must check.
        if (StringUtils.isEmpty(conditionExpression)) {
            return null;
        }
        List<Node> nodes = new ArrayList<>();
        // The expression is only parsed, not evaluated, so its variables need not exist. execution
        // is not read, and a syntax error throws.
        new Builder().build(conditionExpression).getIdentifierNodes().forEach(nodes::add);
        return nodes;
    }
}
