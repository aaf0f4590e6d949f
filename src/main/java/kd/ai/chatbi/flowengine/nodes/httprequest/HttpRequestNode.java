/*
 * Builds one HTTP request from the node's templates: URL, query params, body and headers are each
 * rendered against the variable pool, turned into encoded text, and fed to an HttpRequest builder,
 * then sent synchronously with a new client. Request errors and interrupts become failed results
 * that keep any URL gathered so far; any answered response, whatever its status, becomes a
 * SUCCEEDED result.
 */
package kd.ai.chatbi.flowengine.nodes.httprequest;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.base.BaseNode;
import kd.ai.chatbi.flowengine.runtime.Graph;
import kd.ai.chatbi.flowengine.runtime.GraphInitParams;
import kd.ai.chatbi.flowengine.runtime.GraphRunContext;
import kd.ai.chatbi.flowengine.runtime.entities.GraphRuntimeState;
import kd.ai.chatbi.flowengine.runtime.entities.NodeRunResult;
import kd.ai.chatbi.flowengine.runtime.entities.WorkflowNodeExecutionStatus;

/**
 * HTTP Request Node: calls the rendered URL with the JDK's HTTP client and outputs status_code,
 * body and headers. Any status the server answers succeeds; a URL that can't be reached or isn't
 * one fails the node.
 */
public class HttpRequestNode extends BaseNode<HttpRequestNodeData> {
    public HttpRequestNode(String id,
                           Map<String, Object> config,
                           GraphInitParams graphInitParams,
                           Graph graph,
                           GraphRuntimeState graphRuntimeState,
                           String previousNodeId,
                           String threadPoolId) {
        super(NodeType.HTTP_REQUEST, HttpRequestNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        // Filled as the request is built, so a failure after the URL is rendered still reports it.
        Map<String, Object> inputs = new HashMap<>();
        try {
            String url = render(nodeData.getUrl());
            // For example params "q: a b\nlimit: 10" render and encode to "q=a+b&limit=10", since
            // URLEncoder writes a space as +.
            String query = encode(render(nodeData.getParams()));
            if (!query.isEmpty()) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
            inputs.put("url", url);
            // URI.create throws IllegalArgumentException on a malformed URL, which the catch below
            // turns into a failed result.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
            // No body config acts as type "none" with no data.
            HttpRequestNodeData.Body body = nodeData.getBody() == null ? new HttpRequestNodeData.Body() : nodeData.getBody();
            String data = render(body.getData());
            // "none" and any unknown type clear the data, so no body is sent and no Content-Type
            // is set here.
            switch (body.getType()) {
                case "json":
                    request.header("Content-Type", "application/json");
                    break;
                case "raw-text":
                    request.header("Content-Type", "text/plain");
                    break;
                case "x-www-form-urlencoded":
                    request.header("Content-Type", "application/x-www-form-urlencoded");
                    // Form data uses the same "name: value" lines as params, so "a: 1\nb: x y"
                    // becomes "a=1&b=x+y".
                    data = encode(data);
                    break;
                default:
                    data = "";
            }
            // Applied after the body's Content-Type, and setHeader replaces earlier values, so a
            // configured Content-Type wins.
            for (String[] header : lines(render(nodeData.getHeaders()))) {
                request.setHeader(header[0], header[1]);
            }
            // The method is upper-cased, so "post" sends POST; empty data uses noBody rather than
            // an empty string publisher.
            request.method(nodeData.getMethod().toUpperCase(), data.isEmpty()
                    ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(data));
            HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
            Map<String, Object> outputs = new HashMap<>();
            outputs.put("status_code", response.statusCode());
            outputs.put("body", response.body());
            // Header names map to lists of values, since a header may repeat.
            outputs.put("headers", response.headers().map());
            return NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, inputs, outputs);
        } catch (IOException | IllegalArgumentException e) {
            return failed(inputs, "HTTP request failed: " + e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when the exception was thrown, so code
            // further up can still see it.
            Thread.currentThread().interrupt();
            return failed(inputs, "HTTP request interrupted");
        }
    }

    private String render(String template) {
        // A null field renders as "", so absent headers, params or body data add nothing.
        return template == null ? "" : graphRuntimeState.getVariablePool().convertTemplate(template).getText();
    }

    /**
     * The lines' pairs as name=value&..., URL-encoded.
     */
    private static String encode(String text) throws IOException {
        // The IOException comes from the charset-name form of URLEncoder.encode, though UTF-8 is a
        // standard charset every JVM has.
        StringBuilder encoded = new StringBuilder();
        for (String[] pair : lines(text)) {
            encoded.append(encoded.length() == 0 ? "" : "&").append(URLEncoder.encode(pair[0], "UTF-8"))
                    .append('=').append(URLEncoder.encode(pair[1], "UTF-8"));
        }
        return encoded.toString();
    }

    /**
     * Each non-blank "Name: value" line as {name, value}; a line without a colon has an empty value.
     */
    private static List<String[]> lines(String text) {
        List<String[]> pairs = new ArrayList<>();
        // Splits on \n only; a trailing \r is removed by trim. Only the first colon splits, so
        // "Authorization: Bearer a:b" keeps "Bearer a:b" as its value, and a bare "flag" line
        // encodes as "flag=".
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            if (!line.trim().isEmpty()) {
                pairs.add(colon < 0 ? new String[]{line.trim(), ""}
                        : new String[]{line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
            }
        }
        return pairs;
    }
}
