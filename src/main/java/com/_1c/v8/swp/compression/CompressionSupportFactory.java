/*
 * Picks a compression by encoding name: "deflate" yields the implementation, while any other name,
 * including null, yields null. The deflate object serves as its own inflater and deflater. Each
 * call expands or compresses one whole buffer with a fresh Inflater or Deflater. That object is
 * ended in a finally block, which frees its native memory even when the stream is malformed.
 */
package com._1c.v8.swp.compression;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Supports the encoding "deflate": each payload is one complete zlib stream of java.util.zip.
 */
public class CompressionSupportFactory implements ICompressionSupportFactory {
    public static final String DEFLATE = "deflate"; //$NON-NLS-1$

    @Override
    public ICompressionSupport createCompression(String encoding) {
        return DEFLATE.equals(encoding) ? new DeflateSupport() : null;
    }

    /**
     * Keeps no state between messages, so one instance serves any number of threads.
     */
    private static final class DeflateSupport implements ICompressionSupport, ICompressionSupport.IInflater,
            ICompressionSupport.IDeflater {

        @Override
        public IInflater getInflater() {
            return this;
        }

        @Override
        public IDeflater getDeflater() {
            return this;
        }

        @Override
        public ChannelBuffer inflateBuffer(ChannelBuffer buffer) throws DataFormatException {
            Inflater inflater = new Inflater();
            try {
                // toArray consumes every readable byte of the input, leaving its reader index at
                // the writer index.
                inflater.setInput(toArray(buffer));
                ChannelBuffer result = ChannelBuffers.dynamicBuffer();
                byte[] chunk = new byte[8192];
                // Runs until the zlib end marker is read. Input bytes after that marker are left
                // unused and dropped.
                while (!inflater.finished()) {
                    int n = inflater.inflate(chunk);
                    // When inflate produces nothing and wants more input or a preset dictionary,
                    // the stream is cut short or needs a dictionary this code never supplies, so
                    // the loop throws instead of spinning forever.
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        throw new DataFormatException("truncated deflate stream");
                    }
                    result.writeBytes(chunk, 0, n);
                }
                return result;
            } finally {
                inflater.end();
            }
        }

        @Override
        public ChannelBuffer deflateBuffer(ChannelBuffer buffer) {
            Deflater deflater = new Deflater();
            try {
                deflater.setInput(toArray(buffer));
                // finish marks the input as complete. Without it, finished would never become
                // true, and the loop would not write the final block and trailer.
                deflater.finish();
                ChannelBuffer result = ChannelBuffers.dynamicBuffer();
                byte[] chunk = new byte[8192];
                // Output larger than one 8192-byte chunk takes several passes, each appending only
                // the count deflate returned.
                while (!deflater.finished()) {
                    result.writeBytes(chunk, 0, deflater.deflate(chunk));
                }
                return result;
            } finally {
                deflater.end();
            }
        }

        private static byte[] toArray(ChannelBuffer buffer) {
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        }
    }
}
