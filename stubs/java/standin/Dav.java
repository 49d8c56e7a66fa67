/*
 * Stand-in for the device's WebDAV server (admin/admin): HEAD, PROPFIND (depth 0 or 1, path-only
 * hrefs), GET with Range, PUT (from the offset of a "Range: bytes=N-" header), DELETE, MOVE and
 * MKCOL over the storage folder. Runs of slashes in a path count as one, and a file's path with a
 * trailing slash is not found; <dir>/.thumbnail/<image> is a scaled-down copy of the image. Wrong
 * credentials always get 401. A request without any is asked to log in, except GET (players and
 * image loaders fetch plain URLs) and PUT (sardine logs in anew for each request and cannot send
 * its upload stream a second time). The web server's <CMD>.chipsipcmd commands are answered here
 * too.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class Dav implements HttpHandler {
	private static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
	private final Device device;
	private final Http http;

	Dav(Device device, Http http) {
		this.device = device;
		this.http = http;
	}

	public void handle(HttpExchange exchange) throws IOException {
		// In WebDAV mode the app sends its commands to http://<ip>:8081/ like its other requests.
		if (exchange.getRequestURI().getPath().endsWith(".chipsipcmd")) {
			http.handle(exchange);
			return;
		}
		String method = exchange.getRequestMethod();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null ? !method.equals("GET") && !method.equals("PUT") : !authorization.equals(AUTHORIZATION)) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"WebDAV\"");
			status(exchange, 401);
			return;
		}
		String path = path(exchange.getRequestURI().toString());
		File file = new File(device.storage, path);
		if (path.endsWith("/") && file.isFile())
			status(exchange, 404);
		else if (method.equals("GET") && !file.exists() && file.getParentFile().getName().equals(".thumbnail"))
			Http.reply(exchange, Http.thumbnail(new File(file.getParentFile().getParentFile(), file.getName())), "image/jpeg");
		else if ((method.equals("GET") || method.equals("HEAD")) && !file.isDirectory())
			Http.send(exchange, file);
		else if (method.equals("HEAD"))
			status(exchange, 200);
		else if (method.equals("PROPFIND"))
			propfind(exchange, path, file);
		else if (method.equals("PUT"))
			put(exchange, file);
		else if (method.equals("DELETE"))
			status(exchange, file.exists() && delete(file) ? 204 : 404);
		else if (method.equals("MKCOL"))
			status(exchange, file.exists() ? 405 : file.mkdir() ? 201 : 409);
		else if (method.equals("MOVE"))
			move(exchange, file);
		else
			status(exchange, 405);
	}

	/** The decoded path of a raw URI path, e.g. "//sda1/a%20b" gives "/sda1/a b". */
	private static String path(String raw) {
		return URI.create(raw.replaceAll("/+", "/")).getPath();
	}

	private static void status(HttpExchange exchange, int code) throws IOException {
		exchange.sendResponseHeaders(code, -1);
		exchange.close();
	}

	private void propfind(HttpExchange exchange, String path, File file) throws IOException {
		if (!file.exists() || path.endsWith("/") && !file.isDirectory()) {
			status(exchange, 404);
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
		String folder = path.endsWith("/") ? path : path + "/";
		entry(xml, file.isDirectory() ? folder : path, file);
		File[] children = file.listFiles();
		if (children != null && !"0".equals(exchange.getRequestHeaders().getFirst("Depth")))
			for (File child : children)
				entry(xml, folder + child.getName() + (child.isDirectory() ? "/" : ""), child);
		byte[] body = xml.append("</D:multistatus>\n").toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(207, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void entry(StringBuilder xml, String path, File file) throws IOException {
		String href = URLEncoder.encode(path, "UTF-8").replace("+", "%20").replace("%2F", "/");
		xml.append("<D:response><D:href>").append(href).append("</D:href><D:propstat><D:prop><D:getlastmodified>")
				.append(DATE.format(Instant.ofEpochMilli(file.lastModified()))).append("</D:getlastmodified>");
		if (file.isDirectory()) {
			xml.append("<D:resourcetype><D:collection/></D:resourcetype>");
		} else {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			xml.append("<D:resourcetype/><D:getcontentlength>").append(file.length()).append("</D:getcontentlength><D:getcontenttype>")
					.append(type == null ? "application/octet-stream" : type).append("</D:getcontenttype>");
		}
		xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
	}

	private static void put(HttpExchange exchange, File file) throws IOException {
		if (!file.getParentFile().isDirectory() || file.isDirectory()) {
			status(exchange, 409);
			return;
		}
		long start = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes="))
			start = Long.parseLong(range.substring(6, range.indexOf('-')));
		boolean existed = file.exists();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"); InputStream in = exchange.getRequestBody()) {
			out.setLength(Math.min(start, out.length()));
			out.seek(out.length());
			byte[] buffer = new byte[65536];
			for (int count; (count = in.read(buffer)) > 0;)
				out.write(buffer, 0, count);
		}
		status(exchange, existed ? 204 : 201);
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		return file.delete();
	}

	/** Moves to the Destination header's path; "Overwrite: F" keeps an existing target. */
	private void move(HttpExchange exchange, File file) throws IOException {
		String destination = exchange.getRequestHeaders().getFirst("Destination");
		File target = new File(device.storage, path(URI.create(destination).getRawPath()));
		boolean existed = target.exists();
		if (!file.exists())
			status(exchange, 404);
		else if (existed && "F".equals(exchange.getRequestHeaders().getFirst("Overwrite")))
			status(exchange, 412);
		else
			status(exchange, (!existed || delete(target)) && file.renameTo(target) ? (existed ? 204 : 201) : 409);
	}
}
