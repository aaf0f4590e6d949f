/*
 * Extracts {{#node.var#}} references as selectors using the same pattern
 * VariablePool.convertTemplate renders by, so the two always agree on what counts as a reference.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description 解析模板中的 {{#node.var#}} 变量引用
 */
public class VariableTemplateParser {
    /**
     * Group 1 is the dotted path, e.g. "node1.text" in {{#node1.text#}}.
     */
    public static final Pattern VARIABLE_PATTERN = Pattern.compile("\\{\\{#([\\w-]+(?:\\.[\\w-]+)+)#}}");

    private final String template;

    public VariableTemplateParser(String template) {
        this.template = template;
    }

    /**
     * One selector per reference in template order, keyed "#node1.text#"; a null template gives
     * none.
     */
    public List<VariableSelector> extractVariableSelectors() {
        List<VariableSelector> selectors = new ArrayList<>();
        if (template == null) {
            return selectors;
        }
        Matcher matcher = VARIABLE_PATTERN.matcher(template);
        while (matcher.find()) {
            // Repeats are kept, unlike PromptTemplateParser; a path needs a dot, so {{#node#}}
            // yields nothing, and the parts are split on dots.
            selectors.add(new VariableSelector("#" + matcher.group(1) + "#", Arrays.asList(matcher.group(1).split("\\."))));
        }
        return selectors;
    }
}
