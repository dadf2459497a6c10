/* Stand-in for the app's own backend (the servlets under the *.example hosts), which cannot be had
 * here: an in-memory server on this machine that stores what the app sends and answers from that
 * store and from stubs/resources/seed.json. It matches on the servlet's name, whatever the host.
 * SMS goes to an outbox (printed, and readable at /stub/outbox); payment pages take no payment. */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class BackendServer implements HttpHandler {
	static final String[] MEMBER_FIELDS = { "id", "name", "country_code", "tel_no", "email", "wechat", "nickname",
			"description", "icon_path", "coin", "coin0", "admin", "registration_id", "latitude",
			"longitude" };

	/** The seed, numbers that are whole turned to Integer; a test may change it. */
	public final Map<String, Object> seed;
	final Map<Integer, Map<String, Object>> members = new LinkedHashMap<Integer, Map<String, Object>>();
	final Map<Integer, Map<String, Object>> merchants = new LinkedHashMap<Integer, Map<String, Object>>();
	final Map<Integer, Map<String, Object>> orders = new LinkedHashMap<Integer, Map<String, Object>>();
	final Map<String, Object[]> codes = new HashMap<String, Object[]>();
	final List<Map<String, Object>> outbox = new ArrayList<Map<String, Object>>();
	final Map<String, String> parentsByAddress = new HashMap<String, String>();
	final Set<Integer> verified = new HashSet<Integer>();
	final Set<Integer> scored = new HashSet<Integer>();
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private final Gson gson = new Gson();
	private HttpServer http;

	@SuppressWarnings("unchecked")
	public BackendServer() {
		seed = (Map<String, Object>) whole(Places.seed());
		for (Object m : (List<Object>) seed.get("merchants")) {
			Map<String, Object> merchant = new LinkedHashMap<String, Object>((Map<String, Object>) m);
			int id = (Integer) merchant.get("id");
			for (int i = 0; i < 5; i++) {
				merchant.put("score" + i, 0);
			}
			merchant.put("icon_path", "/images/merchant" + id + "_0.png");
			images.put("merchant" + id + "_0.png", png(new java.awt.Color(40 * id % 256, 120, 200)));
			images.put("merchant" + id + "_1.png", images.get("merchant" + id + "_0.png"));
			merchants.put(id, merchant);
		}
	}

	/** Starts on 127.0.0.1 at this port (0: any free one). */
	public static BackendServer start(int port) throws IOException {
		BackendServer server = new BackendServer();
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/", server);
		server.http.start();
		return server;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server on " + server.url() + " (run the app with -Dbrisara.server=" + server.url() + ")");
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		byte[] body = read(exchange.getRequestBody());
		System.out.println("stub server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		try {
			byte[] file = file(name, path, q, address);
			if (file != null) {
				reply(exchange, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".apk")
						? "application/vnd.android.package-archive" : "text/html; charset=utf-8", file);
				return;
			}
			List<Map<String, Object>> data = servlet(name, q, body, address);
			if (data == null) {
				reply(exchange, 404, "text/plain", ("no such page: " + path).getBytes("UTF-8"));
				return;
			}
			Map<String, Object> answer = new LinkedHashMap<String, Object>();
			answer.put("data", data);
			reply(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes("UTF-8"));
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	/** Pages and files, or null for a servlet. */
	private byte[] file(String name, String path, Map<String, String> q, String address) throws IOException {
		if (images.containsKey(name)) {
			return images.get(name);
		}
		if (name.equals("agreement.html")) {
			return text(seed.get("agreement"));
		} else if (name.equals("passenger.jsp")) {
			if (!str(q, "parent").isEmpty()) {
				parentsByAddress.put(address, q.get("parent"));
			}
			return text(seed.get("passenger_page"));
		} else if (name.equals("app.xml")) {
			return text("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update><versionCode>" + seed.get("app_version")
					+ "</versionCode></update>");
		} else if (name.equals("app.apk")) {
			return text(seed.get("apk"));
		} else if (name.equals("paypal_payment.jsp") || name.equals("paydollar_payment.jsp")) {
			return text("<html><body><p>Stand-in payment page: no payment is taken here.</p></body></html>");
		} else if (path.equals("/stub/outbox")) {
			Map<String, Object> answer = new LinkedHashMap<String, Object>();
			answer.put("data", outbox);
			return text(gson.toJson(answer));
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> servlet(String name, Map<String, String> q, byte[] body, String address) throws IOException {
		long now = System.currentTimeMillis();
		if (name.equals("LoginMemberOutboundSmsServlet")) {
			String cc = str(q, "country_code"), tel = str(q, "tel_no");
			int digits = "852".equals(cc) || "853".equals(cc) ? 8 : "86".equals(cc) ? 11 : -1;
			if (!tel.matches("[0-9]+") || (digits > 0 ? tel.length() != digits : tel.length() < 6 || tel.length() > 15)) {
				return list(map("success", 0));
			}
			Map<String, Object> member = memberByPhone(cc, tel);
			if (member == null) {
				int id = members.size() + 1;
				member = map("id", id, "name", cc + tel, "country_code", cc, "tel_no", tel, "email", str(q, "email"),
						"wechat", "", "nickname", "", "description", "", "icon_path", null, "coin", 0, "coin0", 0,
						"admin", ((List<Object>) seed.get("admins")).contains(map("country_code", cc, "tel_no", tel)) ? 1 : 0,
						"registration_id", str(q, "registration_id"));
				members.put(id, member);
			} else if (!str(q, "email").isEmpty()) {
				member.put("email", q.get("email"));
			}
			String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
			codes.put(cc + tel, new Object[] { code, now });
			outbox.add(map("tel_no", cc + tel, "text", "Your Brisara verification code is " + code, "time", now));
			System.out.println("stub server: SMS to +" + cc + tel + ": " + code);
			return list(map("success", 1, "id", member.get("id")));
		} else if (name.equals("ValidateMemberOutboundSmsServlet")) {
			String cc = str(q, "country_code"), tel = str(q, "tel_no");
			Object[] sent = codes.get(cc + tel);
			Map<String, Object> member = memberByPhone(cc, tel);
			if (sent == null || member == null || !sent[0].equals(str(q, "verification_code")) || now - (Long) sent[1] > 120000) {
				return list(map("success", 0, "coin0", 0));
			}
			int bonus = 0;
			if (verified.add((Integer) member.get("id"))) {
				String parent = str(q, "parent");
				if (!parent.equals(member.get("name")) && memberByName(parent) != null) {
					bonus = (Integer) seed.get("referral_bonus");
					member.put("coin0", (Integer) member.get("coin0") + bonus);
					member.put("parent", parent);
				}
			}
			return list(map("success", 1, "coin0", bonus));
		} else if (name.equals("SelectMemberServlet")) {
			Map<String, Object> member = q.containsKey("id") ? members.get(num(q, "id", -1))
					: memberByPhone(str(q, "country_code"), str(q, "tel_no"));
			return member == null ? list() : list(pick(member, MEMBER_FIELDS));
		} else if (name.equals("UpdateMemberServlet")) {
			Map<String, Object> member = members.get(num(q, "id", -1));
			if (member == null) {
				return list(map("success", 0));
			}
			for (String field : new String[] { "email", "wechat", "nickname", "description" }) {
				member.put(field, str(q, field));
			}
			if (q.containsKey("name")) {
				member.put("name", str(q, "name"));
			}
			return list(map("success", 1, "id", member.get("id")));
		} else if (name.equals("InsertMemberImageServlet")) {
			Map<String, Object> member = members.get(num(q, "member_id", -1));
			if (member == null || body.length == 0) {
				return list(map("success", 0));
			}
			images.put("member" + member.get("id") + "_1.png", body);
			images.put("member" + member.get("id") + "_0.png", thumbnail(body));
			member.put("icon_path", "/images/member" + member.get("id") + "_0.png");
			return list(map("success", 1, "id", member.get("id")));
		} else if (name.equals("UpdateMemberLocationServlet") || name.equals("UpdateMerchantRegistrationIdServlet")) {
			Map<String, Object> member = members.get(num(q, "id", -1));
			if (member == null) {
				return list(map("success", 0));
			}
			for (String field : new String[] { "latitude", "longitude", "registration_id" }) {
				if (q.containsKey(field)) {
					member.put(field, q.get(field));
				}
			}
			return list(map("success", 1));
		} else if (name.equals("SelectSellHistoryServlet")) {
			String parent = parentsByAddress.get(address);
			return list(parent == null ? map("success", 0) : map("success", 1, "parent", parent));
		} else if (name.equals("SelectMerchantServlet")) {
			for (Map<String, Object> merchant : merchants.values()) {
				if (merchant.get("name").equals(q.get("name"))) {
					return list(pick(merchant, "id", "name", "license", "country_code", "tel_no"));
				}
			}
			Map<String, Object> merchant = merchants.get(num(q, "id", -1));
			return merchant == null ? list() : list(pick(merchant, "id", "name", "license", "country_code", "tel_no",
					"car_type", "score0", "score1", "score2", "score3", "score4", "icon_path", "latitude", "longitude"));
		} else if (name.equals("SelectMerchantListServlet")) {
			List<Map<String, Object>> near = new ArrayList<Map<String, Object>>();
			double lat = Double.parseDouble(str(q, "latitude")), lng = Double.parseDouble(str(q, "longitude"));
			for (Map<String, Object> m : merchants.values()) {
				if (Places.km(lat, lng, Double.parseDouble((String) m.get("latitude")), Double.parseDouble((String) m.get("longitude")))
						<= fare("radius_km")) {
					near.add(pick(m, "id", "latitude", "longitude", "service_type"));
				}
			}
			return near;
		} else if (name.equals("UpdateMerchantScoreServlet")) {
			Map<String, Object> merchant = merchants.get(num(q, "id", -1));
			int score = num(q, "score", -1);
			if (merchant == null || score < 0 || score > 4) {
				return list(map("success", 0));
			}
			merchant.put("score" + score, (Integer) merchant.get("score" + score) + 1);
			List<Integer> ids = new ArrayList<Integer>(orders.keySet());
			Collections.reverse(ids);
			for (Integer id : ids) {
				Map<String, Object> order = orders.get(id);
				if (order.get("merchant_id").equals(merchant.get("id")) && order.get("merchant_status").equals(30) && scored.add(id)) {
					break;
				}
			}
			return list(map("success", 1));
		} else if (name.equals("SelectDistanceServlet")) {
			return list(quote(str(q, "from_address"), str(q, "to_address"), num(q, "service_type", 0), str(q, "booking_time"),
					str(q, "return_time"), num(q, "port", -1), num(q, "stop", 0)));
		} else if (name.equals("InsertCustomerServlet")) {
			if (!members.containsKey(num(q, "user_id", -1))) {
				return list(map("success", 0, "id", -1));
			}
			Map<String, Object> order = new LinkedHashMap<String, Object>(q);
			int id = orders.size() + 1;
			order.put("id", id);
			for (String field : new String[] { "user_id", "service_type", "port", "stop", "passenger_amount", "coin" }) {
				order.put(field, num(q, field, 0));
			}
			Map<String, Object> quote = quote(str(q, "from_region") + str(q, "from_address"), str(q, "to_region") + str(q, "to_address"),
					num(q, "service_type", 0), str(q, "booking_time"), str(q, "return_time"), num(q, "port", -1), num(q, "stop", 0));
			order.put("price_per_km", quote.get("price_per_km"));
			order.put("price_per_km_night", quote.get("price_per_km_night"));
			order.put("merchant_id", -1);
			order.put("merchant_status", -1);
			order.put("status", 0);
			order.put("create_date", now);
			orders.put(id, order);
			return list(map("success", 1, "id", id));
		} else if (name.equals("SelectCustomerServlet") || name.equals("SelectCustomerListServlet")) {
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			List<Integer> ids = new ArrayList<Integer>(orders.keySet());
			Collections.reverse(ids);
			String key = str(q, "search_key").toLowerCase(Locale.ROOT);
			for (Integer id : ids) {
				Map<String, Object> order = orders.get(id);
				long date = (Long) order.get("create_date");
				boolean match = q.containsKey("id") ? id == num(q, "id", -1)
						: q.containsKey("merchant_id") ? order.get("merchant_id").equals(num(q, "merchant_id", -2))
						: order.get("user_id").equals(num(q, "user_id", -2));
				match &= date >= Long.parseLong(str(q, "search_start_date").isEmpty() ? "0" : q.get("search_start_date"));
				match &= date <= Long.parseLong(str(q, "search_end_date").isEmpty() ? "" + Long.MAX_VALUE : q.get("search_end_date"));
				match &= key.isEmpty() || (id + " " + order.get("from_region") + " " + order.get("from_address") + " "
						+ order.get("to_region") + " " + order.get("to_address")).toLowerCase(Locale.ROOT).contains(key);
				if (match) {
					found.add(view(order));
				}
			}
			return page(found, q);
		} else if (name.equals("UpdateCustomerStatusServlet")) {
			Map<String, Object> order = orders.get(num(q, "id", -1));
			int status = num(q, "status", -1);
			if (order == null || status < 0 || status > 2) {
				return list(map("success", 0, "error_code", "001"));
			}
			order.put("status", status);
			if (status == 1) {
				order.put("paid_time", now);
			}
			return list(map("success", 1, "error_code", "000"));
		} else if (name.equals("UpdateCustomerMerchantStatusServlet")) {
			Map<String, Object> order = orders.get(num(q, "id", -1));
			int status = num(q, "status", -2);
			if (order == null || !Integer.valueOf(status).toString().matches("0|1|10|20|30|90|91")) {
				return list(map("success", 0, "error_code", "001"));
			}
			if (order.get("merchant_status").equals(90)) {
				return list(map("success", 0, "error_code", "004"));
			}
			if (status == 0) {
				if (!merchants.containsKey(num(q, "merchant_id", -1))) {
					return list(map("success", 0, "error_code", "002"));
				}
				order.put("merchant_id", num(q, "merchant_id", -1));
			}
			order.put("merchant_status", status);
			return list(map("success", 1, "error_code", "000"));
		} else if (name.equals("UseGiftServlet")) {
			Map<String, Object> gift = null;
			for (Object g : (List<Object>) seed.get("gift")) {
				if (((Map<String, Object>) g).get("id").equals(num(q, "gift_id", -1))) {
					gift = (Map<String, Object>) g;
				}
			}
			Map<String, Object> order = orders.get(num(q, "customer_id", -1));
			Map<String, Object> member = order == null ? null : members.get(order.get("user_id"));
			if (gift == null || member == null || (Integer) member.get("coin0") < (Integer) gift.get("coin")) {
				return list(map("success", 0));
			}
			member.put("coin0", (Integer) member.get("coin0") - (Integer) gift.get("coin"));
			return list(map("success", 1, "id", order.get("id")));
		} else if (name.equals("SelectGiftServlet") || name.equals("SelectRouteServlet") || name.equals("SelectNewsServlet")) {
			String key = name.equals("SelectGiftServlet") ? "gift" : name.equals("SelectRouteServlet") ? "routes" : "news";
			return page((List<Map<String, Object>>) seed.get(key), q);
		} else if (name.equals("SelectRateServlet")) {
			return list(map("rate", ((Number) seed.get("rate")).doubleValue()));
		} else if (name.equals("SelectMemberPaymentServlet")) {
			List<Map<String, Object>> paid = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> order : orders.values()) {
				if (order.get("user_id").equals(num(q, "user_id", -2)) && order.get("status").equals(1)) {
					paid.add(map("product_id", String.valueOf(order.get("service_type")), "order_id", String.valueOf(order.get("id")),
							"purchase_time", String.valueOf(order.get("paid_time"))));
				}
			}
			Collections.reverse(paid);
			return page(paid, q);
		} else if (name.equals("WechatCheckPaymentServlet")) {
			// Answers NOTPAY for every query, whatever has been paid, so a WeChat payment is never
			// seen here as done.
			return list(map("trade_state", "NOTPAY"));
		}
		return null;
	}

	/** Distance, duration and fares of a trip between two places "region" + "address". */
	@SuppressWarnings("unchecked")
	Map<String, Object> quote(String from, String to, int serviceType, String bookingTime, String returnTime, int port, int stop) {
		Places.Place a = Places.findJoined(from), b = Places.findJoined(to);
		List<String> ports = (List<String>) seed.get("ports");
		double km = 0;
		if (a != null && b != null) {
			if (port >= 0 && port < ports.size()) {
				String[] lngLat = ports.get(port).split(",");
				double lat = Double.parseDouble(lngLat[1]), lng = Double.parseDouble(lngLat[0]);
				km = Places.km(a.latitude, a.longitude, lat, lng) + Places.km(lat, lng, b.latitude, b.longitude);
			} else {
				km = Places.km(a.latitude, a.longitude, b.latitude, b.longitude);
			}
		}
		int hour = hour(bookingTime);
		boolean night = hour >= fare("night_from") || hour < fare("night_to");
		double perKm = fare("price_per_km");
		double perKmNight = fare("price_per_km_night");
		double price = (serviceType == 1 ? 2 : 1) * km * (night ? perKmNight : perKm) + stop * fare("per_stop");
		if (serviceType == 2) {
			perKm = perKmNight = fare("per_hour");
			price = perKm * (returnTime.matches("[0-9]+") ? Integer.parseInt(returnTime) : 6) + stop * fare("per_stop");
		} else if (serviceType == 3) {
			price = 0;
			for (Object r : (List<Object>) seed.get("routes")) {
				Map<String, Object> route = (Map<String, Object>) r;
				String one = "" + route.get("from_region") + route.get("from_address");
				String other = "" + route.get("to_region") + route.get("to_address");
				if (route.get("port").equals(port) && (one.equals(from) && other.equals(to) || one.equals(to) && other.equals(from))) {
					perKm = Double.parseDouble((String) route.get("day_price"));
					perKmNight = Double.parseDouble((String) route.get("night_price"));
					price = night ? perKmNight : perKm;
				}
			}
			km = price == 0 ? 0 : km;
		}
		if (km == 0) {
			price = 0;
		}
		double rate = ((Number) seed.get("rate")).doubleValue();
		boolean changed = stop > 0 && serviceType != 3;
		return map("road_distance", fmt("%.2f", km),
				"duration", String.valueOf(Math.round(km / fare("speed_kmh") * 3600)),
				"price", fmt("%.1f", price), "price_per_km", changed ? "" : fmt("%.1f", perKm),
				"price_per_km_night", changed ? "" : fmt("%.1f", perKmNight), "price_rmb", fmt("%.1f", price * rate),
				"price_per_km_rmb", fmt("%.1f", perKm * rate), "price_per_km_night_rmb", fmt("%.1f", perKmNight * rate));
	}

	/** An order as the app reads it, with its driver's details once a driver has it. */
	private Map<String, Object> view(Map<String, Object> order) {
		Map<String, Object> view = new LinkedHashMap<String, Object>(order);
		Map<String, Object> merchant = merchants.get(order.get("merchant_id"));
		if (merchant != null) {
			view.put("merchant_name", merchant.get("name"));
			view.put("merchant_tel_no", "" + merchant.get("country_code") + merchant.get("tel_no"));
			view.put("merchant_license", merchant.get("license"));
			view.put("icon_path", merchant.get("icon_path"));
		}
		view.put("score_status", order.get("merchant_status").equals(30) && !scored.contains(order.get("id")) ? 1 : 0);
		view.put("error_code", "000");
		view.remove("paid_time");
		return view;
	}

	@SuppressWarnings("unchecked")
	private double fare(String key) {
		return ((Number) ((Map<String, Object>) seed.get("fares")).get(key)).doubleValue();
	}

	private Map<String, Object> memberByPhone(String cc, String tel) {
		for (Map<String, Object> member : members.values()) {
			if (member.get("country_code").equals(cc) && member.get("tel_no").equals(tel)) {
				return member;
			}
		}
		return null;
	}

	private Map<String, Object> memberByName(String name) {
		for (Map<String, Object> member : members.values()) {
			if (member.get("name").equals(name)) {
				return member;
			}
		}
		return null;
	}

	/** The hour of "yyyy/MM/dd HH:mm", or of now for anything else. */
	private static int hour(String time) {
		if (time.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}")) {
			return Integer.parseInt(time.substring(11, 13));
		}
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		return now.get(Calendar.HOUR_OF_DAY);
	}

	/** Items start .. start + end - 1 (end is the page's size, as the app pages). */
	private static List<Map<String, Object>> page(List<Map<String, Object>> all, Map<String, String> q) {
		int start = Math.max(0, num(q, "start", 0));
		int end = num(q, "end", all.size());
		return new ArrayList<Map<String, Object>>(all.subList(Math.min(start, all.size()), Math.min(all.size(), start + Math.max(0, end))));
	}

	@SuppressWarnings("unchecked")
	private static Object whole(Object value) {
		if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
			return ((Double) value).intValue();
		} else if (value instanceof Map) {
			Map<String, Object> copy = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				copy.put(e.getKey(), whole(e.getValue()));
			}
			return copy;
		} else if (value instanceof List) {
			List<Object> copy = new ArrayList<Object>();
			for (Object item : (List<Object>) value) {
				copy.add(whole(item));
			}
			return copy;
		}
		return value;
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static Map<String, Object> pick(Map<String, Object> from, String... keys) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (String key : keys) {
			map.put(key, from.get(key));
		}
		return map;
	}

	@SafeVarargs
	private static List<Map<String, Object>> list(Map<String, Object>... items) {
		return new ArrayList<Map<String, Object>>(java.util.Arrays.asList(items));
	}

	private static String str(Map<String, String> q, String key) {
		return q.containsKey(key) ? q.get(key) : "";
	}

	private static int num(Map<String, String> q, String key, int otherwise) {
		try {
			return Integer.parseInt(q.get(key).trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	private static String fmt(String format, double value) {
		return String.format(Locale.ROOT, format, value);
	}

	private static byte[] text(Object text) throws IOException {
		return String.valueOf(text).getBytes("UTF-8");
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A thumbnail of at most 120 pixels a side, as PNG; the photo itself if it can't be read. */
	private static byte[] thumbnail(byte[] photo) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
		if (image == null) {
			return photo;
		}
		double scale = 120.0 / Math.max(image.getWidth(), image.getHeight());
		BufferedImage small = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
				Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "png", out);
		return out.toByteArray();
	}

	/** A driver's placeholder photo: one solid colour. */
	private static byte[] png(java.awt.Color color) {
		try {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(color);
			g.fillRect(0, 0, 64, 64);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

}
