/*
 * Stand-in for the app maker's server, which can't be had here. It serves the files of its folder
 * (the menu and billing items menu.json / menu_<country>.json, apn/<country>.json, version.txt,
 * images) to GET, with "{server}" in .json files replaced by its own address, and keeps every
 * form POSTed to it (reports and log lines): in memory and as a line of received.txt in its folder.
 * Run: java -cp target/classes com.zalneren.server.AppServer [port] [folder]
 */
package com.zalneren.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppServer implements HttpHandler {

	private final File mFolder;
	private final HttpServer mServer;
	private final List<Map<String, String>> mReceived = new ArrayList<>();

	public AppServer(int port, File folder) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/", this);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File folder = new File(args.length > 1 ? args[1] : "stubs/server-files");
		AppServer server = new AppServer(port, folder);
		server.start();
		System.out.println("Serving " + folder.getAbsolutePath() + " at " + server.getBaseUrl());
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public File getFolder() {
		return mFolder;
	}

	public String getBaseUrl() {
		return "http://localhost:" + mServer.getAddress().getPort();
	}

	/**
	 * The forms received so far, oldest first, each as its field names and values.
	 */
	public synchronized List<Map<String, String>> getReceived() {
		return new ArrayList<>(mReceived);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		int status = HttpURLConnection.HTTP_OK;
		if ("POST".equals(exchange.getRequestMethod())) {
			String body = new String(readAll(exchange), StandardCharsets.UTF_8);
			receive(body);
			reply = "ok".getBytes(StandardCharsets.UTF_8);
		} else {
			File file = new File(mFolder, exchange.getRequestURI().getPath());
			if (file.isFile() && file.getCanonicalPath().startsWith(mFolder.getCanonicalPath())) {
				reply = Files.readAllBytes(file.toPath());
				if (file.getName().endsWith(".json")) {
					reply = new String(reply, StandardCharsets.UTF_8).replace("{server}", getBaseUrl())
							.getBytes(StandardCharsets.UTF_8);
				}
			} else {
				status = HttpURLConnection.HTTP_NOT_FOUND;
				reply = "not found".getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.sendResponseHeaders(status, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private synchronized void receive(String body) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		mReceived.add(form);
		System.out.println("Received " + form);
		Files.write(new File(mFolder, "received.txt").toPath(), (form + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
