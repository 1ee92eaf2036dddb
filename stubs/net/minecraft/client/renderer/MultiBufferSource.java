// Stand-in for Minecraft's MultiBufferSource: vertex buffers (nothing is drawn).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        /**
         * Empty here; Minecraft's endBatch draws the buffered vertices.
         */
        public void endBatch() {
        }
    }
}
