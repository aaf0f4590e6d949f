package kd.ai.chatbi.flowengine.nodes.iterator;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;

/**
 * Iteration Start Node Data
 */
public class IterationStartNodeData extends BaseNodeData {
}
