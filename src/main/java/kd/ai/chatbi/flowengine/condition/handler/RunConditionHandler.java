/*
 * Base for route-condition checks: it keeps the init params, graph and condition given at
 * construction, and each subclass's check reads the runtime state and the previous node's state to
 * return whether the route passes.
 */
package kd.ai.chatbi.flowengine.condition.handler;

import kd.ai.chatbi.flowengine.condition.RunCondition;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.RouteNodeState;

public abstract class RunConditionHandler {

    protected final GraphInitParams initParams;
    protected final Graph graph;
    protected final RunCondition condition;

    public RunConditionHandler(GraphInitParams initParams, Graph graph, RunCondition condition) {
        this.initParams = initParams;
        this.graph = graph;
        this.condition = condition;
    }

    /**
     * 检查条件
     */
    public abstract boolean check(GraphRuntimeState graphRuntimeState,
                                  RouteNodeState previousRouteNodeState);
}
