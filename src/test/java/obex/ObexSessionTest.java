package obex;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The client side of a PUT against a peer that keeps packets at the smallest size, 255 bytes. */
public class ObexSessionTest {
	@Test
	public void aNameThatFillsTheFirstPacketStillSendsTheBody() throws Exception {
		// the peer: CONNECT accepted with 255-byte packets, CONTINUE twice, then SUCCESS
		final InputStream peer = new SequenceInputStream(Collections.enumeration(Arrays.asList(
				new ByteArrayInputStream(new byte[] { (byte) 0xA0, 0, 7, 0x10, 0, 0, (byte) 0xFF }), new ByteArrayInputStream(new byte[] { (byte) 0x90, 0, 3 }),
				new ByteArrayInputStream(new byte[] { (byte) 0x90, 0, 3 }), new ByteArrayInputStream(new byte[] { (byte) 0xA0, 0, 3 }))));
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		final ObexSession session = new ObexSession(peer, sent);
		session.connect(null);
		final StringBuilder name = new StringBuilder();
		// 122 UTF-16 characters plus a 2-byte terminator and a 3-byte header make a 249-byte name
		// header; with the 3-byte packet header that is 252 of 255 bytes, leaving no room for body
		// bytes in the first packet.
		while (name.length() < 122)
			name.append('n');
		assertTrue(session.put(new ByteArrayInputStream("hello".getBytes(StandardCharsets.US_ASCII)), name.toString(), -1, null, null, null));
		// ISO_8859_1 maps every byte to one character, so the body can be searched for in the raw
		// bytes.
		assertTrue(new String(sent.toByteArray(), StandardCharsets.ISO_8859_1).contains("hello"));
	}
}
