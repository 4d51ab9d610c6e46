package org.flowable.bpmn.model.common;

/**
 * Kinds of user task, held in the userTask's flowable:category.
 */
public enum UserTaskSubType {
    /**
     * The stored category is getCode's "initiateTask", not name(), so compare with getCode.
     */
    INITIATE_TASK("initiateTask");

    private final String code;

    UserTaskSubType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
