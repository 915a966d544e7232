package com.lannoria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the game's server (not rebuilt here): a small HTTP server on this machine that
 * serves the offline pay data, keeps and prints the reports it gets, and answers update checks
 * from a data file, serving the APK placeholder and the resource delta.
 */
public class GameServer {

	public static final int PORT = 18080;
	private static final String BASE = "http://127.0.0.1:" + PORT + "/";

	/** What the server received, one line a request: "METHOD path {params}". */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** The data folder: pay.json, update.properties, game.apk and the delta's files in res/. */
	public static File data = new File(System.getProperty("game.server.data", "stubs/server/data"));
	/** The update data file; a test or script may point it at another one. */
	public static File updateData = new File(data, "update.properties");

	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", GameServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> params = decode(query);
		String line = exchange.getRequestMethod() + " " + path + " " + params;
		received.add(line);
		System.out.println("server received: " + line);
		byte[] reply;
		try {
			reply = answer(path, params);
		} catch (IOException e) {
			reply = null;
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		}
		exchange.close();
	}

	private static byte[] answer(String path, Map<String, String> params) throws IOException {
		switch (path) {
		case "/offline/pay":
			return Files.readAllBytes(new File(data, "pay.json").toPath());
		case "/offline/report":
		case "/report":
			return "{\"ret\":1}".getBytes(StandardCharsets.UTF_8);
		case "/update/apk":
			return apkAnswer(params.get("apkVersion")).getBytes(StandardCharsets.UTF_8);
		case "/update/res":
			return resAnswer(params.get("gameVersion")).getBytes(StandardCharsets.UTF_8);
		case "/download/game.apk":
			return Files.readAllBytes(new File(data, "game.apk").toPath());
		case "/download/res.zip":
			return zip(new File(data, "res"));
		default:
			return null;
		}
	}

	private static Properties update() throws IOException {
		Properties update = new Properties();
		InputStreamReader in = new InputStreamReader(new FileInputStream(updateData), StandardCharsets.UTF_8);
		update.load(in);
		in.close();
		return update;
	}

	/** Below apk.required the update is required, below apk.version recommended. */
	static String apkAnswer(String apkVersion) throws IOException {
		Properties update = update();
		String latest = update.getProperty("apk.version");
		String status = "NONE";
		if (compare(apkVersion, update.getProperty("apk.required")) < 0) {
			status = "NECESSARY";
		} else if (compare(apkVersion, latest) < 0) {
			status = "NOTIFY";
		}
		return "{\"status\":\"" + status + "\",\"version\":\"" + latest + "\",\"message\":\""
				+ update.getProperty("apk.message") + "\",\"url\":\"" + BASE + "download/game.apk\"}";
	}

	/** A game version below res.gameVersion gets the delta, with res.status. */
	static String resAnswer(String gameVersion) throws IOException {
		Properties update = update();
		String latest = update.getProperty("res.gameVersion");
		String status = compare(gameVersion, latest) < 0 ? update.getProperty("res.status") : "NONE";
		return "{\"status\":\"" + status + "\",\"gameVersion\":\"" + latest + "\",\"url\":\"" + BASE
				+ "download/res.zip\"}";
	}

	/** Compares dotted versions number by number; a missing number counts as 0. */
	static int compare(String a, String b) {
		String[] x = String.valueOf(a).split("\\.");
		String[] y = String.valueOf(b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(number(x, i), number(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		addFiles(zip, dir, "");
		zip.close();
		return bytes.toByteArray();
	}

	private static void addFiles(ZipOutputStream zip, File dir, String prefix) throws IOException {
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				addFiles(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}

	private static Map<String, String> decode(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query == null || query.isEmpty()) {
			return params;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}
}
