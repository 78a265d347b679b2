/*
 * Checks that SocketAddressInfo splits "ip:port:password" into its three parts and throws for two
 * parts, four parts or a port that is not a number.
 */
package com.welrarix.gutil.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welrarix.gutil.socket.exports.beans.SocketAddressInfo;

import org.junit.Test;

/** "ip:port:password" addresses. */
public class SocketAddressInfoTest {

	@Test
	public void parsesIpPortAndPasswordAndRefusesOtherForms() throws Exception {
		SocketAddressInfo address = new SocketAddressInfo("127.0.0.1:9300:secret");
		assertEquals("127.0.0.1", address.getIp());
		assertEquals(9300, address.getPort());
		assertEquals("secret", address.getPassword());

		for (String wrong : new String[] { "127.0.0.1:9300", "127.0.0.1:9300:secret:more", "127.0.0.1:port:secret" }) {
			try {
				new SocketAddressInfo(wrong);
				// AssertionError is not an Exception, so a form that parses fails the test.
				fail("parsed " + wrong);
			} catch (Exception expected) {
			}
		}
	}
}
