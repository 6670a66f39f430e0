// Stand-in for the content server: serves the signed, encrypted config and the sample content
// from a local folder over HTTP on 127.0.0.1; a search index "X.index" is built from the plain
// listing "X.index.txt" when asked for. Plain JDK only (no android classes). Files carry
// Last-Modified; in text files "${base}" becomes the server's http://127.0.0.1:<port>, and
// "${now}" / "${now-N}" the unix time the server started (less N seconds); each request is
// logged in requests, and its headers kept in lastRequests.
package com.ralnotor.troposphere.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ContentServer {

	public static final String CONFIG_PATH = "/config/troposphere";
	private static final String[] TEXT_SUFFIXES = {".html", ".json", ".txt", ".css", ".js", ".mustache"};
	/** "${base}", "${now}" and "${now-N}" in text files. */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(base|now(?:-(\\d+))?)}");

	private final File contentDir;
	private final int port;
	private final String shortName;
	private final String projectVersion;
	private HttpServer server;
	/** Each request answered, as "<path> <Cache-Control or -> <status>", for tests to read. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The headers of the last request for each path. */
	public final Map<String, Headers> lastRequests = new ConcurrentHashMap<>();
	private final long started = System.currentTimeMillis() / 1000;

	public ContentServer(File contentDir, int port, String shortName, String projectVersion) {
		this.contentDir = contentDir;
		this.port = port;
		this.shortName = shortName;
		this.projectVersion = projectVersion;
	}

	public String base() {
		return "http://127.0.0.1:" + port;
	}

	public ContentServer start() {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		server.createContext("/", ex -> {
			lastRequests.put(ex.getRequestURI().getPath(), ex.getRequestHeaders());
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain; charset=utf-8", ("Error: " + e).getBytes(StandardCharsets.UTF_8));
			} finally {
				String cacheControl = ex.getRequestHeaders().getFirst("Cache-Control");
				requests.add(ex.getRequestURI().getPath() + " " + (cacheControl == null ? "-" : cacheControl) + " " + ex.getResponseCode());
				ex.close();
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	private void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		if (CONFIG_PATH.equals(path)) {
			send(ex, 200, "application/octet-stream", packConfig(readText(new File(contentDir, "config.json"))));
			return;
		}
		File file = new File(contentDir, path);
		String root = contentDir.getCanonicalPath() + File.separator;
		File listing = new File(contentDir, path + ".txt");
		if (path.endsWith(".index") && listing.getCanonicalPath().startsWith(root) && listing.isFile()) {
			send(ex, 200, "application/octet-stream", buildIndex(readText(listing)));
			return;
		}
		if (!file.getCanonicalPath().startsWith(root) || !file.isFile()) {
			send(ex, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		boolean text = Arrays.stream(TEXT_SUFFIXES).anyMatch(path::endsWith);
		byte[] body = text ? readText(file).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file.toPath());
		ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
		send(ex, 200, contentType(path), body);
	}

	private String readText(File file) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		return VARIABLE.matcher(text).replaceAll(m -> Matcher.quoteReplacement("base".equals(m.group(1)) ? base()
				: Long.toString(started - (m.group(2) == null ? 0 : Long.parseLong(m.group(2))))));
	}

	private String contentType(String path) throws IOException {
		Map<String, String> types = new HashMap<>();
		types.put(".html", "text/html; charset=utf-8");
		types.put(".json", "application/json");
		types.put(".png", "image/png");
		File mapping = new File(contentDir, "content-types.json");
		if (mapping.isFile()) {
			Matcher m = Pattern.compile("\"([^\"]*)\"\\s*:\\s*\"([^\"]*)\"").matcher(readText(mapping));
			while (m.find()) {
				types.put(m.group(1), m.group(2));
			}
		}
		String best = null;
		for (String suffix : types.keySet()) {
			if (path.endsWith(suffix) && (best == null || suffix.length() > best.length())) {
				best = suffix;
			}
		}
		return best == null ? "application/octet-stream" : types.get(best);
	}

	/** "%PDF", 23 zero bytes, SHA512withRSA signature of the plain text, 16-byte IV, AES-256-CBC text. */
	private byte[] packConfig(String json) throws Exception {
		byte[] plain = json.getBytes(StandardCharsets.UTF_8);
		byte[] keyBytes = Files.readAllBytes(new File(contentDir, "stand-in-signing-key.der").toPath());
		PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
		Signature signer = Signature.getInstance("SHA512withRSA");
		signer.initSign(privateKey);
		signer.update(plain);
		byte[] sig = signer.sign();

		byte[] hash = MessageDigest.getInstance("SHA-512").digest((shortName + projectVersion + "CONFIG_KEY_SALT").getBytes(StandardCharsets.UTF_8));
		byte[] aesKey = new byte[32];
		System.arraycopy(hash, 0, aesKey, 0, 32);
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {0x25, 0x50, 0x44, 0x46}); // "%PDF"
		out.write(new byte[23]); // not read by the app
		out.write(sig);
		out.write(iv);
		out.write(cipher.doFinal(plain));
		return out.toByteArray();
	}

	/**
	 * The search index the app's FastVector reads, from a listing of "type TAB url TAB label"
	 * lines (an empty type leaves "t" out): the entries as JSON {"l","u","t"}, then the lower-case
	 * words of the labels sorted by their bytes, each with a 0 byte and its entries' positions.
	 */
	private static byte[] buildIndex(String listing) throws IOException {
		List<byte[]> entries = new ArrayList<>();
		Map<String, List<Integer>> words = new HashMap<>();
		for (String line : listing.split("\n")) {
			if (line.isBlank()) continue;
			String[] f = line.split("\t", 3);
			String label = f[2].trim();
			int n = entries.size();
			entries.add(("{\"l\":" + quote(label) + ",\"u\":" + quote(f[1]) + (f[0].isEmpty() ? "" : ",\"t\":" + f[0]) + "}").getBytes(StandardCharsets.UTF_8));
			for (String word : label.replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
				if (word.isEmpty()) continue;
				List<Integer> at = words.computeIfAbsent(word, w -> new ArrayList<>());
				if (!at.contains(n)) at.add(n);
			}
		}
		int size = 1;
		while (entries.size() - 1 >= 1L << (8 * size)) size++;
		List<byte[]> rows = new ArrayList<>();
		for (Map.Entry<String, List<Integer>> word : words.entrySet()) {
			ByteArrayOutputStream row = new ByteArrayOutputStream();
			row.write(word.getKey().getBytes(StandardCharsets.UTF_8));
			row.write(0);
			for (int at : word.getValue()) for (int b = size - 1; b >= 0; b--) row.write(at >>> (8 * b));
			rows.add(row.toByteArray());
		}
		rows.sort(Arrays::compareUnsigned);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeVector(new DataOutputStream(out), entries);
		writeVector(new DataOutputStream(out), rows);
		return out.toByteArray();
	}

	/** The count, the count + 1 offsets of the items (from the end of the offsets), the items. */
	private static void writeVector(DataOutputStream out, List<byte[]> items) throws IOException {
		out.writeInt(items.size());
		int offset = 0;
		out.writeInt(offset);
		for (byte[] item : items) out.writeInt(offset += item.length);
		for (byte[] item : items) out.write(item);
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "-" + body.length + "\"";
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.getResponseHeaders().set("ETag", etag);
		if (status == 200 && etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
			ex.sendResponseHeaders(304, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
