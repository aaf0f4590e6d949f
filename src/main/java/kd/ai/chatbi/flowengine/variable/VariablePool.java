/*
 * Holds one run's variables in a two-level concurrent map, node id then variable name. add turns
 * any value into a Variable; get, getValues and convertTemplate resolve selectors and reference
 * paths against the same map. copy gives a branch its own maps to write into while Variables and
 * user inputs stay shared.
 */
package kd.ai.chatbi.flowengine.variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import kd.ai.chatbi.flowengine.variable.segment.Segment;
import kd.ai.chatbi.flowengine.variable.segment.SegmentGroup;
import kd.ai.chatbi.flowengine.variable.segment.StringSegment;

/**
 * @description 变量池：按 [节点ID, 变量名] 保存一次运行的变量
 * Safe for the threads of parallel branches and iterations. System variables live under
 * ["sys", name]; the user inputs are kept for the start node.
 */
public class VariablePool {
    /**
     * Inner maps are concurrent too, so parallel adds to one node need no outside lock.
     */
    private final Map<String, Map<String, Variable>> variableDictionary = new ConcurrentHashMap<>();
    private final Map<String, Object> userInputs;

    public VariablePool(Map<String, Object> systemVariables, Map<String, Object> userInputs) {
        // Null becomes an empty map; otherwise the caller's map is kept and later shared with
        // every copy.
        this.userInputs = userInputs != null ? userInputs : new HashMap<>();
        if (systemVariables != null) {
            systemVariables.forEach((name, value) ->
                    add(Arrays.asList(VariableNodeIdConstants.SYSTEM_VARIABLE_NODE_ID, name), value));
        }
    }

    /**
     * Stores the value under selector's first two elements. A raw value becomes a Variable through
     * VariableFactory, a Segment is wrapped and a Variable is kept as it is.
     */
    public void add(List<String> selector, Object value) {
        // A selector needs both node id and name; extra elements are dropped below, so [n, json,
        // city] stores under n and json.
        if (selector == null || selector.size() < 2) {
            throw new VariableError("invalid selector " + selector);
        }
        // Only non-Segment values go through buildSegment; a Segment, Variable included, is handed
        // to segmentToVariable as it is.
        Segment segment = value instanceof Segment ? (Segment) value : VariableFactory.buildSegment(value);
        Variable variable = VariableFactory.segmentToVariable(segment, new ArrayList<>(selector.subList(0, 2)), null, null, null);
        // computeIfAbsent creates a node's inner map atomically, so two threads adding the first
        // variables of one node both keep theirs; a repeated name replaces the old variable.
        variableDictionary.computeIfAbsent(selector.get(0), k -> new ConcurrentHashMap<>()).put(selector.get(1), variable);
    }

    /**
     * The stored Variable, or null. Further selector elements walk into an object value by key,
     * e.g. [tool, json, city].
     */
    public Segment get(List<String> selector) {
        if (selector == null || selector.size() < 2) {
            return null;
        }
        Map<String, Variable> nodeVariables = variableDictionary.get(selector.get(0));
        Variable variable = nodeVariables == null ? null : nodeVariables.get(selector.get(1));
        // For a two-element selector the stored Variable object itself comes back.
        if (variable == null || selector.size() == 2) {
            return variable;
        }
        Object value = variable.getValue();
        for (String key : selector.subList(2, selector.size())) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        // A key mapped to null ends like a missing one; other deeper values are wrapped in a new
        // Variable carrying the full selector, e.g. [tool, json, city] on a stored {city: X} gives
        // a variable of X.
        return value == null ? null : VariableFactory.segmentToVariable(VariableFactory.buildSegment(value), selector, null, null, null);
    }

    /**
     * Each selector's value by its variable name, null where the pool lacks it.
     */
    public Map<String, Object> getValues(List<VariableSelector> selectors) {
        // Keeps selector order; a repeated variable name keeps its first position but takes the
        // later value.
        Map<String, Object> values = new LinkedHashMap<>();
        for (VariableSelector selector : selectors) {
            Segment segment = get(selector.getValueSelector());
            values.put(selector.getVariable(), segment == null ? null : segment.getValue());
        }
        return values;
    }

    /**
     * [node] removes every variable of the node, [node, name] one variable.
     */
    public void remove(List<String> selector) {
        // Elements after the second are ignored.
        if (selector.size() == 1) {
            variableDictionary.remove(selector.get(0));
        } else {
            Map<String, Variable> nodeVariables = variableDictionary.get(selector.get(0));
            if (nodeVariables != null) {
                nodeVariables.remove(selector.get(1));
            }
        }
    }

    /**
     * A pool holding the same variables, whose later changes stay apart from this one.
     */
    public VariablePool copy() {
        // Null system variables, since the copied dictionary already holds them under their node
        // id.
        VariablePool copy = new VariablePool(null, userInputs);
        variableDictionary.forEach((nodeId, variables) ->
                copy.variableDictionary.put(nodeId, new ConcurrentHashMap<>(variables)));
        return copy;
    }

    /**
     * Renders each {{#node.var#}} of the template into a group of text and variable segments; a
     * variable the pool lacks renders as nothing.
     */
    public SegmentGroup convertTemplate(String template) {
        List<Segment> segments = new ArrayList<>();
        Matcher matcher = VariableTemplateParser.VARIABLE_PATTERN.matcher(template);
        int last = 0;
        while (matcher.find()) {
            // Literal text before each reference is added even when empty, e.g. "Hi {{#n.name#}}!"
            // with n.name set gives "Hi ", the variable, then "!".
            segments.add(new StringSegment(template.substring(last, matcher.start())));
            Segment segment = get(Arrays.asList(matcher.group(1).split("\\.")));
            if (segment != null) {
                segments.add(segment);
            }
            last = matcher.end();
        }
        // Trailing text always closes the group; the template must not be null.
        segments.add(new StringSegment(template.substring(last)));
        return new SegmentGroup(segments);
    }

    public Map<String, Object> getUserInputs() {
        return userInputs;
    }
}
