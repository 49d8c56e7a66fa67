/*
 * Stand-in for the Wi-Fi storage reader device (UDP discovery, FTP, HTTP and WebDAV over a storage
 * folder that holds partition folders such as sda1/ and sdb1/) and for the lookup server
 * (redirect.php) that the desktop tools ask for a device's address. The servers bind --address
 * (127.0.0.1), discovery the wildcard address.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.ftpserver.FtpServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Device {
	public String name = "WiFiDataReader";
	public String address = "127.0.0.1";
	public String model = "Wi-Reader Pro";
	public int udpPort = 14675, ftpPort = 21, httpPort = 80, davPort = 8081, lookupPort = 8080;
	/** The <CMD>.chipsipcmd commands the web server got, in order, e.g. "REBOOT". */
	public final List<String> commands = new CopyOnWriteArrayList<String>();
	/** Bytes a second that one FTP transfer may move, as over a slow Wi-Fi link; 0 = no limit. */
	public int ftpRate = 0;
	/** Milliseconds discovery waits before each answer, as a device on a slow Wi-Fi link; 0 = at once. */
	public int udpDelay = 0;
	/** Size in KB that FREE_SPACE.READ gives each partition; 0 gives the size of the disk that holds it. */
	public volatile long partitionSize = 0;
	/** While a test holds it, the web server answers no command, as a device that answers late. */
	public final ReentrantLock answers = new ReentrantLock();

	final File storage;
	private DatagramSocket udp;
	private FtpServer ftp;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private ServerSocket davFront;
	private ExecutorService executor;

	public Device(File storage) {
		this.storage = storage;
	}

	public void start() throws IOException {
		InetAddress host = InetAddress.getByName(address);
		executor = Executors.newCachedThreadPool();
		lookupPort = serve(host, lookupPort, this::lookup);
		Http http = new Http(this);
		httpPort = serve(host, httpPort, http);
		davFront = new ServerSocket(davPort, 50, host);
		davPort = davFront.getLocalPort();
		int dav = serve(host, 0, new Dav(this, http));
		executor.execute(() -> front(host, dav));
		ftp = Ftp.start(this);
		// Discovery listens on the wildcard address with reuse, so stand-ins on one port each
		// answer a request sent to them all, as devices on a LAN answer a broadcast.
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(udpPort));
		udpPort = udp.getLocalPort();
		executor.execute(this::answerUdp);
	}

	/** Starts an HTTP server and gives back its port. */
	private int serve(InetAddress host, int port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", handler);
		server.setExecutor(executor);
		server.start();
		servers.add(server);
		return server.getAddress().getPort();
	}

	/**
	 * The WebDAV port. The app's URLs there start with "//" (http://<ip>:8081/ plus "/path"), and
	 * HttpServer reads "//MOUNT.READ.chipsipcmd" as a host with no path. So each connection is
	 * taken here and passed on to the WebDAV server with one leading slash, as one HTTP/1.0
	 * request, so that the server answers "Connection: close" and the next request comes anew.
	 */
	private void front(InetAddress host, int dav) {
		while (!davFront.isClosed()) {
			try {
				Socket client = davFront.accept();
				executor.execute(() -> {
					try (Socket server = new Socket(host, dav); Socket from = client) {
						InputStream in = from.getInputStream();
						ByteArrayOutputStream head = new ByteArrayOutputStream();
						for (int b; !head.toString("ISO-8859-1").endsWith("\r\n\r\n") && (b = in.read()) >= 0;)
							head.write(b);
						OutputStream out = server.getOutputStream();
						out.write(head.toString("ISO-8859-1").replaceFirst(" /+", " /").replaceFirst(" HTTP/1.1\r\n", " HTTP/1.0\r\n")
								.replaceAll("(?i)\r\nConnection:[^\r]*", "").getBytes("ISO-8859-1"));
						executor.execute(() -> {
							try {
								in.transferTo(out);
							} catch (IOException e) {
							}
						});
						server.getInputStream().transferTo(from.getOutputStream());
					} catch (IOException e) {
					}
				});
			} catch (IOException e) {
			}
		}
	}

	public void stop() {
		if (udp != null)
			udp.close();
		if (davFront != null)
			try {
				davFront.close();
			} catch (IOException e) {
			}
		if (ftp != null)
			ftp.stop();
		for (HttpServer server : servers)
			server.stop(0);
		servers.clear();
		if (executor != null)
			executor.shutdownNow();
	}

	/**
	 * 80-byte packets: byte 0 = 1, byte 2 = 0 asks who is there, byte 2 = 2 sets the address
	 * (bytes 4-7) and the name (bytes 8-23). The reply has byte 2 = 1, the address, the name and
	 * the web port at bytes 72-73, low byte first.
	 */
	private void answerUdp() {
		byte[] buf = new byte[80];
		while (!udp.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(packet);
				if (packet.getLength() < 24 || buf[0] != 1)
					continue;
				if (buf[2] == 2) {
					address = (buf[4] & 255) + "." + (buf[5] & 255) + "." + (buf[6] & 255) + "." + (buf[7] & 255);
					name = new String(buf, 8, 16).trim();
				} else if (buf[2] == 0) {
					byte[] reply = new byte[80];
					reply[0] = 1;
					reply[2] = 1;
					System.arraycopy(InetAddress.getByName(address).getAddress(), 0, reply, 4, 4);
					byte[] temp = name.getBytes();
					System.arraycopy(temp, 0, reply, 8, Math.min(temp.length, 16));
					reply[72] = (byte) httpPort;
					reply[73] = (byte) (httpPort >> 8);
					Thread.sleep(udpDelay);
					udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				if (!udp.isClosed())
					System.out.println(e);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The lookup server: a form post with ClientIP, HostName and DraroLin=1 gets OK:<address> for this device's name. */
	private void lookup(HttpExchange exchange) throws IOException {
		String host = null;
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : form.split("&"))
			if (pair.startsWith("HostName="))
				host = URLDecoder.decode(pair.substring(9), "UTF-8");
		Http.reply(exchange, name.equals(host) ? ("OK:" + address).getBytes() : new byte[0], "text/plain");
	}

	public static void main(String[] args) throws IOException {
		File storage = new File(".");
		for (int i = 0; i + 1 < args.length; i += 2)
			if (args[i].equals("--storage"))
				storage = new File(args[i + 1]);
		Device device = new Device(storage);
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			switch (args[i]) {
			case "--name": device.name = value; break;
			case "--address": device.address = value; break;
			case "--model": device.model = value; break;
			case "--udp": device.udpPort = Integer.parseInt(value); break;
			case "--ftp": device.ftpPort = Integer.parseInt(value); break;
			case "--http": device.httpPort = Integer.parseInt(value); break;
			case "--dav": device.davPort = Integer.parseInt(value); break;
			case "--lookup": device.lookupPort = Integer.parseInt(value); break;
			}
		}
		device.start();
		System.out.println("standin.Device " + device.name + " at " + device.address + " over " + storage
				+ ": udp " + device.udpPort + ", ftp " + device.ftpPort + ", http " + device.httpPort
				+ ", dav " + device.davPort + ", lookup " + device.lookupPort);
	}
}
