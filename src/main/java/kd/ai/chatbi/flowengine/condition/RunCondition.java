/*
 * Binds an edge's run condition from JSON; which of branchIdentify and conditions is read depends
 * on type.
 */
package kd.ai.chatbi.flowengine.condition;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Run condition of an edge: type "branch_identify" passes on the source node's edge source handle,
 * type "condition" on its conditions against the variable pool.
 */
public class RunCondition {
    private String type;
    /**
     * Compared with the source node's edge source handle, such as the case_id an If-Else node sets
     * or its "false".
     */
    @JsonProperty("branch_identify")
    private String branchIdentify;
    /**
     * Read only for type "condition"; each entry is a Condition bound from JSON.
     */
    private List<Condition> conditions;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBranchIdentify() {
        return branchIdentify;
    }

    public void setBranchIdentify(String branchIdentify) {
        this.branchIdentify = branchIdentify;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }
}
