// Stand-in for the site www.navhost.example, which can't be had here. From the project's root:
// java stubs/navhost/NavHost.java VERSION NOTE PACKAGE; it listens on 127.0.0.1:80.
// act=wxdhtj prints the visit and answers the nearest city of cities.csv; act=wxdhupdate offers
// release VERSION with NOTE when the app's version is older; /wxdh.apk serves PACKAGE.
package navhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavHost {
	public static void main(String[] args) throws IOException {
		String release = args[0], note = args[1].replace("\\", "\\\\").replace("\"", "\\\"");
		byte[] apk = Files.readAllBytes(Path.of(args[2]));
		List<String> cities = Files.readAllLines(Path.of("stubs/navhost/cities.csv"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/mapp/index.php", exchange -> {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String body = "{\"return\":0}";
			if ("wxdhtj".equals(query.get("act"))) {
				String cs = nearest(cities, Double.parseDouble(query.get("xpoint")), Double.parseDouble(query.get("ypoint")));
				System.out.println("visit imei=" + query.get("imei") + " xpoint=" + query.get("xpoint") + " ypoint=" + query.get("ypoint")
						+ " type=" + query.get("type") + " address=" + query.get("address") + " cs=" + cs);
				body = "{\"cs\":\"" + cs + "\"}";
			} else if (older(query.get("version"), release)) {
				String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/wxdh.apk";
				body = "{\"return\":1,\"maxVersion\":\"" + release + "\",\"content\":\"" + note + "\",\"android_url\":\""
						+ url.replace("/", "\\/") + "\"}";
			}
			send(exchange, body.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/wxdh.apk", exchange -> send(exchange, apk));
		server.start();
		System.out.println("NavHost listening on 127.0.0.1:80, offering " + release);
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		return query;
	}

	/** The id of the city nearest to the point, on the plane of longitude and latitude. */
	private static String nearest(List<String> cities, double lng, double lat) {
		String id = "";
		double best = Double.MAX_VALUE;
		for (String line : cities) {
			String[] city = line.split(",");
			if (line.startsWith("#") || city.length < 4) {
				continue;
			}
			double dx = Double.parseDouble(city[2]) - lng, dy = Double.parseDouble(city[3]) - lat;
			double squaredDistance = dx * dx + dy * dy;
			if (squaredDistance < best) {
				best = squaredDistance;
				id = city[0];
			}
		}
		return id;
	}

	/** Whether dotted version a comes before b, part by part as numbers. */
	private static boolean older(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (p != q) {
				return p < q;
			}
		}
		return false;
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
