package com._1c.v8.swp.compression;

import java.util.zip.DataFormatException;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Compresses and expands endpoint payloads, one whole message at a time.
 */
public interface ICompressionSupport {
    IInflater getInflater();

    IDeflater getDeflater();

    interface IInflater {
        ChannelBuffer inflateBuffer(ChannelBuffer buffer) throws DataFormatException;
    }

    interface IDeflater {
        ChannelBuffer deflateBuffer(ChannelBuffer buffer);
    }
}
