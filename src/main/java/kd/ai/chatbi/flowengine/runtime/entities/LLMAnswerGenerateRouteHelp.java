/*
 * Splits each answer node's template into an ordered list of text and variable chunks. Where a
 * variable reads an LLM node's output, the chunks up to that variable are attached to that LLM
 * node, and the answer node keeps only what comes after. init walks every node config and hands
 * answer nodes to extractGenerateRouteSelectors. That method builds AnswerNodeData and tokenises
 * it through extractGenerateRouteFromNodeData. The two resulting maps end up in the final fields
 * of a new helper.
 */
package kd.ai.chatbi.flowengine.runtime.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.answer.AnswerNodeData;
import kd.ai.chatbi.flowengine.nodes.answer.GenerateRouteChunk;
import kd.ai.chatbi.flowengine.nodes.answer.TextGenerateRouteChunk;
import kd.ai.chatbi.flowengine.nodes.answer.VarGenerateRouteChunk;
import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;
import kd.ai.chatbi.flowengine.runtime.GraphEdge;
import kd.ai.chatbi.flowengine.variable.PromptTemplateParser;
import kd.ai.chatbi.flowengine.variable.VariableSelector;
import kd.ai.chatbi.flowengine.variable.VariableTemplateParser;

public class LLMAnswerGenerateRouteHelp {
    /**
     * Answer node id to the chunks that follow its last LLM-sourced variable; an empty list means
     * nothing follows, and answer nodes with no such variable have no entry.
     */
    private final Map<String, List<GenerateRouteChunk>> answerGenerateRouteMap;
    /**
     * LLM node id to one prefix per matching variable occurrence, each prefix running from the
     * template start up to and including that variable; with two LLM variables in one answer, the
     * second prefix also contains the first.
     */
    private final Map<String, List<List<GenerateRouteChunk>>> llmGenerateRouteMap;

    public LLMAnswerGenerateRouteHelp(Map<String, List<GenerateRouteChunk>> answerGenerateRouteMap, Map<String, List<List<GenerateRouteChunk>>> llmGenerateRouteMap) {
        this.answerGenerateRouteMap = answerGenerateRouteMap;
        this.llmGenerateRouteMap = llmGenerateRouteMap;
    }

    public Map<String, List<GenerateRouteChunk>> getAnswerGenerateRouteMap() {
        return answerGenerateRouteMap;
    }

    public Map<String, List<List<GenerateRouteChunk>>> getLlmGenerateRouteMap() {
        return llmGenerateRouteMap;
    }

    /**
     * 将answer节点的回复内容进行分解：如果其中的变量是llm节点的输出，
     * 则把截至此变量（含）的RouteChunks挂到该llm节点下，变量之后的内容作为answer节点的剩余输出。
     */
    public static LLMAnswerGenerateRouteHelp init(Map<String, Map<String, Object>> nodeIdConfigMapping,
                                                   Map<String, List<GraphEdge>> reverseEdgeMapping) {
        Map<String, List<GenerateRouteChunk>> answerGenerateRouteMap = new HashMap<>();
        Map<String, List<List<GenerateRouteChunk>>> llmGenerateRouteMap = new HashMap<>();
        // 查 answer 节点
        for (Map.Entry<String, Map<String, Object>> entry : nodeIdConfigMapping.entrySet()) {
            String answerNodeId = entry.getKey();
            Map<String, Object> nodeConfig = entry.getValue();
            Map<String, Object> data = (Map<String, Object>)nodeConfig.getOrDefault("data", new HashMap<>());
            // A node config without a data entry falls back to an empty map, so its type is null
            // and the node is skipped like any non-answer node.
            if (!NodeType.ANSWER.getValue().equals(data.get("type")))
                continue;
            List<GenerateRouteChunk> generateRoute = extractGenerateRouteSelectors(nodeConfig);
            // 查是否是 llm 节点
            for (int i = 0; i < generateRoute.size(); i++) {
                GenerateRouteChunk generateRouteChunk = generateRoute.get(i);
                if(generateRouteChunk instanceof  VarGenerateRouteChunk){
                    VarGenerateRouteChunk varGenerateRouteChunk = (VarGenerateRouteChunk) generateRouteChunk;
                    List<String> valueSelector = varGenerateRouteChunk.getValueSelector();
                    // The selector must hold at least one element, otherwise get(0) throws
                    // IndexOutOfBoundsException.
                    String sourceNodeId = valueSelector.get(0); // 选择器首项为来源节点id
                    Map<String, Object> sourceNodeConfig = nodeIdConfigMapping.get(sourceNodeId);
                    // Selectors naming a node id absent from the config map are ignored and the
                    // chunk stays only in the answer route.
                    if(sourceNodeConfig != null){
                        Map<String, Object> sourceData = (Map<String, Object>)sourceNodeConfig.getOrDefault("data", new HashMap<>());
                        if (NodeType.LLM.getValue().equals(sourceData.get("type"))) {
                            // The LLM map is keyed by the config's own id field rather than by
                            // sourceNodeId.
                            String llmNodeId = (String) sourceNodeConfig.get("id");
                            List<List<GenerateRouteChunk>> llmRouteChunkList = llmGenerateRouteMap.computeIfAbsent(llmNodeId, k -> new ArrayList<>());
                            // subList returns a view backed by generateRoute. For chunks [text A,
                            // var llm1, text B] and i=1, the LLM node gets [text A, var llm1].
                            llmRouteChunkList.add(generateRoute.subList(0,i+1));
                            // 变量后还有内容时，剩余部分作为answer节点的输出
                            if(i < generateRoute.size()-1){
                                answerGenerateRouteMap.put(answerNodeId, generateRoute.subList(i+1, generateRoute.size()));
                            }
                            else {
                                answerGenerateRouteMap.put(answerNodeId, Collections.emptyList());//变量后没有内容
                            }
                        }
                    }
                }
            }

        }

        return new LLMAnswerGenerateRouteHelp(answerGenerateRouteMap, llmGenerateRouteMap);
    }

    /**
     * Extract RouteChunk selectors from template.
     * @param nodeData Node data containing the answer template.
     * @return List of RouteChunk instances.
     */
    public static List<GenerateRouteChunk> extractGenerateRouteFromNodeData(AnswerNodeData nodeData) {
        VariableTemplateParser variableTemplateParser = new VariableTemplateParser(nodeData.getAnswer());
        List<VariableSelector> variableSelectors = variableTemplateParser.extractVariableSelectors();
        // Each variable key maps to its value selector; if a key occurs twice, the later selector
        // overwrites the earlier one.
        Map<String, List<String>> valueSelectorMapping = new HashMap<>(8);
        for(VariableSelector variableSelector: variableSelectors){
            valueSelectorMapping.put(variableSelector.getVariable(), variableSelector.getValueSelector());
        }
        List<String> variableKeys = new ArrayList<>(valueSelectorMapping.keySet());
        PromptTemplateParser templateParser = new PromptTemplateParser(nodeData.getAnswer(), true);
        List<String> templateVariableKeys = templateParser.getVariableKeys();
        // Only keys recognised by both parsers are treated as variables; any other braces stay as
        // literal text.
        variableKeys.retainAll(templateVariableKeys);
        String template = nodeData.getAnswer();
        for(String var: variableKeys){
            //用Ω保证唯一性
            template = template.replace(VARIABLE_PREFIX+var+VARIABLE_SUFFIX, TEMPLATE_DELIMITER + VARIABLE_PREFIX+var+VARIABLE_SUFFIX + TEMPLATE_DELIMITER);
        }
        List<GenerateRouteChunk> generateRoutes = new ArrayList<>();
        for(String part : template.split(TEMPLATE_DELIMITER)){
            // Placeholders that are adjacent or at the template's start leave empty parts between
            // delimiters, and these are dropped.
            if(!part.isEmpty()){
                if(isVariable(part, variableKeys)){
                    // Removing the delimiter and the braces recovers the key, which is then used
                    // to fetch its value selector.
                    String varKey = part.replace(TEMPLATE_DELIMITER, "").replace(VARIABLE_PREFIX,"").replace(VARIABLE_SUFFIX, "");
                    List<String> valueSelector = valueSelectorMapping.get(varKey);
                    generateRoutes.add(new VarGenerateRouteChunk(valueSelector));
                }else {
                    generateRoutes.add(new TextGenerateRouteChunk(part));
                }
            }
        }
        return generateRoutes;
    }

    private static final String VARIABLE_PREFIX = "{{";
    private static final String VARIABLE_SUFFIX = "}}";
    private static final String TEMPLATE_DELIMITER = "Ω";

    private static List<GenerateRouteChunk> extractGenerateRouteSelectors(Map<String, Object> config) {
        // A missing data entry is passed on as an empty map before conversion to AnswerNodeData.
        Map<String, Object> data = (Map<String, Object>)config.getOrDefault("data", new HashMap<>());
        AnswerNodeData nodeData = BaseNodeData.fromData(data, AnswerNodeData.class);
        return extractGenerateRouteFromNodeData(nodeData);
    }

    private static boolean isVariable(String part, List<String> variableKeys) {
        // A part counts as a variable only if it starts with the opening braces and, with the
        // braces removed, equals a recognised key; "{{other}}" for an unrecognised key stays text.
        String cleanedPart = part.replace(VARIABLE_PREFIX,"").replace(VARIABLE_SUFFIX, "");
        return part.startsWith(VARIABLE_PREFIX) && variableKeys.contains(cleanedPart);
    }
}
