/*
 * Decides whether a route may be followed by comparing the condition's configured branch
 * identifier with the edge source handle that the previous node reported in its run result.
 */
package kd.ai.chatbi.flowengine.condition.handler;

import kd.ai.chatbi.flowengine.condition.RunCondition;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.RouteNodeState;

public class BranchIdentifyRunConditionHandler extends RunConditionHandler {

    public BranchIdentifyRunConditionHandler(GraphInitParams initParams, Graph graph, RunCondition condition) {
        super(initParams, graph, condition);
    }

    @Override
    public boolean check(GraphRuntimeState graphRuntimeState, RouteNodeState previousRouteNodeState) {
        // A missing or empty branch identifier is treated as a configuration error, and it throws
        // before the previous node's result is read.
        if (condition.getBranchIdentify() == null || condition.getBranchIdentify().isEmpty()) {
            throw new RuntimeException("Branch identify is required");
        }
        NodeRunResult runResult = previousRouteNodeState.getNodeRunResult();
        if (runResult == null) {
            return false;
        }
        if (runResult.getEdgeSourceHandle() == null || runResult.getEdgeSourceHandle().isEmpty()) {
            return false;
        }
        // The match is exact and case-sensitive: an identifier of "true" passes against the handle
        // "true" but fails against "True".
        return condition.getBranchIdentify().equals(runResult.getEdgeSourceHandle());
    }
}
