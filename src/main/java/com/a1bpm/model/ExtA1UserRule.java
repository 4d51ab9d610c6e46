package com.a1bpm.model;

/**
 * One rule of a task's user list: which kind of lookup (ruleId, pluginType), its codes (specId) or
 * script (pluginVal), and whether the users are added ("or", "") or removed ("exclude").
 */
public class ExtA1UserRule {
    /**
     * All five are plain strings rather than enums, so an unknown kind or logic value is not
     * rejected when set.
     */
    private String ruleId;
    private String pluginType;
    private String pluginVal;
    private String specId;
    /**
     * Compare by value: "or" and "" both add users, "exclude" removes them.
     */
    private String logicCal;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getPluginType() {
        return pluginType;
    }

    public void setPluginType(String pluginType) {
        this.pluginType = pluginType;
    }

    public String getPluginVal() {
        return pluginVal;
    }

    public void setPluginVal(String pluginVal) {
        this.pluginVal = pluginVal;
    }

    public String getSpecId() {
        return specId;
    }

    public void setSpecId(String specId) {
        this.specId = specId;
    }

    public String getLogicCal() {
        return logicCal;
    }

    public void setLogicCal(String logicCal) {
        this.logicCal = logicCal;
    }
}
