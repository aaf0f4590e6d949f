/*
 * Pairs ConditionProcessor's per-condition outcomes, in condition order, with their and/or
 * combination; both are fixed at construction and the list is kept as given.
 */
package kd.ai.chatbi.flowengine.condition;

import java.util.List;

/**
 * Each condition's result in order, and their combination.
 */
public class ConditionResult {
    private final List<Boolean> conditionResults;
    private final boolean finalResult;

    public ConditionResult(List<Boolean> conditionResults, boolean finalResult) {
        this.conditionResults = conditionResults;
        this.finalResult = finalResult;
    }

    public List<Boolean> getConditionResults() {
        return conditionResults;
    }

    public boolean isFinalResult() {
        return finalResult;
    }
}
