/*
 * Routes endpoint traffic for one server connection. Open requests negotiate an optional
 * compression encoding, ask the handler registry for a new endpoint and answer with an
 * acknowledgement. Close requests drop the endpoint. Endpoint messages are inflated when flagged,
 * parsed with the endpoint's format and dispatched through the registry, and any reply is written
 * back. The per-endpoint compression map is the only state kept here; it is filled on open and
 * cleared on close. Failures on each path become an EndpointFailureMessage written to the same
 * channel instead of propagating.
 */
package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireFormat;
import com._1c.v8.swp.IServiceWireMessage;
import com._1c.v8.swp.compression.ICompressionSupport;
import com._1c.v8.swp.compression.ICompressionSupportFactory;
import com._1c.v8.swp.endpoints.EndpointId;
import com._1c.v8.swp.endpoints.IServiceWireEndpointFormat;
import com._1c.v8.swp.endpoints.IServiceWireEndpointMessage;
import com._1c.v8.swp.endpoints.IServiceWireHandlerRegistry;
import com._1c.v8.swp.endpoints.ServiceId;
import com._1c.v8.swp.endpoints.ServiceWireEndpointException;
import com._1c.v8.swp.messages.EndpointCloseMessage;
import com._1c.v8.swp.messages.EndpointFailureMessage;
import com._1c.v8.swp.messages.EndpointOpenAckMessage;
import com._1c.v8.swp.messages.EndpointOpenMessage;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;

/**
 * <p>
 * Хендлер конечных точек сервера. Предназначен для маршрутизации сообщений с формированными сообщениями запуска и
 * обработки сообщений конечных точек к (вернее от) соответствующему хендлеру.
 * 
 */
public class ServerEndpointHandler extends SimpleLifeCycleAwareChannelHandler
{
	private static final Logger LOGGER = Logger.getLogger(ServerEndpointHandler.class.getName());
	
	private final IServiceWireFormat wireFormat;
	private final ICompressionSupportFactory compressionFactory;
	private final IServiceWireHandlerRegistry handlerRegistry;
	/**
	 * Negotiated compression per endpoint. An entry exists only for endpoints opened with an
	 * accepted encoding, and its presence decides whether flagged payloads are inflated and
	 * replies deflated.
	 */
	private final Map<EndpointId, ICompressionSupport> endpointCompression = 
			new ConcurrentHashMap<EndpointId, ICompressionSupport>();
	

	public ServerEndpointHandler(
			IServiceWireFormat wireFormat, 
			ICompressionSupportFactory compressionFactory, 
			IServiceWireHandlerRegistry handlerRegistry)
	{
		this.wireFormat = wireFormat;
		this.compressionFactory = compressionFactory;
		this.handlerRegistry = handlerRegistry;
	}
	
	
	@Override
	public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception
	{
		// SASL events stop here and are not passed on; any outcome other than SUCCESS closes every
		// endpoint the registry holds.
		if (e instanceof SaslEvent)
		{
			SaslEvent sasl = (SaslEvent)e;
			if (sasl.getType() != SaslEvent.EventType.SUCCESS)
			{
				handlerRegistry.closeAll();
			}
		}
		else
		{
			super.handleUpstream(ctx, e);
		}
	}


	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
	{
		if (!(e.getMessage() instanceof IServiceWireMessage))
		{
			super.messageReceived(ctx, e);
			return;
		}

		IServiceWireMessage msg = (IServiceWireMessage)e.getMessage();
		switch (msg.getType())
		{
		case ENDPOINT_OPEN:
			openEndpointRequest(ctx, e.getFuture(), (EndpointOpenMessage)e.getMessage());
			break;

		case ENDPOINT_CLOSE:
			closeEndpointRequest(ctx, e.getFuture(), (EndpointCloseMessage)e.getMessage());
			break;

		case ENDPOINT_MESSAGE:
			processEndpointMessage(ctx, e.getFuture(), (EndpointMessage)e.getMessage());
			break;

		// Other wire message types are dropped here without reaching later handlers.
		default:
		}
	}
	
	
	private void openEndpointRequest(ChannelHandlerContext ctx, ChannelFuture future, EndpointOpenMessage msg)
	{
		if (LOGGER.isLoggable(Level.FINE))
		{
			LOGGER.log(Level.FINE, "Request open endpoint for service " + msg.getServiceId());
		}
		
		EndpointId endpointId = null;
		try
		{
			Map<String, Object> acceptedParameters = new HashMap<String, Object>();
			ICompressionSupport compression = null;
			Map<String, ?> requestedParameters = msg.getParameters();
			// Encoding is negotiated only when the client sent parameters and a compression
			// factory is configured. The value is echoed back as accepted only when the factory
			// returns a non-null compression, so an encoding it returns null for opens the
			// endpoint uncompressed instead of failing.
			if (requestedParameters != null && compressionFactory != null)
			{
				Object encodingVal = requestedParameters.get("endpoint.encoding");
				if (encodingVal != null && encodingVal instanceof String)
				{
					compression = compressionFactory.createCompression((String)encodingVal);
					if (compression != null)
					{
						acceptedParameters.put("endpoint.encoding", encodingVal);
					}
				}
			}
			
			// Each endpoint gets its own codec from the wire format.
			endpointId = handlerRegistry.openEndpoint(msg.getServiceId(), wireFormat.createCodec());
			if (compression != null)
			{
				// An existing entry for a freshly assigned id throws here, so the catch below
				// turns it into a failure reply.
				ICompressionSupport old = endpointCompression.put(endpointId, compression);
				if (old != null) // внутренняя ошибка
				{
					throw new IllegalStateException();
				}
			}
			
			if (LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.log(Level.FINE, MessageFormat.format(
						"Endpoint ''{0}'' successefully opened for service {1} with params {2}", 
						endpointId, msg.getServiceId(), acceptedParameters));
			}
			
			// An empty accepted map is sent as null. For example, a request without
			// endpoint.encoding gets an ack with no parameters.
			Channels.write(ctx, future, new EndpointOpenAckMessage(
					msg.getServiceId(), 
					endpointId, 
					!acceptedParameters.isEmpty() ? acceptedParameters : null));
		}
		catch (Exception e)
		{
			if (LOGGER.isLoggable(Level.FINE))
			{
				LOGGER.log(Level.FINE, "open endpoint failed for service " + msg.getServiceId());
			}
			// The failure names only the service, even when the registry had already assigned an
			// endpoint id.
			Channels.write(ctx, future, new EndpointFailureMessage(msg.getServiceId(), e));
		}
	}
	
	
	private void closeEndpointRequest(ChannelHandlerContext ctx, ChannelFuture future, EndpointCloseMessage msg)
	{
		EndpointId endpointId = msg.getEndpointId();
		ServiceId serviceId = handlerRegistry.getServiceId(endpointId);
		// Closing an endpoint the registry does not know is ignored without a reply, and a
		// successful close sends nothing back either.
		if (serviceId != null)
		{
			try
			{
				// The compression entry is removed before the registry close, so it is gone even
				// if closeEndpoint throws.
				endpointCompression.remove(endpointId);
				handlerRegistry.closeEndpoint(endpointId);
			}
			catch (Exception e)
			{
				if (LOGGER.isLoggable(Level.FINE))
				{
					LOGGER.log(Level.FINE, MessageFormat.format(
							"close endpoint ''{0}'' failed for service ''{1}''", endpointId, serviceId));
				}
				Channels.write(ctx, future, new EndpointFailureMessage(serviceId, endpointId, e));
			}
		}
	}
	
	
	// Всегда в рамках цепочки выполнения входящего сообщения
	private void processEndpointMessage(ChannelHandlerContext ctx, ChannelFuture future, EndpointMessage msg)
	{
		EndpointId endpointId = msg.getEndpointId();
		ServiceId serviceId = handlerRegistry.getServiceId(endpointId);
		// Unlike close, an unknown endpoint here is reported back, with a null service id.
		if (serviceId == null)
		{
			ServiceWireEndpointException cause = new ServiceWireEndpointException("unknown endpoint");
			Channels.write(ctx, future, new EndpointFailureMessage(null, endpointId, cause));
		}
		else
		{
			try
			{
				IServiceWireEndpointFormat endpointFormat = handlerRegistry.getServiceFormat(endpointId);
				if (endpointFormat == null) // внутренняя ошибка
				{
					throw new IllegalStateException("endpoint format not found");
				}
				
				ICompressionSupport compression = null;
				// Bit 0 of the format marks a compressed payload. If the bit is set but no
				// encoding was negotiated, compression stays null and the payload is parsed as it
				// is.
				if ((msg.getFormat() & 1) != 0)
				{
					compression = endpointCompression.get(endpointId);
				}
				
				ChannelBuffer body = msg.getPayload();
				if (body != null && compression != null)
				{
					body = compression.getInflater().inflateBuffer(body);
				}
				
				IServiceWireEndpointMessage requestMessage = endpointFormat.parseMessage(body);
				IServiceWireEndpointMessage responseMessage = 
						handlerRegistry.dispatchMessage(endpointId, requestMessage);
				
				if (responseMessage != null)
				{
					// The reply reuses the request's compression. A flagged request on an endpoint
					// with an encoding gets a format 1 reply, and an unflagged one gets format 0.
					sendMessage(ctx, future, endpointId, endpointFormat, compression, responseMessage);
				}
			}
			catch (Exception e)
			{
				if (LOGGER.isLoggable(Level.FINE))
				{
					LOGGER.log(Level.FINE, MessageFormat.format(
							"process endpoint ''{0}'' message failed for service ''{1}''", endpointId, serviceId));
				}
				// Parse, dispatch and formatting errors all end here and are reported per
				// endpoint; nothing here closes the connection.
				Channels.write(ctx, future, new EndpointFailureMessage(serviceId, endpointId, e));
			}
		}
	}
	
	
	// Всегда в рамках цепочки выполнения входящего сообщения
	private void sendMessage(
			ChannelHandlerContext ctx, 
			ChannelFuture future, 
			EndpointId endpointId, 
			IServiceWireEndpointFormat endpointFormat, 
			ICompressionSupport compression, 
			IServiceWireEndpointMessage msg) throws Exception
	{
		// The format gets bit 0 only after the body is actually deflated, matching the check in
		// processEndpointMessage.
		short format = 0;
		ChannelBuffer body = endpointFormat.formatMessage(msg);
		if (compression != null)
		{
			body = compression.getDeflater().deflateBuffer(body);
			format |= 1;
		}
		
		Channels.write(ctx, future, new EndpointMessage(endpointId, format, body));
	}

}
