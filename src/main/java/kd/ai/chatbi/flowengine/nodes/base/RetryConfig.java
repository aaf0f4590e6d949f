/*
 * Binds a node's retry settings from JSON; absent keys keep the Java defaults, so retry is off
 * with zero retries and a zero interval.
 */
package kd.ai.chatbi.flowengine.nodes.base;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A failed node runs again up to maxRetries more times, retryInterval milliseconds apart, when
 * retry is enabled and its type allows it.
 */
public class RetryConfig {
    @JsonProperty("retry_enabled")
    private boolean retryEnabled;
    /**
     * Counts extra runs after the first, so 2 means up to three runs in all.
     */
    @JsonProperty("max_retries")
    private int maxRetries;
    /**
     * In milliseconds, so 1000 waits one second between runs.
     */
    @JsonProperty("retry_interval")
    private long retryInterval;

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
    }
}
