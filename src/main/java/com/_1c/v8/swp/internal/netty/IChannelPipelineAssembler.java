package com._1c.v8.swp.internal.netty;

import com._1c.v8.swp.IServiceWireFormat;

import org.jboss.netty.channel.ChannelPipeline;

/**
 * Channel pipeline assembler interface.
 * 
 */
public interface IChannelPipelineAssembler {

	/**
	 * It composes message handlers for the channel pipeline
	 * 
	 * @param p
	 *            composing channel pipeline
	 * @param format
	 *            message format
	 * @throws Exception
	 *             assemble processing exception
	 */
	void assemble(ChannelPipeline p, IServiceWireFormat format)
			throws Exception;

}
