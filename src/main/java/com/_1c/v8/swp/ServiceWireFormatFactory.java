/*
 * Checks the protocol version a peer asks for and builds a ServiceWireFormat from the codec
 * factory and resolver given at construction. Every format it creates shares those two objects.
 * The codec version passes through unchecked here.
 */
package com._1c.v8.swp;

import com._1c.v8.core.IThrowableResolver;
import com._1c.v8.swp.codec.IServiceWireCodecFactory;

/**
 * Knows one protocol version, {@link ProtocolConstants#PROTOCOL_VERSION}. The codec version is
 * checked when the format creates its codec.
 */
public class ServiceWireFormatFactory implements IServiceWireFormatFactory {
    private final IServiceWireCodecFactory codecFactory;
    private final IThrowableResolver throwableResolver;

    public ServiceWireFormatFactory(IServiceWireCodecFactory codecFactory, IThrowableResolver throwableResolver) {
        this.codecFactory = codecFactory;
        this.throwableResolver = throwableResolver;
    }

    @Override
    public IServiceWireFormat createFormat(int protocolVersion, int codecVersion) throws ServiceWireException {
        // PROTOCOL_VERSION is 1, so a peer asking for version 2 gets "unsupported protocol version
        // 2".
        if (protocolVersion != ProtocolConstants.PROTOCOL_VERSION) {
            throw new ServiceWireException("unsupported protocol version " + protocolVersion);
        }
        return new ServiceWireFormat(codecFactory, codecVersion, throwableResolver);
    }
}
