/*
 * Lists three ways an iteration treats a failed element, each carried as the string that node data
 * holds and compares against.
 */
package kd.ai.chatbi.flowengine.nodes.iterator;

/**
 * 错误处理模式: 终止/继续/移除
 */
public enum ErrorHandleMode {
    TERMINATED("terminated"),
    CONTINUE_ON_ERROR("continue-on-error"),
    REMOVE_ABNORMAL_OUTPUT("remove-abnormal-output");

    private final String value;

    ErrorHandleMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
