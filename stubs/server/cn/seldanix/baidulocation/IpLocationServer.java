/*
 * Stand-in for the IP-location web API that BaiduLoc asks (GET /location/ip):
 * a local HTTP server that answers in that API's JSON shape from a table of
 * places keyed by the caller's address. The app reaches it through the JVM's
 * proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=port()).
 */
package cn.seldanix.baidulocation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

public class IpLocationServer {

	public static class Place {
		final String province, city, cityCode, district, street, streetNumber;
		final double x, y; // longitude, latitude

		public Place(String province, String city, String city_code, String district,
				String street, String street_number, double longitude, double latitude) {
			this.province = province;
			this.city = city;
			this.cityCode = city_code;
			this.district = district;
			this.street = street;
			this.streetNumber = street_number;
			this.x = longitude;
			this.y = latitude;
		}
	}

	private final HttpServer mServer;

	public IpLocationServer(final Map<String, Place> places) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/location/ip", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
				byte[] body = answer(places.get(caller), caller).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		mServer.start();
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private static String answer(Place place, String caller) {
		try {
			JSONObject json = new JSONObject();
			if (place == null) {
				json.put("status", 1);
				json.put("message", "no location known for " + caller);
				return json.toString();
			}
			JSONObject detail = new JSONObject();
			detail.put("province", place.province);
			detail.put("city", place.city);
			detail.put("city_code", place.cityCode);
			detail.put("district", place.district);
			detail.put("street", place.street);
			detail.put("street_number", place.streetNumber);
			JSONObject point = new JSONObject();
			point.put("x", String.valueOf(place.x));
			point.put("y", String.valueOf(place.y));
			JSONObject content = new JSONObject();
			content.put("address", place.province + place.city);
			content.put("address_detail", detail);
			content.put("point", point);
			json.put("status", 0);
			json.put("address", "CN|" + place.province + "|" + place.city);
			json.put("content", content);
			return json.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
