/*
 * Stand-in for the device's web server: the storage folder's files (with Range), <image>.thu as a
 * scaled-down copy of the image, and the <CMD>.chipsipcmd commands answered from its own state.
 */
package standin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Dispatches each request by its decoded path. FILE_LIST.chipsipcmd goes to Category.list. Any
 * other .chipsipcmd name is appended to device.commands, waits until no one holds device.answers,
 * and gets command()'s text wrapped in <html>. Every other path is served from the storage folder,
 * and a missing <image>.thu is built by thumbnail from the image it names. Commands read
 * partitions and sizes from the storage folder, and the flash map, seeded from the device name, is
 * written by <KEY>=<value>.SET and read back by <KEY>.FLASH.READ. The static reply, send and
 * thumbnail also answer Dav's requests, where a null body or a path that is not a file gives 404.
 */
class Http implements HttpHandler {
	private final Device device;
	/** The flash settings, each value as FLASH.READ gives it (strings quoted, spaces as "\ "). */
	private final Map<String, String> flash = new ConcurrentHashMap<String, String>();

	Http(Device device) {
		this.device = device;
		flash.put("USER_NAME", "\"\"");
		flash.put("USER_PASSWORD", "\"\"");
		flash.put("WLAN0_SSID", flashValue(device.name));
		flash.put("WLAN0_ENCRYPT", "0");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String command = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").trim();
		if (command.equals("/FILE_LIST.chipsipcmd")) {
			reply(exchange, Category.list(device.storage, exchange.getRequestURI().getRawQuery()), "text/xml");
			return;
		}
		if (command.endsWith(".chipsipcmd")) {
			String name = command.substring(1, command.length() - ".chipsipcmd".length());
			device.commands.add(name);
			device.answers.lock();
			device.answers.unlock();
			String text = command(name);
			reply(exchange, text == null ? null : ("<html>" + text + "</html>").getBytes("UTF-8"), "text/html");
			return;
		}
		File file = new File(device.storage, exchange.getRequestURI().getPath());
		String name = file.getName();
		if (!file.exists() && name.endsWith(".thu"))
			reply(exchange, thumbnail(new File(file.getParentFile(), name.substring(0, name.length() - 4))), "image/jpeg");
		else
			send(exchange, file);
	}

	/** The text between <html> and </html>, lines joined by <br>; null for an unknown command. */
	private String command(String command) {
		if (command.equals("MOUNT.READ"))
			return String.join("<br>", partitions());
		if (command.equals("FREE_SPACE.READ")) {
			String text = "FREE_SPACE<br>Filesystem 1K-blocks Used Available Mounted";
			for (String partition : partitions()) {
				File folder = new File(device.storage, partition);
				long total = device.partitionSize > 0 ? device.partitionSize : folder.getTotalSpace() / 1024;
				long free = Math.min(total, folder.getUsableSpace() / 1024);
				text += "<br>/dev/" + partition + " " + total + " " + (total - free) + " " + free + " /mnt/" + partition;
			}
			return text;
		}
		if (command.equals("VSTR"))
			return device.model;
		if (command.equals("CONF_SAVING") || command.equals("REBOOT"))
			return "OK";
		if (command.endsWith(".FLASH.READ")) {
			String key = command.substring(0, command.length() - ".FLASH.READ".length());
			return key + "=" + flash.getOrDefault(key, "\"\"");
		}
		int index = command.indexOf('=');
		if (command.endsWith(".SET") && index > 0) {
			flash.put(command.substring(0, index), flashValue(command.substring(index + 1, command.length() - ".SET".length())));
			return "OK";
		}
		return null;
	}

	private static String flashValue(String value) {
		return value.matches("\\d+") ? value : "\"" + value.replace(" ", "\\ ") + "\"";
	}

	/** The partition folders in the storage folder, e.g. sda1 and sdb1. */
	private List<String> partitions() {
		List<String> list = new ArrayList<String>();
		File[] folders = device.storage.listFiles(File::isDirectory);
		if (folders != null)
			for (File folder : folders)
				list.add(folder.getName());
		Collections.sort(list);
		return list;
	}

	/** A JPEG at most 160 pixels wide and high, or null when the file is not an image. */
	static byte[] thumbnail(File image) throws IOException {
		BufferedImage source = image.isFile() ? ImageIO.read(image) : null;
		if (source == null)
			return null;
		double scale = Math.min(1, 160.0 / Math.max(source.getWidth(), source.getHeight()));
		int width = Math.max(1, (int) (source.getWidth() * scale)), height = Math.max(1, (int) (source.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = thumb.createGraphics();
		graphics.drawImage(source, 0, 0, width, height, null);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		return out.toByteArray();
	}

	/** Sends the body, or 404 when it is null. */
	static void reply(HttpExchange exchange, byte[] body, String type) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	/** Sends a file, or the part a "Range: bytes=start-[end]" header asks for; HEAD gets the headers only. */
	static void send(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			reply(exchange, null, null);
			return;
		}
		long length = file.length(), start = 0, end = length - 1;
		int code = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] ends = range.substring(6).split("-", 2);
			if (ends[0].isEmpty()) {
				start = Math.max(0, length - Long.parseLong(ends[1]));
			} else {
				start = Long.parseLong(ends[0]);
				if (!ends[1].isEmpty())
					end = Math.min(end, Long.parseLong(ends[1]));
			}
			if (start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		long left = end - start + 1;
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(left));
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(code, left == 0 ? -1 : left);
		try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
			in.skipNBytes(start);
			byte[] buffer = new byte[65536];
			for (int count; left > 0 && (count = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= count)
				out.write(buffer, 0, count);
		}
	}
}
