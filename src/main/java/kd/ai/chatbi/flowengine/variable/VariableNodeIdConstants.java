/*
 * Fixed first selector elements for the system, environment and conversation variable namespaces.
 */
package kd.ai.chatbi.flowengine.variable;

/**
 * @description 定义不同类型变量nodeId常量
 */
public class VariableNodeIdConstants {
    public static final String SYSTEM_VARIABLE_NODE_ID = "sys";
    public static final String ENVIRONMENT_VARIABLE_NODE_ID = "env";
    public static final String CONVERSATION_VARIABLE_NODE_ID = "conversation";
}
