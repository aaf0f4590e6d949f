/*
 * Chunk of literal template text, always typed TEXT; the text is fixed at construction.
 */
package kd.ai.chatbi.flowengine.nodes.answer;

/**
 * Literal text of an answer template.
 */
public class TextGenerateRouteChunk extends GenerateRouteChunk {
    private final String text;

    public TextGenerateRouteChunk(String text) {
        super(ChunkType.TEXT);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
