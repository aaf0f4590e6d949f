/*
 * Lists the placeholder keys of a prompt template by regex, choosing one of two patterns by the
 * constructor flag.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description 解析提示词模板中的 {{key}} 变量
 */
public class PromptTemplateParser {
    /**
     * Word characters only, so {{ name }} with spaces or {{a.b}} with a dot never match.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("\\{\\{(\\w+)}}");
    /**
     * Adds #a.b# keys with at least one dot and hyphens allowed; the hashes stay part of the key.
     */
    private static final Pattern WITH_VARIABLE_TMPL_PATTERN = Pattern.compile("\\{\\{(\\w+|#[\\w-]+(?:\\.[\\w-]+)+#)}}");

    private final String template;
    private final boolean withVariableTmpl;

    public PromptTemplateParser(String template, boolean withVariableTmpl) {
        this.template = template;
        this.withVariableTmpl = withVariableTmpl;
    }

    /**
     * The distinct text inside each {{...}} in order; "#node.var#" keys only when withVariableTmpl
     * is true.
     */
    public List<String> getVariableKeys() {
        // Keeps first-seen order and drops repeats, e.g. {{a}}{{b}}{{a}} gives [a, b].
        Set<String> keys = new LinkedHashSet<>();
        if (template != null) {
            Matcher matcher = (withVariableTmpl ? WITH_VARIABLE_TMPL_PATTERN : KEY_PATTERN).matcher(template);
            while (matcher.find()) {
                keys.add(matcher.group(1));
            }
        }
        return new ArrayList<>(keys);
    }
}
