/*
 * Base of the answer template pieces; the fixed type field tells text chunks from variable chunks,
 * so callers can switch on getType instead of testing classes.
 */
package kd.ai.chatbi.flowengine.nodes.answer;

/**
 * One piece of an answer template: literal text or a variable read at render time.
 */
public abstract class GenerateRouteChunk {
    public enum ChunkType {
        VAR, TEXT
    }

    private final ChunkType type;

    protected GenerateRouteChunk(ChunkType type) {
        this.type = type;
    }

    public ChunkType getType() {
        return type;
    }
}
