/*
 * Checks the GPIP codec in-process and the server's reaction to bad framing over a raw socket.
 * GPIPEncoder encodes two messages, which are joined and fed in four uneven slices to a
 * DecoderEmbedder chaining GPIPFullPacket and GPIPDecoder. Both messages must come out whole and
 * in order, with nothing after them. A raw write whose length field is negative must make the
 * server close the connection.
 */
package com.welrarix.gutil.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welrarix.gutil.socket.code.GPIPDecoder;
import com.welrarix.gutil.socket.code.GPIPEncoder;
import com.welrarix.gutil.socket.code.GPIPFullPacket;
import com.welrarix.gutil.socket.exports.beans.GPIPMessage;

import java.io.DataOutputStream;
import java.net.Socket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.Test;

/** The GPIP framing and codec. */
public class WireFormatTest extends SocketFixture {

	@Test
	public void messagesSurviveReadsThatSplitAndMergeThem() throws Exception {
		GPIPMessage first = message("100", "first content");
		first.getMessageHeader().put("key", "value");
		GPIPMessage second = message("100", "second");
		ChannelBuffer wire = ChannelBuffers.wrappedBuffer(encode(first), encode(second));

		DecoderEmbedder<GPIPMessage> decoder = new DecoderEmbedder<GPIPMessage>(new GPIPFullPacket(), new GPIPDecoder());
		// Inside the length head, inside the protobuf header, across both messages, the rest.
		int[] cuts = { 3, 20, wire.readableBytes() - 4, wire.readableBytes() };
		int from = 0;
		for (int cut : cuts) {
			decoder.offer(wire.slice(from, cut - from));
			from = cut;
		}

		// The header key and content must survive, as well as the ids.
		assertSame(first, decoder.poll());
		assertSame(second, decoder.poll());
		assertNull(decoder.poll());
	}

	@Test
	public void aNegativeLengthClosesTheChannel() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(5000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// DataOutputStream writes -1 as a four-byte big-endian int, followed by another
			// four-byte zero.
			out.writeInt(-1);
			out.writeInt(0);
			out.flush();
			// read returns -1 only on close; the 5000 ms timeout turns a server that never closes
			// into an exception rather than a hang.
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	private static ChannelBuffer encode(GPIPMessage message) {
		EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<ChannelBuffer>(new GPIPEncoder());
		encoder.offer(message);
		// The embedder holds the encoded buffer after offer, and poll takes it out.
		return encoder.poll();
	}

	private static void assertSame(GPIPMessage expected, GPIPMessage actual) throws Exception {
		assertEquals(expected.getMessageType(), actual.getMessageType());
		assertEquals(expected.getMessageId(), actual.getMessageId());
		assertEquals(expected.getOriginalMessageId(), actual.getOriginalMessageId());
		assertEquals(expected.getMessageHeader().get("key"), actual.getMessageHeader().get("key"));
		assertEquals(new String(expected.getMessageContent(), "UTF-8"), new String(actual.getMessageContent(), "UTF-8"));
	}
}
