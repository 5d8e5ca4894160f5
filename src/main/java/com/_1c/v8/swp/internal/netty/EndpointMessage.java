/*
 * Carries one endpoint message: the target EndpointId, a short format code and the payload buffer,
 * all fixed at construction and returned as given by the getters.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.messages.MessageType;

import org.jboss.netty.buffer.ChannelBuffer;

public class EndpointMessage implements IServiceWireMessage {

	private final EndpointId endpointId;
	private final short format;
	private final ChannelBuffer buffer;

	public EndpointMessage(EndpointId id, short format, ChannelBuffer buffer) {
		this.endpointId = id;
		this.format = format;
		this.buffer = buffer;
	}

	@Override
	public String toString() {
		// Reports the readable byte count at the time of the call, which shrinks as the payload's
		// reader index advances; a null id or buffer makes this throw.
		return MessageType.ENDPOINT_MESSAGE + "[endpoint=" //$NON-NLS-1$
			+ endpointId.toString() + ", payload=" //$NON-NLS-1$
			+ buffer.readableBytes() + " bytes]"; //$NON-NLS-1$
	}

	@Override
	public MessageType getType() {
		return MessageType.ENDPOINT_MESSAGE;
	}

	public EndpointId getEndpointId() {
		return endpointId;
	}

	public short getFormat() {
		return format;
	}

	public ChannelBuffer getPayload() {
		return buffer;
	}

}
