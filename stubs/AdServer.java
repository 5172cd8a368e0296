/*
 * A stand-in for the ADvantage ad server, not the real one: it serves the ads of a small data
 * file on this machine so that the app and its tests can run. JDK only; run it from the
 * project's root as   java stubs/AdServer.java PORT [ADS_FILE]   (port 0 takes a free one).
 *
 *   GET  /ad?site=&zone=&...        a banner: the HTML of the zone's ad, or a page that holds
 *                                   the empty pixel where the zone has none
 *   GET  /video?site=&type=&zone=   a video ad: clip URL, link, impression-count URL,
 *                                   click-count URL and the URL-encoded message, a line each;
 *                                   nothing where the zone has none
 *   GET  /count?zone=               counts an impression
 *   GET  /click?zone=               counts a click and sends it on to the ad's link
 *   POST /upload                    takes the camera's upload; answers with the bytes received
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

	static final String EMPTY_PIXEL = "adserver_empty_pixel.gif";
	static final List<String[]> ads = new ArrayList<>();
	static final Map<String, Integer> counts = new HashMap<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/ads.txt"))) {
			if (!line.isBlank() && !line.startsWith("#")) ads.add(line.split("\t"));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", AdServer::handle);
		server.start();
		System.out.println("Ad server listening on port " + server.getAddress().getPort());
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
		}
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		String path = exchange.getRequestURI().getPath();
		String zone = query.get("zone");
		String answer = "";
		String[] ad;
		switch (path) {
		case "/ad":
			ad = find(query.get("site"), zone, false);
			System.out.println("banner " + zone + ": " + (ad == null ? "none" : ad[4]));
			answer = ad == null
				? "<html><body><img src=\"" + base + EMPTY_PIXEL + "\" width=\"1\" height=\"1\"></body></html>"
				: "<html><body style=\"margin:0\"><a href=\"" + base + "click?zone=" + enc(ad[1]) + "\">"
					+ "<div style=\"background:#FFCC00;color:#000000;padding:8px\">" + ad[4] + "</div></a>"
					+ "<img src=\"" + base + "count?zone=" + enc(ad[1]) + "\" width=\"1\" height=\"1\"></body></html>";
			break;
		case "/video":
			ad = find(query.get("site"), zone, true);
			System.out.println("video " + zone + ": " + (ad == null ? "none" : ad[2]));
			if (ad != null) {
				answer = ad[2] + "\n" + ad[3] + "\n" + base + "count?zone=" + enc(zone) + "\n" + base + "click?zone=" + enc(zone) + "\n" + enc(ad[4]) + "\n";
			}
			break;
		case "/count":
			count("impression", zone);
			break;
		case "/click":
			count("click", zone);
			ad = find(null, zone, null);
			if (ad != null) {
				exchange.getResponseHeaders().set("Location", ad[3]);
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
				return;
			}
			break;
		case "/upload":
			int received = exchange.getRequestBody().readAllBytes().length;
			System.out.println("upload: " + received + " bytes");
			answer = "received " + received + " bytes";
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", path.equals("/ad") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The first ad of the site and zone that is a video ad or a banner; null matches any. */
	static String[] find(String site, String zone, Boolean video) {
		for (String[] ad : ads) {
			if ((site == null || ad[0].equals(site)) && (zone == null || ad[1].equals(zone)) && (video == null || video != ad[2].equals("-"))) return ad;
		}
		return null;
	}

	static void count(String what, String zone) {
		String key = what + " " + zone;
		counts.merge(key, 1, Integer::sum);
		System.out.println(key + ": " + counts.get(key));
	}

	static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}
}
