/*
 * Stand-in for the pay app's upgrade/download server (BaseParams.CHECKUPGRADEURL and the upgradeUrl it
 * answers), on loopback. Given a package file and that file's version, it answers the upgrade POST with
 * {"appVersion":"<version>","upgradeUrl":"<its file's URL>"} and serves the file with a Content-Length.
 * Runs point BaseParams.CHECKUPGRADEURL at upgradeCheckUrl().
 */
package com.nearme.pay.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public class UpgradeServerStub {
	private final Path apk;
	private final String version;
	private HttpServer server;

	/** The status code of the upgrade answer. */
	public volatile int status = 200;
	/** The last upgrade request: its JSON, decoded from Base64, and its headers. */
	public volatile String requestJson;
	public volatile Headers requestHeaders;

	public UpgradeServerStub(Path apk, String version) {
		this.apk = apk;
		this.version = version;
	}

	public UpgradeServerStub start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/pay/Upgrade", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requestHeaders = exchange.getRequestHeaders();
				requestJson = new String(Base64.getMimeDecoder().decode(readAll(exchange.getRequestBody())), "UTF-8");
				String answer = "{\"appVersion\":\"" + version + "\",\"upgradeUrl\":\"" + fileUrl() + "\"}";
				exchange.sendResponseHeaders(status, 0);
				write(exchange, answer.getBytes("UTF-8"));
			}
		});
		server.createContext("/pay/NearMePay.apk", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = Files.readAllBytes(apk);
				exchange.sendResponseHeaders(200, body.length);
				write(exchange, body);
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public String upgradeCheckUrl() {
		return baseUrl() + "Upgrade";
	}

	public String fileUrl() {
		return baseUrl() + "NearMePay.apk";
	}

	private String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/pay/";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private static void write(HttpExchange exchange, byte[] body) throws IOException {
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
