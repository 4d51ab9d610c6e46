/*
 * Helpers that read an execution's variables with transient ones first, turn the chooseNode
 * variable into a comma-split list, and test whether the thread-bound operate value is set.
 */
package org.flowable.engine.impl.util;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.util.ThreadMapUtil;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;

public class VariableUtil {

    /**
     * 获取Execution对象的变量值。
     *
     * @param execution 执行的Execution对象
     * @param variableName 变量名
     * @return 变量值，如果都不存在则返回null
     */
    public static Object getVariable(ExecutionEntity execution, String variableName) {
        Object variable;
        // 先从临时变量中获取
        variable = execution.getTransientVariable(variableName);
        // Only a null transient value falls back, so a transient variable set to null is treated
        // as absent.
        if (variable == null) {
            // 如果临时变量中不存在，则尝试从Execution对象中获取
            variable = execution.getVariable(variableName);
        }
        return variable;
    }

    /**
     * 获取chooseNode变量的值，并返回一个按逗号分隔的列表。
     *
     * @param execution 执行的Execution对象
     * @return 若变量存在，则返回按逗号分隔的列表；若不存在，则返回null
     */
    public static List<String> getChooseNode(ExecutionEntity execution) {
        // 获取chooseNode变量的值
        Object chooseNode = VariableUtil.getVariable(execution, "chooseNode");

        // 如果变量不存在，则返回null
        if (chooseNode == null) {
            return null;
        }

        // 将变量按逗号分隔，并将结果存入列表中返回
        return Arrays.asList(chooseNode.toString().split(","));
    }

    public static boolean isJump(){

        // operate is read from the map held by ThreadMapUtil; the result is true only when it is
        // present and its string form is not empty.
        Object operate = ThreadMapUtil.get("operate");
        if (operate == null){
            return false;
        }
        if (StringUtils.isEmpty(operate.toString())){
            return false;
        }
        return true;

    }
}
