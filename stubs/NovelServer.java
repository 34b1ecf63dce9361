/*
 * Stand-in for the app's server (apk.novellist.example), which can't be had here. It is a small
 * working replacement, not the real server: it answers the requests that HttpUtils and PingService
 * send from files that the person running it writes in DATA_DIR.
 *
 *   java stubs/NovelServer.java PORT DATA_DIR
 *
 * The app keeps its server's address; point the JVM's http.proxyHost and http.proxyPort at this
 * server, which reads the path of the absolute URL that it is sent.
 * - /chapter, /ping, /version, /notify: the JSON file named by the path and each parameter value
 *   in order, e.g. /notify?type=system&subject_id=X answers notify_system_X.json; an empty body
 *   when there is no such file.
 * - /register (POST form): appends the form to registrations.txt and answers the app's success
 *   word when it carries a subject_id, "fail" when it doesn't.
 * - any other path: the file of DATA_DIR at that path (an APK, an image), or 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NovelServer {
	/** R.string.success in the app's strings.xml */
	static final String SUCCESS = "success";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("NovelServer on 127.0.0.1:" + server.getAddress().getPort()
				+ ", data in " + args[1]);
	}

	public static HttpServer start(int port, File dataDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, dataDir.getCanonicalFile());
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange, File dataDir) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body;
		switch (path) {
		case "/register":
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try (FileWriter log = new FileWriter(new File(dataDir, "registrations.txt"), true)) {
				log.write(form + "\n");
			}
			String subjectId = param(form, "subject_id");
			body = (subjectId != null && !subjectId.isEmpty() ? SUCCESS : "fail").getBytes(StandardCharsets.UTF_8);
			break;
		case "/chapter":
		case "/ping":
		case "/version":
		case "/notify":
			StringBuilder name = new StringBuilder(path.substring(1));
			for (String pair : query == null ? new String[0] : query.split("&")) {
				name.append('_').append(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
			}
			File answer = inside(dataDir, name + ".json");
			body = answer != null && answer.isFile() ? Files.readAllBytes(answer.toPath()) : new byte[0];
			break;
		default:
			File file = inside(dataDir, path);
			if (file == null || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			body = Files.readAllBytes(file.toPath());
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** The file at name under dataDir, or null when the name leads out of it. */
	static File inside(File dataDir, String name) throws IOException {
		File file = new File(dataDir, name).getCanonicalFile();
		return file.toPath().startsWith(dataDir.toPath()) ? file : null;
	}

	static String param(String form, String key) {
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals(key)) {
				return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
			}
		}
		return null;
	}
}
