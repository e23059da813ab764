// Stands in for the app's own backend (the /i/... services, uploaded media, line covers, the version page on the
// app's 13 host names) and for the geocoding and directions services it calls (Baidu /geocoder, Google
// /maps/api/geocode/json and /maps/api/directions/json). Listens on 127.0.0.1:80; stubs/hosts maps every host
// name to it. Keeps its data in memory, seeded from stubs/server/backend-data.txt (the app database's line and
// city ids). Setting: -Dstub.version (the latest version the version page names, default "0").
package com.veltadex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;

public class BackendStub implements HttpHandler {

	static final String MEDIA = "http://v2.app.example/upload/";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final String[] WEATHER = {"", "晴", "多云", "阴", "阵雨", "", "", "", "小雨", "", "", "", "", "", "小雪"};
	static final String[] WINDS = {"北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"};
	static final int[] CATEGORIES = {1, 2, 3, 5, 8, 9};
	static HttpServer server;
	static boolean started;

	record City(int id, int province, String name, double lat, double lng) {}
	record Line(int id, String no, String name, int type, int parent, List<Integer> cities, List<double[]> route) {}

	final ObjectMapper json = new ObjectMapper();
	final Map<Integer, String> provinces = new HashMap<Integer, String>();
	final Map<Integer, City> cities = new LinkedHashMap<Integer, City>();
	final Map<Integer, Line> lines = new LinkedHashMap<Integer, Line>();
	final Map<Long, List<Line>> edges = new HashMap<Long, List<Line>>();
	final List<Map<String, String>> pois = new ArrayList<Map<String, String>>(), events = new ArrayList<Map<String, String>>(),
			posts = new ArrayList<Map<String, String>>(), weibos = new ArrayList<Map<String, String>>(),
			feedback = new ArrayList<Map<String, String>>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, Map<String, String>> profiles = new HashMap<String, Map<String, String>>(),
			subscriptions = new LinkedHashMap<String, Map<String, String>>();
	final Map<String, String> routeOrders = new HashMap<String, String>(), pushTimes = new HashMap<String, String>();
	int nextPost = 1;

	/** Starts the stand-in once per JVM; if 127.0.0.1:80 is taken, the server already there is used. */
	public static synchronized void start() {
		if (started)
			return;
		BackendStub stub;
		try {
			stub = new BackendStub(dataFile());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		IOException[] failed = new IOException[1];
		Thread t = new Thread(() -> { // daemon, so the server's dispatcher thread (created here) is one too
			try {
				server = HttpServer.create(new InetSocketAddress(bindAddress(), 80), 50);
				server.createContext("/", stub);
				server.setExecutor(Executors.newCachedThreadPool(r -> { Thread w = new Thread(r, "backend-stub"); w.setDaemon(true); return w; }));
				server.start();
			} catch (BindException e) {
				System.err.println("BackendStub: 127.0.0.1:80 is in use; using the server that holds it");
			} catch (IOException e) {
				failed[0] = e;
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failed[0] != null)
			throw new IllegalStateException(failed[0]);
		started = true;
	}

	/** The address the hosts file gives the app's host names (127.0.0.1 in stubs/hosts), else loopback. */
	static java.net.InetAddress bindAddress() {
		try {
			return java.net.InetAddress.getByName("v2.roadinfo.example");
		} catch (IOException e) {
			return java.net.InetAddress.getLoopbackAddress();
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("BackendStub on http://127.0.0.1:80 (version page: " + System.getProperty("stub.version", "0") + ")");
		Thread.currentThread().join();
	}

	static File dataFile() {
		String set = System.getProperty("stub.data");
		if (set != null)
			return new File(set);
		for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/server/backend-data.txt");
			if (f.isFile())
				return f;
		}
		throw new IllegalStateException("stubs/server/backend-data.txt not found; set -Dstub.data");
	}

	BackendStub(File data) throws IOException {
		List<String> rows = Files.readAllLines(data.toPath(), StandardCharsets.UTF_8);
		LocalDateTime now = LocalDateTime.now();
		for (String row : rows) {
			String[] f = row.split("\\|", -1);
			switch (f[0]) {
			case "P" -> provinces.put(Integer.valueOf(f[1]), f[2]);
			case "C" -> cities.put(Integer.valueOf(f[1]), new City(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5])));
			case "L" -> {
				List<Integer> ids = new ArrayList<Integer>();
				List<double[]> route = new ArrayList<double[]>();
				for (String c : f[6].split(" ")) {
					ids.add(Integer.valueOf(c));
					route.add(new double[] {cities.get(Integer.valueOf(c)).lat, cities.get(Integer.valueOf(c)).lng});
				}
				for (String p : f[7].split(" "))
					if (!p.isEmpty())
						route.add(new double[] {Double.parseDouble(p.split(",")[0]), Double.parseDouble(p.split(",")[1])});
				Line l = new Line(Integer.parseInt(f[1]), f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]), ids, route);
				lines.put(l.id, l);
				for (int i = 1; i < ids.size(); i++) {
					edges.computeIfAbsent(key(ids.get(i - 1), ids.get(i)), k -> new ArrayList<Line>()).add(l);
					edges.computeIfAbsent(key(ids.get(i), ids.get(i - 1)), k -> new ArrayList<Line>()).add(l);
				}
			}
			case "S" -> {
				Line l = lines.get(Integer.valueOf(f[2]));
				double[] at = at(l, f[4]);
				pois.add(map("id", f[1], "lineId", f[2], "lineNo", l.no, "lineName", l.name, "title", f[5], "description", f[6], "phone", f[7],
						"type", f[3], "lat", num(at[0]), "lng", num(at[1]), "pid", "" + nearest(at[0], at[1]).province, "score", f[8]));
			}
			case "E" -> {
				Line l = lines.get(Integer.valueOf(f[2]));
				double[] at = at(l, f[3]);
				int seg = (int) Double.parseDouble(f[3]), km = (int) (along(l, Double.parseDouble(f[3])) / 1000);
				LocalDateTime pub = now.minusHours(Integer.parseInt(f[4]));
				String section = cities.get(l.cities.get(seg)).name + "至" + cities.get(l.cities.get(Math.min(seg + 1, l.cities.size() - 1))).name + "段";
				events.add(map("id", f[1], "lineId", f[2], "title", section, "sections", section, "level", f[5], "exceptionReason", f[6],
						"trafficTip", f[7], "blockSections", l.name + "K" + km + "-K" + (km + 5), "blockedTime", pub.format(TIME),
						"expectedRecoveryTime", pub.plusHours(Integer.parseInt(f[9])).format(TIME), "pubTime", pub.format(TIME),
						"provinceId", "" + nearest(at[0], at[1]).province, "source", f[8], "x", num(at[0]), "y", num(at[1])));
			}
			case "U" -> {
				Line l = lines.get(Integer.valueOf(f[4]));
				double[] at = at(l, f[5]);
				Map<String, String> post = addPost(f[1], f[2], f[3], f[4], f[7], l.no + " " + l.name, at[0], at[1], f[8], now.minusHours(Integer.parseInt(f[6])), null);
				post.put("store", f[9]);
				post.put("uv", f[10]);
			}
			case "W" -> weibos.add(map("id", f[1], "account", f[2], "sinaId", "" + (3500000000000000L + Long.parseLong(f[1])), "content", f[4],
					"pubTime", now.minusHours(Integer.parseInt(f[3])).format(TIME)));
			default -> {}
			}
		}
	}

	public void handle(HttpExchange x) throws IOException {
		try (x) {
			byte[] body = x.getRequestBody().readAllBytes();
			Map<String, Object> p = new HashMap<String, Object>();
			decodeForm(x.getRequestURI().getRawQuery(), p);
			String type = x.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p);
			else
				decodeForm(new String(body, StandardCharsets.UTF_8), p);
			String path = x.getRequestURI().getPath();
			Object reply;
			synchronized (this) {
				reply = answer(path, p);
			}
			byte[] out;
			String mime = "application/json; charset=utf-8";
			if (reply instanceof byte[] b) {
				out = b;
				mime = path.endsWith(".png") ? "image/png" : path.endsWith(".amr") ? "audio/amr" : "image/jpeg";
			} else if (reply instanceof String s) {
				out = s.getBytes(StandardCharsets.UTF_8);
				mime = "text/plain; charset=utf-8";
			} else
				out = reply == null ? new byte[0] : json.writeValueAsBytes(reply);
			x.getResponseHeaders().set("Content-Type", mime);
			x.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
			x.getResponseBody().write(out);
		} catch (RuntimeException e) {
			e.printStackTrace();
			x.sendResponseHeaders(500, -1);
		}
	}

	Object answer(String path, Map<String, Object> p) throws IOException {
		switch (path) {
		case "/i/newEventList": {
			Line l = lines.get(i(p, "lineId2") != 0 ? i(p, "lineId2") : i(p, "lineId1"));
			if (l == null)
				return List.of();
			boolean latest = "3".equals(s(p, "type"));
			String since = latest ? "" : time(s(p, "startTime"));
			List<Map<String, String>> r = new ArrayList<Map<String, String>>();
			for (Map<String, String> e : events) {
				int on = Integer.parseInt(e.get("lineId"));
				boolean onLine = on == l.id || on == l.parent && on == i(p, "lineId1") && l.cities.contains(nearest(lat(e), lng(e)).id);
				if (onLine && e.get("pubTime").compareTo(since) > 0)
					r.add(e);
			}
			r.sort((a, b) -> b.get("pubTime").compareTo(a.get("pubTime")));
			return latest && r.size() > 20 ? r.subList(0, 20) : r;
		}
		case "/i/event":
			return find(events, s(p, "id"));
		case "/i/linePoiList": {
			Line l = lines.get(i(p, "lineId"));
			return l == null ? "error" : encode(l.route);
		}
		case "/i/servicesPoiList": {
			List<Map<String, String>> r = new ArrayList<Map<String, String>>();
			for (Map<String, String> poi : pois)
				if (poi.get("lineId").equals("" + i(p, "lineId")) && poi.get("type").equals("" + i(p, "category")))
					r.add(poi);
			return Map.of("results", r);
		}
		case "/i/nearbyServicesList": {
			double la = d(p, "lat"), ln = d(p, "lng"), km = d(p, "distance");
			int category = i(p, "category");
			List<Object> groups = new ArrayList<Object>();
			for (int c : CATEGORIES) {
				List<Map<String, String>> r = new ArrayList<Map<String, String>>();
				if (category == -1 || category == c)
					for (Map<String, String> m : c == 8 ? events : c == 9 ? posts : pois) {
						double dist = meters(la, ln, lat(m), lng(m)) / 1000;
						if ((c > 5 || m.get("type").equals("" + c)) && dist <= km) {
							Map<String, String> hit = new LinkedHashMap<String, String>(m);
							hit.put("distance", String.format(Locale.ROOT, "%.2f", dist));
							r.add(hit);
						}
					}
				r.sort(Comparator.comparingDouble(m -> Double.parseDouble(m.get("distance"))));
				groups.add(map("category", "" + c, "results", r));
			}
			return Map.of("results", groups);
		}
		case "/i/serviceInfo": {
			Map<String, String> poi = find(pois, s(p, "id"));
			return poi == null ? null : map("phone", poi.get("phone"), "score", poi.get("score"));
		}
		case "/i/userEventList": {
			List<Map<String, String>> r = new ArrayList<Map<String, String>>();
			String since = time(s(p, "startTime")), kind = s(p, "dataType");
			for (Map<String, String> m : posts)
				if (m.get("lineId").equals("" + i(p, "lineId")) && m.get("createTime").compareTo(since) > 0
						&& (kind == null || "0".equals(kind) || m.get("type").equals(kind)))
					r.add(m);
			r.sort(Comparator.comparing(m -> m.get("createTime")));
			int limit = i(p, "limit") > 0 ? i(p, "limit") : 20;
			return r.size() > limit ? r.subList(0, limit) : r;
		}
		case "/i/userEventListByUuid": {
			List<Map<String, String>> r = new ArrayList<Map<String, String>>();
			for (Map<String, String> m : posts)
				if (m.get("uuid").equals(s(p, "uuid")) && (i(p, "type") == 0 || m.get("type").equals(s(p, "type"))))
					r.add(m);
			return r;
		}
		case "/i/saveUserPhotoEvent":
		case "/i/saveUserVoiceEvent": {
			boolean photo = path.contains("Photo");
			if (!(p.get(photo ? "pic" : "voice") instanceof byte[] file) || file.length == 0 || s(p, "uuid") == null)
				return null;
			Map<String, String> post = addPost("" + nextPost, s(p, "uuid"), photo ? "1" : "2", "" + i(p, "lineId"), photo ? s(p, "content") : "",
					s(p, "address"), d(p, "lat"), d(p, "lng"), photo ? "0" : s(p, "voiceTime"), LocalDateTime.now(), file);
			if (post.get("weiboId").isEmpty())
				post.put("weiboId", Objects.toString(s(p, photo ? "weiboId" : "sinaId"), ""));
			return "success";
		}
		case "/i/addUserEventStore":
		case "/i/addUserEventUv": {
			Map<String, String> post = find(posts, s(p, "id"));
			String k = path.endsWith("Store") ? "store" : "uv";
			if (post != null)
				post.put(k, "" + (Integer.parseInt(post.get(k)) + 1));
			return "success";
		}
		case "/i/updateUserWeibo": {
			Map<String, String> who = map("weiboId", s(p, "id"), "weiboName", s(p, "n"), "weiboPhoto", s(p, "p"), "weiboAddress", s(p, "address"));
			profiles.put(s(p, "uuid"), who);
			for (Map<String, String> m : posts)
				if (m.get("uuid").equals(s(p, "uuid")))
					m.putAll(who);
			return "success";
		}
		case "/i/weatherList":
			return weather(lines.get(i(p, "lineId")));
		case "/i/weiboList": {
			List<Map<String, String>> r = new ArrayList<Map<String, String>>();
			String since = "1".equals(s(p, "type")) ? time(s(p, "startTime")) : "";
			for (Map<String, String> w : weibos)
				if (w.get("account").equals(s(p, "id")) && w.get("pubTime").compareTo(since) > 0)
					r.add(map("id", w.get("id"), "sinaId", w.get("sinaId"), "content", w.get("content"), "pubTime", w.get("pubTime")));
			r.sort((a, b) -> b.get("pubTime").compareTo(a.get("pubTime")));
			return r.size() > 20 ? r.subList(0, 20) : r;
		}
		case "/i/orderNotificationWithProvince":
		case "/i/cancelNotification": {
			if (s(p, "u") == null || !lines.containsKey(i(p, "lineId1")))
				return "error";
			String k = s(p, "u") + "/" + i(p, "lineId1");
			if (path.contains("order"))
				subscriptions.put(k, map("lineId1", s(p, "lineId1"), "lineId2", s(p, "lineId2"), "pIds", s(p, "pIds"), "type", s(p, "type")));
			else
				subscriptions.remove(k);
			return "success";
		}
		case "/i/orderNotificationListWithProvince":
			if (s(p, "u") == null || s(p, "p") == null)
				return "error";
			routeOrders.put(s(p, "u"), s(p, "p"));
			return "success";
		case "/i/pushTimeConfig":
			if (s(p, "u") == null || !Set.of("1", "2").contains(s(p, "type")))
				return "error";
			pushTimes.put(s(p, "u"), s(p, "type"));
			return "success";
		case "/i/adviceSave":
			if (s(p, "content") == null || s(p, "content").isBlank())
				return "error";
			feedback.add(map("contact", s(p, "contact"), "content", s(p, "content"), "time", LocalDateTime.now().format(TIME)));
			return "success";
		case "/v/android.html":
			return System.getProperty("stub.version", "0");
		case "/stub/state": // for tests: what the app stored here that no app call reads back
			return map("pushTimes", pushTimes, "feedback", feedback);
		case "/geocoder":
			// Only the location parameter is read, so a forward lookup by address always fails
			// here, unlike Baidu's geocoder, which accepts an address too.
			return baidu(s(p, "location"));
		case "/maps/api/geocode/json":
			// A latlng anywhere, however far from every seeded city, resolves to the nearest one,
			// and an address is found only when it names a seeded city; the answer is always a
			// single result. Google geocodes any point or address and answers ZERO_RESULTS only
			// when it finds nothing.
			return s(p, "latlng") != null ? google(place(s(p, "latlng")), true) : google(place(s(p, "address")), false);
		case "/maps/api/directions/json":
			return directions(s(p, "origin"), s(p, "destination"));
		default:
			if (path.startsWith("/upload/"))
				return files.get(path.substring(8));
			if (path.startsWith("/avatar/")) // the profile pictures the Weibo stand-in (UsersAPI) names
				return picture(100, 100, "jpg", "", false);
			if (path.startsWith("/cover/line/") && path.endsWith("@2x.png")) {
				String k = path.substring(12, path.length() - 7);
				for (Line l : lines.values())
					if (l.type == 3 ? k.equals("" + l.id) : k.equals(l.no))
						return picture(120, 80, "png", l.no, false);
			}
			return null;
		}
	}

	Map<String, String> addPost(String id, String uuid, String type, String lineId, String content, String address, double la, double ln,
			String voiceTime, LocalDateTime at, byte[] file) throws IOException {
		boolean photo = "1".equals(type);
		String name = id + (photo ? ".jpg" : ".amr");
		if (photo) {
			byte[] big = file != null ? file : picture(640, 480, "jpg", content, true);
			files.put(id + "@2x.jpg", big);
			files.put(name, file != null ? smaller(file) : picture(160, 120, "jpg", content, true));
		} else
			files.put(name, file != null ? file : amr(Integer.parseInt(voiceTime)));
		Map<String, String> post = map("id", id, "uuid", uuid, "type", type, "lineId", lineId, "content", Objects.toString(content, ""),
				"createTime", at.format(TIME), "store", "0", "address", Objects.toString(address, ""), "fileName", MEDIA + name, "lat", num(la),
				"lng", num(ln), "weiboId", "", "weiboName", "", "weiboPhoto", "", "weiboAddress", "", "voiceTime", Objects.toString(voiceTime, "0"), "uv", "0");
		if (profiles.containsKey(uuid))
			post.putAll(profiles.get(uuid));
		posts.add(post);
		nextPost = Math.max(nextPost, Integer.parseInt(id) + 1);
		return post;
	}

	/** Three days of weather for every city of the line, computed from the city's latitude, the date and the city. */
	List<Map<String, String>> weather(Line l) throws IOException {
		List<Map<String, String>> r = new ArrayList<Map<String, String>>();
		if (l == null)
			return r;
		LocalDate today = LocalDate.now();
		for (int n = 0; n < l.cities.size(); n++) {
			City c = cities.get(l.cities.get(n));
			List<Map<String, String>> days = new ArrayList<Map<String, String>>();
			for (int k = 0; k < 3; k++) {
				LocalDate day = today.plusDays(k);
				int h = new Random(c.id * 100003L + day.toEpochDay()).nextInt(100), code = h < 40 ? 1 : h < 65 ? 2 : h < 80 ? 3 : h < 92 ? 4 : 8;
				long t = Math.round(16 + 12 * Math.sin(2 * Math.PI * (day.getDayOfYear() - 105) / 365.0) - 0.6 * (c.lat - 30) + h % 5 - 2 - (code > 3 ? 3 : 0));
				if (t <= 0 && code > 3)
					code = 14;
				days.add(map("weatherTime", day.toString(), "dayWeather", WEATHER[code], "dayTemperature", "" + t,
						"dayWind", WINDS[h % 8] + (1 + h % 4) + "级", "dayWeatherType", "" + code));
			}
			r.add(map("id", "" + ((today.toEpochDay() - LocalDate.of(2000, 1, 1).toEpochDay()) * 1000 + c.id), "level", "" + (n + 1),
					"cityName", c.name, "createTime", today.toString(), "weather", json.writeValueAsString(days)));
		}
		return r;
	}

	Map<String, Object> baidu(String location) {
		City c = place(location);
		if (c == null)
			return map("status", "INVALID_PARAMETERS", "result", List.of());
		// District, street, street number and business stay empty and cityCode is always 0, where
		// Baidu's reverse geocoder fills them in for the point it is given.
		Map<String, Object> parts = map("province", province(c), "city", c.name + "市", "district", "", "street", "", "street_number", "");
		return map("status", "OK", "result", map("location", map("lng", c.lng, "lat", c.lat), "formatted_address", address(c), "business", "",
				"addressComponent", parts, "cityCode", 0));
	}

	Map<String, Object> google(City c, boolean reverse) {
		if (c == null)
			return map("status", "ZERO_RESULTS", "results", List.of());
		String road = c.name + "市区";
		for (Line l : lines.values())
			if (l.cities.contains(c.id) && l.type == 1) {
				road = l.no + l.name;
				break;
			}
		List<Object> parts = new ArrayList<Object>();
		// The address components and the result carry no types arrays, which Google's geocoder
		// includes on both, so a reader can only go by position; for a reverse lookup the order is
		// road, city, city name, province, country.
		for (String name : reverse ? List.of(road, c.name + "市", c.name, province(c), "中国") : List.of(c.name, province(c), "中国"))
			parts.add(map("long_name", name, "short_name", name));
		Map<String, Object> result = map("formatted_address", "中国" + address(c), "address_components", parts,
				"geometry", map("location", map("lat", c.lat, "lng", c.lng)));
		return map("status", "OK", "results", List.of(result));
	}

	/** A route over the seeded lines: Dijkstra from the city nearest the origin to the one nearest the destination. */
	Map<String, Object> directions(String origin, String destination) {
		// Only origin and destination are read, each snapped to its nearest seeded city or matched
		// by city name, and the route runs from city centre to city centre along seeded lines;
		// Google follows the real road network and honours parameters such as mode, waypoints and
		// language.
		City from = place(origin), to = place(destination);
		if (from == null || to == null)
			return map("status", "NOT_FOUND", "routes", List.of());
		Map<Integer, Double> dist = new HashMap<Integer, Double>();
		Map<Integer, Integer> prev = new HashMap<Integer, Integer>();
		PriorityQueue<double[]> queue = new PriorityQueue<double[]>(Comparator.comparingDouble(a -> a[1]));
		dist.put(from.id, 0.0);
		queue.add(new double[] {from.id, 0});
		while (!queue.isEmpty()) {
			double[] q = queue.poll();
			int a = (int) q[0];
			if (q[1] > dist.get(a))
				continue;
			for (City b : cities.values()) {
				if (!edges.containsKey(key(a, b.id)))
					continue;
				double nd = q[1] + meters(cities.get(a), b);
				if (nd < dist.getOrDefault(b.id, Double.MAX_VALUE)) {
					dist.put(b.id, nd);
					prev.put(b.id, a);
					queue.add(new double[] {b.id, nd});
				}
			}
		}
		// Two ends that snap to the same city give ZERO_RESULTS, where Google still returns a
		// short route between two points in one city.
		if (from == to || !dist.containsKey(to.id))
			return map("status", "ZERO_RESULTS", "routes", List.of());
		LinkedList<Integer> path = new LinkedList<Integer>();
		for (Integer c = to.id; c != null; c = prev.get(c))
			path.addFirst(c);
		String[] no = new String[path.size() - 1];
		Line[] on = new Line[no.length];
		for (int e = 0; e < no.length; e++) { // keep the line in use; else take the one that runs on longest
			int best = -1;
			for (Line l : edges.get(key(path.get(e), path.get(e + 1)))) {
				int run = 0;
				if (e > 0 && l.no.equals(no[e - 1]))
					run = Integer.MAX_VALUE;
				else
					while (e + run < no.length && carries(path.get(e + run), path.get(e + run + 1), l.no))
						run++;
				if (run > best) {
					best = run;
					on[e] = l;
					no[e] = l.no;
				}
			}
		}
		List<Object> steps = new ArrayList<Object>();
		List<double[]> points = new ArrayList<double[]>();
		double[] start = point(origin), end = point(destination);
		long total = 0;
		// The drive from the origin to its snapped city is a straight-line distance, counted only
		// from 100 m up, where Google measures it along roads; an origin 5 km from its nearest
		// city adds a 5000 m first step to the total.
		if (start != null && meters(start[0], start[1], from.lat, from.lng) >= 100) {
			long m = Math.round(meters(start[0], start[1], from.lat, from.lng));
			points.add(start);
			total += m;
			steps.add(step(start[0], start[1], m, "从起点驶向<b>" + from.name + "</b>"));
		}
		for (int e = 0; e < no.length;) {
			int s = e;
			long m = 0;
			for (; e < no.length && no[e].equals(no[s]); e++)
				m += Math.round(meters(cities.get(path.get(e)), cities.get(path.get(e + 1))));
			City a = cities.get(path.get(s));
			total += m;
			steps.add(step(a.lat, a.lng, m, "沿<b>" + no[s] + "</b>/<b>" + on[s].name + "</b>行驶至<b>" + cities.get(path.get(e)).name + "</b>"));
		}
		for (Integer c : path)
			points.add(new double[] {cities.get(c).lat, cities.get(c).lng});
		if (end != null && meters(to.lat, to.lng, end[0], end[1]) >= 100) {
			long m = Math.round(meters(to.lat, to.lng, end[0], end[1]));
			points.add(end);
			total += m;
			steps.add(step(to.lat, to.lng, m, "驶离高速，到达目的地"));
		}
		// Duration assumes a steady 90 km/h, where Google estimates it road by road: 180000 m
		// gives 120 minutes, the text 2小时0分钟 and a value of 7200 seconds.
		long minutes = Math.round(total / 1000.0 / 90 * 60);
		// The distance text is whole kilometres in Chinese whatever language is asked for; for
		// example, 123456 m gives 123 公里.
		Map<String, Object> leg = map("distance", map("text", String.format("%,d 公里", Math.round(total / 1000.0)), "value", total),
				"duration", map("text", (minutes >= 60 ? minutes / 60 + "小时" : "") + minutes % 60 + "分钟", "value", minutes * 60),
				"start_address", address(from), "end_address", address(to), "steps", steps);
		return map("status", "OK", "routes", List.of(map("legs", List.of(leg), "overview_polyline", map("points", encode(points)),
				"summary", String.join("/", new LinkedHashSet<String>(Arrays.asList(no))))));
	}

	boolean carries(int a, int b, String lineNo) {
		for (Line l : edges.get(key(a, b)))
			if (l.no.equals(lineNo))
				return true;
		return false;
	}

	/**
	 * A step carries only its start location, distance and instructions; Google's steps also have
	 * end_location, duration, travel_mode and a polyline of their own.
	 */
	static Map<String, Object> step(double lat, double lng, long m, String text) {
		return map("start_location", map("lat", lat, "lng", lng), "distance", map("text", String.format("%.1f 公里", m / 1000.0), "value", m),
				"html_instructions", text);
	}

	/** A city from "lat,lng" (the nearest one) or from its name (spaces and a trailing 市 dropped). */
	City place(String text) {
		if (text == null)
			return null;
		double[] at = point(text);
		if (at != null)
			return nearest(at[0], at[1]);
		String name = text.trim().replaceAll("市$", "");
		for (City c : cities.values())
			if (c.name.equals(name))
				return c;
		return null;
	}

	static double[] point(String text) {
		Matcher m = Pattern.compile("\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*").matcher(text == null ? "" : text);
		return m.matches() ? new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))} : null;
	}

	City nearest(double lat, double lng) {
		City best = null;
		for (City c : cities.values())
			if (best == null || meters(lat, lng, c.lat, c.lng) < meters(lat, lng, best.lat, best.lng))
				best = c;
		return best;
	}

	String province(City c) {
		String p = provinces.getOrDefault(c.province, "");
		return p + (Set.of(11, 12, 31, 50).contains(c.province) ? "市" : "省");
	}

	String address(City c) {
		return Set.of(11, 12, 31, 50).contains(c.province) ? province(c) : province(c) + c.name + "市";
	}

	/** The point at a position along the line's route ("5.3": 30% of the way from point 5 to point 6). */
	static double[] at(Line l, String pos) {
		double v = Double.parseDouble(pos);
		int s = Math.min((int) v, l.route.size() - 1), e = Math.min(s + 1, l.route.size() - 1);
		double f = v - (int) v;
		double[] a = l.route.get(s), b = l.route.get(e);
		return new double[] {Math.round((a[0] + (b[0] - a[0]) * f) * 1e4) / 1e4, Math.round((a[1] + (b[1] - a[1]) * f) * 1e4) / 1e4};
	}

	static double along(Line l, double pos) {
		double m = 0;
		for (int k = 0; k < (int) pos && k + 1 < l.route.size(); k++)
			m += meters(l.route.get(k)[0], l.route.get(k)[1], l.route.get(k + 1)[0], l.route.get(k + 1)[1]);
		double[] p = at(l, "" + pos), s = l.route.get(Math.min((int) pos, l.route.size() - 1));
		return m + meters(s[0], s[1], p[0], p[1]);
	}

	/** Google's encoded polyline at 1e5, latitude first: what Util.decodePoly reads. */
	static String encode(List<double[]> points) {
		StringBuilder sb = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long a = Math.round(p[0] * 1e5), b = Math.round(p[1] * 1e5);
			for (long v : new long[] {a - lastLat, b - lastLng}) {
				v = v < 0 ? ~(v << 1) : v << 1;
				for (; v >= 0x20; v >>= 5)
					sb.append((char) ((0x20 | (v & 0x1f)) + 63));
				sb.append((char) (v + 63));
			}
			lastLat = a;
			lastLng = b;
		}
		return sb.toString();
	}

	/** Haversine with the app's earth radius (Constant.gps2m). */
	static double meters(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.toRadians(lat1 - lat2), b = Math.toRadians(lng1 - lng2);
		return 2 * 6378137 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(b / 2), 2)));
	}

	static double meters(City a, City b) {
		return meters(a.lat, a.lng, b.lat, b.lng);
	}

	static double lat(Map<String, String> m) {
		return Double.parseDouble(m.containsKey("x") ? m.get("x") : m.get("lat"));
	}

	static double lng(Map<String, String> m) {
		return Double.parseDouble(m.containsKey("y") ? m.get("y") : m.get("lng"));
	}

	static byte[] picture(int w, int h, String format, String label, boolean road) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(road ? new Color(135, 190, 235) : new Color(0, 110, 60));
		g.fillRect(0, 0, w, h);
		if (road) {
			g.setColor(new Color(90, 150, 70));
			g.fillRect(0, h / 2, w, h / 2);
			g.setColor(Color.DARK_GRAY);
			g.fillPolygon(new int[] {w / 2 - w / 20, w / 2 + w / 20, w * 9 / 10, w / 10}, new int[] {h / 2, h / 2, h, h}, 4);
		} else {
			g.setColor(new Color(200, 30, 30));
			g.fillRect(0, 0, w, h / 4);
		}
		g.setColor(Color.WHITE);
		try {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 3));
			g.drawString(label == null ? "" : label, w / 10, h * 3 / 4);
		} catch (Throwable noFonts) {
			// a machine without fonts gets the picture without its label
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	static byte[] smaller(byte[] jpeg) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(jpeg));
			int w = Math.min(320, src.getWidth()), h = src.getHeight() * w / src.getWidth();
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			img.createGraphics().drawImage(src, 0, 0, w, h, null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		} catch (Exception notAnImage) {
			return jpeg;
		}
	}

	/** AMR-NB of the given length: the file header, then 50 NO_DATA frames a second. */
	static byte[] amr(int seconds) {
		byte[] b = new byte[6 + 50 * Math.max(seconds, 1)];
		Arrays.fill(b, (byte) 0x7C);
		System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 6);
		return b;
	}

	static void decodeForm(String form, Map<String, Object> p) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** multipart/form-data: text parts in their own charset (default UTF-8), file parts as bytes. */
	static void multipart(byte[] body, String boundary, Map<String, Object> p) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head), data = part.substring(head + 4);
			if (data.endsWith("\r\n"))
				data = data.substring(0, data.length() - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers), cs = Pattern.compile("charset=([\\w-]+)").matcher(headers);
			if (!name.find())
				continue;
			byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
			p.put(name.group(1), headers.contains("filename=") ? bytes : new String(bytes, cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8));
		}
	}

	/** A time parameter, as the form decodes it; none when absent. */
	static String time(String t) {
		return t == null ? "" : t;
	}

	static String s(Map<String, Object> p, String k) {
		return p.get(k) instanceof String v ? v : null;
	}

	static int i(Map<String, Object> p, String k) {
		try {
			return Integer.parseInt(s(p, k).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static double d(Map<String, Object> p, String k) {
		try {
			return Double.parseDouble(s(p, k).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String num(double v) {
		return String.valueOf(v);
	}

	static long key(int a, int b) {
		return a * 100000L + b;
	}

	static Map<String, String> find(List<Map<String, String>> list, String id) {
		for (Map<String, String> m : list)
			if (m.get("id").equals(id))
				return m;
		return null;
	}

	@SuppressWarnings("unchecked")
	static <V> Map<String, V> map(Object... kv) {
		Map<String, V> m = new LinkedHashMap<String, V>();
		for (int k = 0; k < kv.length; k += 2)
			m.put((String) kv[k], (V) kv[k + 1]);
		return m;
	}
}
