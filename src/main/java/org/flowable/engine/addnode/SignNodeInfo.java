/*
 * Holds the settings of a countersign step as plain string fields with getters and setters and no
 * checks, so any value, including null, is accepted. NodeElementModel copies an instance from its
 * NodeModel and returns it unchanged.
 */
package org.flowable.engine.addnode;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape and adding or
 * renaming a field stops older serialized copies from being read.
 */
public class SignNodeInfo implements Serializable {
    /**
     * 是否联签
     */
    private String parallel;
    /**
     * 处理人
     */
    private String doUserId;
    /**
     * 通过条件
     */
    private String pass;
    /**
     * 不通过条件
     */
    private String unPass;
    /**
     * 会签类型
     */
    private String signType;

    private String all;

    private String signScale;

    private String signNodeName;

    public String getSignScale() {
        return signScale;
    }

    public void setSignScale(String signScale) {
        this.signScale = signScale;
    }

    public String getSignNodeName() {
        return signNodeName;
    }

    public void setSignNodeName(String signNodeName) {
        this.signNodeName = signNodeName;
    }

    public String getParallel() {
        return parallel;
    }

    public void setParallel(String parallel) {
        this.parallel = parallel;
    }

    public String getDoUserId() {
        return doUserId;
    }

    public void setDoUserId(String doUserId) {
        this.doUserId = doUserId;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getUnPass() {
        return unPass;
    }

    public void setUnPass(String unPass) {
        this.unPass = unPass;
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public String getAll() {
        return all;
    }

    public void setAll(String all) {
        this.all = all;
    }
}
