/*
 * Decides whether a route may be followed by evaluating the condition's sub-conditions against the
 * run's variable pool through a ConditionProcessor, and returns that processor's final result.
 */
package kd.ai.chatbi.flowengine.condition.handler;

import kd.ai.chatbi.flowengine.condition.ConditionProcessor;
import kd.ai.chatbi.flowengine.condition.ConditionResult;
import kd.ai.chatbi.flowengine.condition.RunCondition;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.RouteNodeState;

public class ConditionRunConditionHandler extends RunConditionHandler {

    public ConditionRunConditionHandler(GraphInitParams initParams, Graph graph, RunCondition condition) {
        super(initParams, graph, condition);
    }

    @Override
    public boolean check(GraphRuntimeState graphRuntimeState, RouteNodeState previousRouteNodeState) {
        // With no conditions there is nothing to test, so the route is open.
        if (condition.getConditions() == null || condition.getConditions().isEmpty()) {
            return true;
        }

        ConditionProcessor conditionProcessor = new ConditionProcessor();
        // The literal "and" is passed as the operator for combining the sub-conditions, and a new
        // processor is built on every check.
        ConditionResult result = conditionProcessor.processConditions(
                graphRuntimeState.getVariablePool(),
                condition.getConditions(),
                "and"
        );
        return result.isFinalResult();
    }
}
