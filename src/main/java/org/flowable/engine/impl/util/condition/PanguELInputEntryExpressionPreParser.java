package org.flowable.engine.impl.util.condition;

/**
 * Makes a bare condition such as {@code amount > 10} an expression {@code ${amount > 10}}.
 */
public class PanguELInputEntryExpressionPreParser {

    public static String parse(String expression) {
        String trimmed = expression.trim();
        // Text that is already wrapped comes back unchanged, spaces kept. Null input throws at
        // trim.
        if ((trimmed.startsWith("${") || trimmed.startsWith("#{")) && trimmed.endsWith("}")) {
            return expression;
        }
        return "${" + expression + "}";
    }
}
