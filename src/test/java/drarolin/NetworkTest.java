/*
 * Checks the UDP packets that network sends and reads, against a peer socket on loopback: open
 * points network at the peer through system properties set before network is constructed, each
 * test compares raw 80-byte packets, and close shuts both sockets after every test.
 */
package drarolin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The byte rules of network's request, set_request and reply, against a socket on loopback. */
public class NetworkTest {
	private DatagramSocket peer;
	private network net;

	@Before
	public void open() throws Exception {
		// Port 0 lets the system pick a free port, and the 5-second timeout makes a missing
		// datagram fail received() instead of hanging the test.
		peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		peer.setSoTimeout(5000);
		System.setProperty("network.address", "127.0.0.1");
		System.setProperty("network.port", String.valueOf(peer.getLocalPort()));
		net = new network();
	}

	@After
	public void close() {
		net.ds.close();
		peer.close();
	}

	private byte[] received() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[100], 100);
		peer.receive(p);
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	/**
	 * Arguments are index and value pairs over a zeroed 80-byte packet, so packet(0, 1) is byte 0
	 * = 1 followed by 79 zeros.
	 */
	private static byte[] packet(int... bytes) {
		byte[] b = new byte[80];
		for (int i = 0; i < bytes.length; i += 2)
			b[bytes[i]] = (byte) bytes[i + 1];
		return b;
	}

	@Test
	public void setRequestCarriesAddressHostGroupAndRequestClearsThem() throws Exception {
		assertTrue(net.set_request("192.168.1.2", "nas", "grp"));
		assertArrayEquals(packet(0, 1, 2, 2, 4, 192, 5, 168, 6, 1, 7, 2, 8, 'n', 9, 'a', 10, 's', 24, 'g', 25, 'r', 26, 'p'),
				received());
		assertTrue(net.request());
		assertArrayEquals(packet(0, 1), received());
	}

	@Test
	public void getResponseSkipsRequestsAndTimesOutEmpty() throws Exception {
		byte[] reply = packet(0, 1, 2, 1, 4, 127, 7, 1, 8, 'n', 72, 0x50, 73, 0x1F);
		InetAddress client = InetAddress.getLoopbackAddress();
		// Both datagrams go to loopback port 14675, where network is expected to listen; the first
		// has byte 2 = 0 and must be skipped in favour of the reply.
		peer.send(new DatagramPacket(packet(0, 1), 80, client, 14675));
		peer.send(new DatagramPacket(reply, 80, client, 14675));
		assertTrue(net.get_response());
		assertArrayEquals(reply, net.get_bufr());
		// With nothing more to read, get_response must give false and leave the buffer all zeros.
		assertFalse(net.get_response());
		assertArrayEquals(new byte[80], net.get_bufr());
	}
}
