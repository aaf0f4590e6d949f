/*
 * Records one execution of a graph node. It carries a random id distinct from the node id, its
 * status, timestamps in epoch milliseconds, the run result, and failure or pause details.
 * setFinished moves a state into a terminal status according to a NodeRunResult, while the plain
 * setters change fields directly without its checks.
 */
package kd.ai.chatbi.flowengine.runtime.entities;

import java.util.Optional;
import java.util.UUID;

public class RouteNodeState {
    private final String id;
    private final String nodeId;
    private NodeRunResult nodeRunResult;
    private RouteNodeStatus status;
    private final long startAt;
    private long pausedAt;
    private long finishedAt;
    private String failedReason;

    private String pausedBy;

    /**
     * Starts at 1 and changes only through setIndex.
     */
    private int index = 1;

    public RouteNodeState(String nodeId) {
        this.id = UUID.randomUUID().toString();
        this.nodeId = nodeId;
        this.status = RouteNodeStatus.RUNNING;
        // Start time is taken at construction and cannot change, unlike the pause and finish
        // times.
        this.startAt = System.currentTimeMillis();
    }

    public void setFinished(NodeRunResult runResult) {
        // A state already in SUCCESS, FAILED or EXCEPTION cannot be finished again; any other
        // status, including RUNNING, may proceed.
        if(status == RouteNodeStatus.SUCCESS || status == RouteNodeStatus.FAILED || status == RouteNodeStatus.EXCEPTION){
            throw new IllegalStateException("Route state "+id+" already finished");
        }
        // SUCCEEDED maps to SUCCESS, while FAILED and EXCEPTION map to the same-named status and
        // keep the error text as failedReason. RUNNING or RETRY throw before any field changes, so
        // the state stays as it was.
        switch (runResult.getStatus()){
            case SUCCEEDED:
                status = RouteNodeStatus.SUCCESS;
                break;
            case FAILED:
                status = RouteNodeStatus.FAILED;
                failedReason = runResult.getError();
                break;
            case EXCEPTION:
                status = RouteNodeStatus.EXCEPTION;
                failedReason = runResult.getError();
                break;
            default:
                throw new IllegalArgumentException("Invalid route status "+runResult.getStatus());
        }
        // The result and finish time are stored only after a valid status mapping.
        nodeRunResult = runResult;
        finishedAt = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public String getNodeId() {
        return nodeId;
    }

    public NodeRunResult getNodeRunResult() {
        return nodeRunResult;
    }

    public RouteNodeStatus getStatus() {
        return status;
    }

    public long getStartAt() {
        return startAt;
    }

    public long getPausedAt() {
        return pausedAt;
    }

    public long getFinishedAt() {
        return finishedAt;
    }

    public String getFailedReason() {
        return failedReason;
    }

    /**
     * Empty until setPausedBy stores a non-null value.
     */
    public Optional<String> getPausedBy() {
        return Optional.ofNullable(pausedBy);
    }

    public int getIndex() {
        return index;
    }

    public void setNodeRunResult(NodeRunResult nodeRunResult) {
        this.nodeRunResult = nodeRunResult;
    }

    public void setStatus(RouteNodeStatus status) {
        this.status = status;
    }

    public void setFinishedAt(long finishedAt) {
        this.finishedAt = finishedAt;
    }

    public void setPausedAt(long pausedAt) {
        this.pausedAt = pausedAt;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public void setPausedBy(String pausedBy) {
        this.pausedBy = pausedBy;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
