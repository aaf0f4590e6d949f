/*
 * Links nested engine runs into a chain: the public constructor makes the root context, where the
 * running engine is also the root engine, and derive makes a child that points back to the context
 * it was called on. Request and root engine pass unchanged down every level, while engine, parent
 * node, run id and index describe only the level that derive created. Walking getParent from any
 * context ends at the root, whose parent is null.
 */
package kd.ai.chatbi.flowengine.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.chatbi.flowengine.api.RequestContext;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;

/**
 * What one engine run needs besides its graph: the request, the root engine, and for a run inside
 * a node (derive) the parent run, the node, the run id and the element index.
 */
public class GraphRunContext {
    private final RequestContext runContext;
    private final GraphEngine rootGraphEngine;
    private final GraphEngine graphEngine;
    private final GraphRunContext parent;
    private final BaseNode parentNode;
    private final String iterationRunId;
    private final int iterationIndex;
    /**
     * A new list per context, so a derived run starts with none of its parent's errors; the
     * synchronized wrapper lets concurrent threads add, but iterating it still needs a lock on the
     * list.
     */
    private final List<String> iterationErrors = Collections.synchronizedList(new ArrayList<>());

    public GraphRunContext(RequestContext runContext, GraphEngine rootGraphEngine) {
        // Root values: no parent, parent node or run id, and index 0.
        this(runContext, rootGraphEngine, rootGraphEngine, null, null, null, 0);
    }

    private GraphRunContext(RequestContext runContext, GraphEngine rootGraphEngine, GraphEngine graphEngine, GraphRunContext parent,
                            BaseNode parentNode, String iterationRunId, int iterationIndex) {
        this.runContext = runContext;
        this.rootGraphEngine = rootGraphEngine;
        this.graphEngine = graphEngine;
        this.parent = parent;
        this.parentNode = parentNode;
        this.iterationRunId = iterationRunId;
        this.iterationIndex = iterationIndex;
    }

    /**
     * The context of a run of graphEngine inside parentNode, with the same request and root
     * engine and errors of its own.
     */
    public GraphRunContext derive(GraphEngine graphEngine, BaseNode parentNode, String runId, int index) {
        return new GraphRunContext(runContext, rootGraphEngine, graphEngine, this, parentNode, runId, index);
    }

    public RequestContext getRunContext() {
        return runContext;
    }

    public GraphEngine getRootGraphEngine() {
        return rootGraphEngine;
    }

    public GraphRunContext getParent() {
        return parent;
    }

    public GraphEngine getGraphEngine() {
        return graphEngine;
    }

    public BaseNode getParentNode() {
        return parentNode;
    }

    public String getIterationRunId() {
        return iterationRunId;
    }

    public int getIterationIndex() {
        return iterationIndex;
    }

    public List<String> getIterationErrors() {
        return iterationErrors;
    }
}
