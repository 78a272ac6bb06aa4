/*
 * Stand-in for the app market server, used by the tests and the host run: an HTTP server on
 * 127.0.0.1:80 that answers the client's form POSTs under /cyveno/core/ (see Market) and serves
 * icons, screenshots and apks from stubs/files/ under /cyveno/files/, with byte ranges.
 * The stubs folder is the system property market.stubs, by default "stubs" in the working
 * directory (the project root). Hosts map m.university.example here through stubs/hosts.
 */
package com.cyveno.stubs.market;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MarketServer {
	private static final String CORE = "/cyveno/core/";
	private static final String MARKET = CORE + "android/market/";
	private static final String FILES = "/cyveno/files/";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");

	private static boolean started;

	private MarketServer() {
	}

	/**
	 * Starts the server once, on daemon threads. When the port is already taken, as when another
	 * class loader in this JVM started it, the server is taken to be running.
	 */
	public static synchronized void start() {
		if (started) {
			return;
		}
		File dir = new File(System.getProperty("market.stubs", "stubs"));
		Market market;
		try {
			market = new Market(dir);
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read the market data in " + dir.getAbsolutePath(), e);
		}
		// The server's dispatcher thread takes its daemon flag from the thread that starts it.
		Throwable[] failure = new Throwable[1];
		Thread starter = new Thread(() -> {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				server.createContext(CORE, exchange -> core(exchange, market));
				server.createContext(FILES, exchange -> file(exchange, new File(dir, "files")));
				server.setExecutor(Executors.newCachedThreadPool(task -> {
					Thread t = new Thread(task, "market-server");
					t.setDaemon(true);
					return t;
				}));
				server.start();
			} catch (Throwable e) {
				failure[0] = e;
			}
		}, "market-server-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while starting the market server", e);
		}
		if (failure[0] != null && !portTaken(failure[0])) {
			throw new IllegalStateException("the market server did not start", failure[0]);
		}
		started = true;
	}

	private static boolean portTaken(Throwable e) {
		for (; e != null; e = e.getCause()) {
			if (e instanceof BindException) {
				return true;
			}
		}
		return false;
	}

	private static void core(HttpExchange exchange, Market market) throws IOException {
		Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
		String path = exchange.getRequestURI().getPath();
		Json answer;
		try {
			answer = path.startsWith(MARKET) ? market.answer(path.substring(MARKET.length()), params)
					: Market.fail("未知的请求：" + path);
		} catch (RuntimeException e) {
			answer = Market.fail("服务器错误：" + e);
		}
		send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(UTF_8));
	}

	/** The fields of an application/x-www-form-urlencoded text (UTF-8). */
	private static Map<String, String> form(String text) {
		Map<String, String> params = new HashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				params.put(URLDecoder.decode(name, UTF_8), URLDecoder.decode(value, UTF_8));
			} catch (IllegalArgumentException e) {
				// a badly encoded field is left out
			}
		}
		return params;
	}

	/** A file from stubs/files, whole or the part a Range header asks for. */
	private static void file(HttpExchange exchange, File root) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String name = exchange.getRequestURI().getPath().substring(FILES.length());
		File file = new File(root, name);
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
			send(exchange, 404, "text/plain; charset=utf-8", ("no such file: " + name).getBytes(UTF_8));
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		String type = name.endsWith(".png") ? "image/png"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = RANGE.matcher(range == null ? "" : range.trim());
		if (!m.matches()) {
			send(exchange, 200, type, data);
			return;
		}
		long start = Long.parseLong(m.group(1));
		long end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
		if (start > end) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(exchange, 416, type, new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		send(exchange, 206, type, Arrays.copyOfRange(data, (int) start, (int) end + 1));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
