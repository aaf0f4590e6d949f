/*
 * Binds If-Else config from JSON: an ordered list of cases, each with an id, a logical operator
 * and its conditions; the empty default means the node always takes the "false" handle.
 */
package kd.ai.chatbi.flowengine.nodes.ifelse;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import kd.ai.chatbi.flowengine.condition.Condition;
import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;

/**
 * If-Else Node Data: cases [{"case_id": "c1", "logical_operator": "and", "conditions": [...]}]
 */
public class IfElseNodeData extends BaseNodeData {
    private List<Case> cases = new ArrayList<>();

    public List<Case> getCases() {
        return cases;
    }

    public void setCases(List<Case> cases) {
        this.cases = cases;
    }

    /**
     * One branch; its caseId becomes the edge source handle when it is the first case to match.
     */
    public static class Case {
        @JsonProperty("case_id")
        private String caseId;
        @JsonProperty("logical_operator")
        private String logicalOperator = "and";
        private List<Condition> conditions = new ArrayList<>();

        public String getCaseId() {
            return caseId;
        }

        public void setCaseId(String caseId) {
            this.caseId = caseId;
        }

        public String getLogicalOperator() {
            return logicalOperator;
        }

        public void setLogicalOperator(String logicalOperator) {
            this.logicalOperator = logicalOperator;
        }

        public List<Condition> getConditions() {
            return conditions;
        }

        public void setConditions(List<Condition> conditions) {
            this.conditions = conditions;
        }
    }
}
