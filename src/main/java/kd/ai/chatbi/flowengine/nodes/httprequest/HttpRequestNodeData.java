/*
 * Binds an HTTP request node's config from JSON; every text field is a template HttpRequestNode
 * renders at run time, and an absent field stays null, which the node renders as empty text.
 */
package kd.ai.chatbi.flowengine.nodes.httprequest;

import kd.ai.chatbi.flowengine.nodes.base.BaseNodeData;

/**
 * HTTP Request Node Data. headers and params are text, one "Name: value" a line; every text may
 * hold {{#node.var#}} references.
 */
public class HttpRequestNodeData extends BaseNodeData {
    /**
     * Lower-case default; the node upper-cases it, so "get" sends GET.
     */
    private String method = "get";
    private String url;
    private String headers;
    private String params;
    /**
     * May stay null; the node then treats it as type "none" and sends no body.
     */
    private Body body;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    /**
     * type none, json, raw-text or x-www-form-urlencoded (data one "name: value" a line).
     */
    public static class Body {
        /**
         * Default "none" means no body; only json, raw-text and x-www-form-urlencoded send data.
         */
        private String type = "none";
        private String data;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }
}
