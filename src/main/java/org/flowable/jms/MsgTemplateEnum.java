package org.flowable.jms;

/**
 * Message templates, one for each ChangeActivityEnumType.
 */
public enum MsgTemplateEnum {
    /**
     * Each constant pairs with a ChangeActivityEnumType, so add both together.
     */
    FETCHBACK, BACKTONODE, ADD_PRE_NODE, FETCH_PRE_NODE, TRANSACTIONURGE, INVALID, SELECT, AGREE, BACKTONODEDELETE
}
