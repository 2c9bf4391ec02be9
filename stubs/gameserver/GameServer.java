/*
 * Stand-in for the game's servers (they are not rebuilt), on the JDK's com.sun.net.httpserver,
 * on this machine only. Over HTTP (port 18080): GET serves the files of a folder, POST /order
 * answers the plug-ins' orders, POST /post answers a post with what it was sent. Over HTTPS
 * (port 18443; its certificate made by the CA of src/main/assets): POST /upload stores a
 * multipart upload in uploads/ and answers with its address, POST /post answers only a client
 * that shows a certificate of that CA.
 * Run from the project's root: java stubs/gameserver/GameServer.java [folder]
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GameServer {
	public static final int HTTP_PORT = 18080;
	public static final int HTTPS_PORT = 18443;
	private static final char[] PASSWORD = "YOUR_KEYSTORE_PASSWORD".toCharArray();
	private static final AtomicInteger orders = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "."));
		System.out.println("game server on http://127.0.0.1:" + HTTP_PORT + " and https://127.0.0.1:" + HTTPS_PORT);
	}

	public static void start(final File root) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
		http.createContext("/", ex -> {
			File file = new File(root, ex.getRequestURI().getPath());
			if (file.isFile()) {
				reply(ex, 200, Files.readAllBytes(file.toPath()));
			} else {
				reply(ex, 404, "not found".getBytes());
			}
		});
		http.createContext("/order", ex -> reply(ex, 200, order(form(new String(body(ex), StandardCharsets.UTF_8)))));
		http.createContext("/post", ex -> reply(ex, 200, body(ex)));
		http.start();

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()) {
			@Override
			public void configure(HttpsParameters params) {
				params.setWantClientAuth(true);
			}
		});
		https.createContext("/upload", ex -> {
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			byte[] body = body(ex);
			String boundary = "--" + ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
			String text = new String(body, StandardCharsets.ISO_8859_1);
			int name = text.indexOf("filename=\"") + 10;
			int start = text.indexOf("\r\n\r\n", name) + 4;
			int end = text.indexOf("\r\n" + boundary, start);
			if (name < 10 || start < 4 || end < 0) {
				reply(ex, 400, "bad upload".getBytes());
				return;
			}
			String stored = "uploads/" + query.get("user") + "_" + query.get("imgType") + "_" + text.substring(name, text.indexOf('"', name));
			File file = new File(root, stored);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), java.util.Arrays.copyOfRange(body, start, end));
			reply(ex, 200, ("http://127.0.0.1:" + HTTP_PORT + "/" + stored).getBytes());
		});
		https.createContext("/post", ex -> {
			String client;
			try {
				client = ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName();
			} catch (IOException e) {
				reply(ex, 403, "no client certificate".getBytes());
				return;
			}
			reply(ex, 200, (client + ": " + new String(body(ex), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		});
		https.start();
	}

	// a well-formed order (a product, a positive price, a user) gets an order id and the order for Alipay
	static byte[] order(Map<String, String> order) {
		String product = order.get("product_id"), name = order.get("product_name"), user = order.get("user_id");
		double price;
		try {
			price = Double.parseDouble(order.get("product_price"));
		} catch (Exception e) {
			price = 0;
		}
		if (product == null || name == null || user == null || !(price > 0)) {
			return "{\"status\":\"fail\",\"msg\":\"bad order\"}".getBytes();
		}
		String orderId = user + "-" + orders.incrementAndGet();
		String payOrder = "out_trade_no=" + orderId + "&subject=" + name + "&total_amount=" + price + "&notify_url=" + order.get("notify_url");
		return ("{\"status\":\"ok\",\"data\":{\"order_id\":\"" + json(orderId) + "\",\"channel_product_id\":\"" + json(product)
				+ "\",\"order_expand\":{\"status\":\"ok\",\"result\":\"" + json(payOrder) + "\"}}}").getBytes(StandardCharsets.UTF_8);
	}

	private static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static Map<String, String> form(String form) {
		Map<String, String> values = new HashMap<>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		return ex.getRequestBody().readAllBytes();
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore key = KeyStore.getInstance("PKCS12");
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (FileInputStream k = new FileInputStream("stubs/gameserver/server.p12");
				FileInputStream t = new FileInputStream("src/main/assets/Y2EucDEy")) {
			key.load(k, PASSWORD);
			trust.load(t, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(key, PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}
}
