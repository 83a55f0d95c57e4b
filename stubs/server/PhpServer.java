package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the app's PHP server: add.php and earn.php on this machine, the pages kept in memory,
 * and page.png, the placeholder picture of every page. Start it from the project's root.
 */
public class PhpServer implements HttpHandler {
	private final List<HashMap<String, String>> pages = new ArrayList<>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new PhpServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(8765);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2)
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if (path.equals("/add.php")) {
			if ("remove".equals(form.get("action"))) {
				for (Iterator<HashMap<String, String>> it = pages.iterator(); it.hasNext(); )
					if (it.next().get("url").equals(form.get("url")))
						it.remove();
			} else {
				pages.add(form);
			}
			body = "ok".getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/earn.php")) {
			String image = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/page.png";
			StringBuilder json = new StringBuilder("[");
			for (HashMap<String, String> page : pages) {
				if (!page.get("id").equals(form.get("id")))
					json.append(json.length() > 1 ? "," : "").append("{\"image\":").append(quote(image))
							.append(",\"text\":").append(quote(page.get("title"))).append(",\"url\":").append(quote(page.get("url"))).append("}");
			}
			body = json.append("]").toString().getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/page.png")) {
			body = Files.readAllBytes(Paths.get("stubs/server/page.png"));
		} else {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
