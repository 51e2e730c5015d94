// Stand-in for the renderer's buffer sources (nothing is drawn: a batch holds the texts queued into it until it ends).
package net.minecraft.client.renderer;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        private final List<Component> queued = new ArrayList<>();
        private List<Component> lastBatch = List.of();

        /** The font's part: a text drawn in batch waits here. */
        public void queue(Component text) {
            queued.add(text);
        }

        public void endBatch() {
            lastBatch = List.copyOf(queued);
            queued.clear();
        }

        /** The texts the last ended batch held. */
        public List<Component> lastBatch() {
            return lastBatch;
        }
    }
}
