/*
 * Binds an answer node's template text from JSON; the text is kept raw, with its {{#node.var#}}
 * references unresolved.
 */
package kd.ai.chatbi.flowengine.nodes.answer;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;

/**
 * Answer template, e.g. "Hello {{#start.name#}}".
 */
public class AnswerNodeData extends BaseNodeData {
    private String answer;

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
