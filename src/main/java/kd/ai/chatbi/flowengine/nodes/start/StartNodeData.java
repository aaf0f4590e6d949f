package kd.ai.chatbi.flowengine.nodes.start;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;

/**
 * Start Node Data
 */
public class StartNodeData extends BaseNodeData {
}
