/*
 * Rebuilds whole frames from TCP chunks of any size. A two-state machine collects the 8-byte
 * length prefix in head, then copies the declared number of body bytes into a new dynamic buffer.
 * Once the body is complete, it fires that buffer upstream with the prefix included. The state
 * lives in instance fields across messageReceived calls, so one instance must serve only one
 * channel.
 */
package com.welrarix.gutil.socket.code;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class GPIPFullPacket extends SimpleChannelUpstreamHandler {
	/**
	 * The header buffer has a fixed size of 8, so writableBytes() gives how many prefix bytes are
	 * still missing.
	 */
	private ChannelBuffer head = ChannelBuffers.buffer(8);
	private ChannelBuffer packet;
	// number of body bytes still expected for the current packet
	private int packet_remaining;
	// 1 = reading the 8-byte length header, 2 = reading the packet body
	private int state = 1;

	@Override
	public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
		ChannelBuffer msg = (ChannelBuffer) e.getMessage();

		// One chunk can hold the end of one frame and the start of several more. The state-2 check
		// directly after read_head lets a prefix and its body from the same chunk be handled in
		// one pass.
		while (msg.readable()) {
			if (state == 1) {
				read_head(ctx, msg);
			}

			if (state == 2) {
				read_body(ctx, msg);
			}
		}
	}

	private void read_head(final ChannelHandlerContext ctx, final ChannelBuffer msg) {
		int head_writeable = head.writableBytes();

		// For a partial prefix, such as 3 bytes, those bytes are stored and the next chunk
		// supplies the remaining 5.
		if (msg.readableBytes() >= head_writeable) {
			head.writeBytes(msg, head_writeable);
			head.readerIndex(0);
			int control_len = head.readInt();
			int data_len = head.readInt();
			if (control_len < 0 || data_len < 0) {
				ctx.getChannel().close();
				throw new IllegalArgumentException("incorrect length, control_len=" + control_len + ", data_len=" + data_len + ", localAddress:" + ctx.getChannel().getLocalAddress() + ", remoteAddress:" + ctx.getChannel().getRemoteAddress());
			}
			// The length is computed in long so that two large lengths are rejected instead of
			// overflowing.
			long packet_len = 8L + control_len + data_len;
			if (packet_len > Integer.MAX_VALUE) {
				ctx.getChannel().close();
				throw new IllegalArgumentException("incorrect length, control_len=" + control_len + ", data_len=" + data_len + ", localAddress:" + ctx.getChannel().getLocalAddress() + ", remoteAddress:" + ctx.getChannel().getRemoteAddress());
			}
			packet = ChannelBuffers.dynamicBuffer();
			packet_remaining = control_len + data_len;
			head.readerIndex(0);
			// The prefix is copied into the packet so that the next handler receives the complete
			// frame it expects.
			packet.writeBytes(head);
			head.clear();
			state = 2;
		} else {
			head.writeBytes(msg);
		}
	}

	private void read_body(final ChannelHandlerContext ctx, final ChannelBuffer msg) {
		int available = msg.readableBytes();
		// For example, with 10 bytes remaining and a 25-byte chunk, 10 bytes are taken, the packet
		// is fired, and the loop reads the other 15 as the next prefix. A zero-length body fires
		// at once, even when the chunk is used up.
		if (available >= packet_remaining) {
			packet.writeBytes(msg, packet_remaining);
			Channels.fireMessageReceived(ctx, packet);
			packet = null;
			packet_remaining = 0;
			state = 1;
		} else {
			packet.writeBytes(msg);
			packet_remaining -= available;
		}
	}
}
