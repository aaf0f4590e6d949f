/*
 * Holds an iteration's collected outputs, its current output, and metadata that adds the iterator
 * length to the base metadata. The current and last output getters return Optional, so an absent
 * value needs no null check.
 */
package kd.ai.chatbi.flowengine.nodes.iterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.ai.chatbi.flowengine.nodes.base.BaseIterationState;

public class IterationState extends BaseIterationState {
    private List<Object> outputs = new ArrayList<>();
    private Object currentOutput;
    private MetaData metaData;

    public List<Object> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<Object> outputs) {
        this.outputs = outputs;
    }

    public Optional<Object> getCurrentOutput() {
        return Optional.ofNullable(currentOutput);
    }

    public void setCurrentOutput(Object currentOutput) {
        this.currentOutput = currentOutput;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * Returns the final list entry, and an empty list gives an empty Optional. Optional.of throws
     * NullPointerException if that entry is null.
     */
    public Optional<Object> getLastOutput() {
        if (!this.outputs.isEmpty()) {
            return Optional.of(this.outputs.get(this.outputs.size() - 1));
        }
        return Optional.empty();
    }

    public static class MetaData extends BaseIterationState.MetaData {
        /**
         * Length
         */
        private int iteratorLength;

        public int getIteratorLength() {
            return iteratorLength;
        }

        public void setIteratorLength(int iteratorLength) {
            this.iteratorLength = iteratorLength;
        }
    }
}
