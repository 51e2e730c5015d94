// Stand-in for the renderer's buffer sources (nothing is drawn: a batch holds nothing).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public void endBatch() {
        }
    }
}
