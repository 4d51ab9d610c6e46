/*
 * Pairs each kind of activity change with a string code, the value used for lookups, and a display
 * message. getKey maps a code back to its constant.
 */
package org.flowable.engine.eumns;

public enum ChangeActivityEnumType {
    FETCHBACK("fetchBack", "任务被取回"),
    BACKTONODE("backToNode", "任务被退回"),
    ADD_PRE_NODE("addPreNode", "前加签"),
    FETCH_PRE_NODE("fetchPreNode","撤回前加签"),
    TRANSACTIONURGE("transactionUrge", "特事特办"),
    INVALID("invalid", "作废"),
    SELECT("select", "选择路径"),
    AGREE("agree", "同意"),
    BACKTONODEDELETE("backToNode_other_delete", "删除");

    private String code;
    private String msg;

    ChangeActivityEnumType(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Linear scan over all constants with case-sensitive equals. It returns null for an unknown
     * code and also for null, because getCode is never null and equals(null) is false.
     */
    public static ChangeActivityEnumType getKey(String code) {
        for (ChangeActivityEnumType changeActivityEnumType : ChangeActivityEnumType.values()) {
            if (changeActivityEnumType.getCode().equals(code)) {
                return changeActivityEnumType;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
