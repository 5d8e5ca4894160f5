/*
 * Builds a ServiceWireCodec only for codec version 1, the value of CODEC_VERSION. Any other
 * version throws, and ServiceWireFormat.createCodec passes the failure to its caller.
 */
package com._1c.v8.swp.codec;

import com._1c.v8.swp.ProtocolConstants;

/**
 * Knows one codec version, {@link ProtocolConstants#CODEC_VERSION}.
 */
public class ServiceWireCodecFactory implements IServiceWireCodecFactory {
    @Override
    public IServiceWireCodec createCodec(int version) throws ServiceWireCodecException {
        if (version != ProtocolConstants.CODEC_VERSION) {
            throw new ServiceWireCodecException("unsupported codec version " + version);
        }
        return new ServiceWireCodec();
    }
}
