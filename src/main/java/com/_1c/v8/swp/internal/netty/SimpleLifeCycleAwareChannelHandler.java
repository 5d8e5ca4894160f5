package com._1c.v8.swp.internal.netty;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.LifeCycleAwareChannelHandler;
import org.jboss.netty.channel.SimpleChannelHandler;

/**
 * A SimpleChannelHandler that keeps its context from the moment it is added, so that calls from
 * outside the pipeline can write through it.
 */
public class SimpleLifeCycleAwareChannelHandler extends SimpleChannelHandler
        implements LifeCycleAwareChannelHandler {

    protected volatile ChannelHandlerContext context;

    @Override
    public void beforeAdd(ChannelHandlerContext ctx) throws Exception {
        this.context = ctx;
    }

    @Override
    public void afterAdd(ChannelHandlerContext ctx) throws Exception {
    }

    @Override
    public void beforeRemove(ChannelHandlerContext ctx) throws Exception {
    }

    @Override
    public void afterRemove(ChannelHandlerContext ctx) throws Exception {
    }
}
