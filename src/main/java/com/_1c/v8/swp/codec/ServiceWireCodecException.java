/*
 * Message-only subclass of ServiceWireException that the codec, the codec factory and the format
 * throw for bad encodings or versions.
 */
package com._1c.v8.swp.codec;

import com._1c.v8.swp.ServiceWireException;

public class ServiceWireCodecException extends ServiceWireException {
    private static final long serialVersionUID = 1L;

    public ServiceWireCodecException(String message) {
        super(message);
    }
}
