/*
 * Custom channel event reporting the outcome of SASL authentication, built only through the
 * success, failure and cleanup factories.
 */
package com._1c.v8.swp.internal.netty;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.Channels;

public final class SaslEvent implements ChannelEvent {
    public enum EventType {
        SUCCESS, FAILURE, CLEANUP;
    }

    private final Channel channel;
    private final ChannelFuture future;
    private final EventType type;
    /**
     * Only failure events carry a cause; success and cleanup leave it null.
     */
    private final Throwable cause;

    public static SaslEvent success(Channel channel) {
        return new SaslEvent(EventType.SUCCESS, channel, null);
    }

    /**
     * Declared to return ChannelEvent, so callers that need getType must cast.
     */
    public static ChannelEvent cleanup(Channel channel) {
        return new SaslEvent(EventType.CLEANUP, channel, null);
    }

    public static SaslEvent failure(Channel channel, Throwable cause) {
        return new SaslEvent(EventType.FAILURE, channel, cause);
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    @Override
    public ChannelFuture getFuture() {
        return future;
    }

    public EventType getType() {
        return type;
    }

    public Throwable getCause() {
        return cause;
    }

    private SaslEvent(EventType type, Channel channel, Throwable cause) {
        this.type = type;
        this.channel = channel;
        // The event's future is always an already succeeded one for the channel, so anything
        // waiting on it continues at once.
        this.future = Channels.succeededFuture(channel);
        this.cause = cause;
    }
}
