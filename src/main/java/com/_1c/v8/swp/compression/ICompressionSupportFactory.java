package com._1c.v8.swp.compression;

public interface ICompressionSupportFactory {
    /**
     * Returns null when the encoding is not supported.
     */
    ICompressionSupport createCompression(String encoding);
}
