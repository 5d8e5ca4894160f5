/*
 * Builds a codec for a given codec version and may throw for versions it does not support.
 */
package com._1c.v8.swp.codec;

public interface IServiceWireCodecFactory {
    IServiceWireCodec createCodec(int version) throws ServiceWireCodecException;
}
