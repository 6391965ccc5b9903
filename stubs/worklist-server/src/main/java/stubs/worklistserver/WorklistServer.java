/*
 * Stand-in for the web worklist server that a worklist device with an http:// address names. It is
 * not the real server: it answers every GET request from the small data file patients.xml shipped beside
 * it, keeping the <patient> elements that match the query "ID^Family^Given" at the end of the URL
 * (URL-encoded, after the last '=' or '/'; '*' as a wildcard, an empty part matches everything).
 */
package stubs.worklistserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class WorklistServer {

	private static final Pattern PATIENT = Pattern.compile("<patient>.*?</patient>", Pattern.DOTALL);

	private WorklistServer() {
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Worklist server stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Serves the worklist on 127.0.0.1 at the given port (0 for a free one).
	 */
	public static HttpServer start(int port) throws IOException {
		String data;
		try (InputStream in = WorklistServer.class.getResourceAsStream("/patients.xml")) {
			data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, data));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, String data) throws IOException {
		if (!"GET".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		String uri = exchange.getRequestURI().toString();
		String query = URLDecoder.decode(uri.substring(Math.max(uri.lastIndexOf('='), uri.lastIndexOf('/')) + 1),
				StandardCharsets.UTF_8);
		String[] keys = (query + "^^^").split("\\^", -1);
		StringBuilder result = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<patients>\n");
		Matcher matcher = PATIENT.matcher(data);
		while (matcher.find()) {
			String patient = matcher.group();
			if (matches(patient, "patientID", keys[0]) && matches(patient, "patientLastName", keys[1])
					&& matches(patient, "patientFirstName", keys[2])) {
				result.append(patient).append('\n');
			}
		}
		byte[] body = result.append("</patients>\n").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static boolean matches(String patient, String element, String key) {
		if (key.isEmpty()) {
			return true;
		}
		Matcher value = Pattern.compile("<" + element + ">(.*?)</" + element + ">").matcher(patient);
		String regex = ("\\Q" + key + "\\E").replace("*", "\\E.*\\Q");
		return value.find() && Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(value.group(1).trim()).matches();
	}
}
