/*
 * Stand-in for the statistics collector, the outside server at
 * http://sdk.stats-collector.example:8080/rk.js that SendDataService uploads to.
 * It is not that server: it answers every GET /rk.js with 200 and prints each hit
 * on one line, its values as sent (URL-encoded). Run it with: java stubs/StatsCollector.java <port>
 * and point the JVM that runs the SDK at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class StatsCollector {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		// a proxy request names the absolute URL: the server still routes it by its path
		server.createContext("/rk.js", exchange -> {
			Map<String, String> params = new LinkedHashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(eq < 0 ? pair : pair.substring(0, eq),
						eq < 0 ? "" : pair.substring(eq + 1));
			}
			System.out.println("p=" + params.get("p") + " | a=" + params.get("a") + " | s=" + params.get("s")
					+ " | m=" + params.get("m") + " | k=" + params.get("k"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Statistics collector stand-in listening on port " + port);
	}
}
