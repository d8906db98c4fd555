/*
 * Stand-in for the public weather service and the time page, for the tests and the start.
 *
 * A small HTTP server on 127.0.0.1 at the port of the weather.serviceURL property, which also gives
 * the service's path; weather.timeURL gives the time page's path. It answers weather,
 * forecast/daily and forecast with the XML elements and attributes that DataReceiveNParse reads,
 * built from the request's lat, lon, units and cnt and from the weather set for that place (404 for
 * a place with none, 429 past the calls allowed), and the time page with
 * <time>yyyy-MM-dd HH:mm:ss</time> in UTC.
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class WeatherServer implements AutoCloseable {
	/**
	 * The weather at a place: temperatures in Celsius, sky text, its condition number (as 500)
	 * and icon (as "10d"), cloud amount in percent and its text, wind speed in m/s and its text,
	 * sunrise and sunset in UTC, and how many days of forecast it holds (daily answers give at
	 * most that many days, hourly ones eight 3-hour slots a day).
	 */
	public record Place(double temp, double min, double max, String text, int number, String icon,
			int clouds, String cloudText, double wind, String windName, LocalTime sunrise, LocalTime sunset,
			int days) {}

	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final Map<String, Place> places = new ConcurrentHashMap<>();
	private final AtomicInteger requests = new AtomicInteger();
	private final AtomicInteger callsLeft = new AtomicInteger(Integer.MAX_VALUE);
	private final URI service = URI.create(System.getProperty("weather.serviceURL"));
	private final String timePath = URI.create(System.getProperty("weather.timeURL")).getPath();
	private final HttpServer server;

	public WeatherServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", service.getPort()), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public void setPlace(String lat, String lon, Place place) {
		places.put(key(lat, lon), place);
	}

	/** The key's calls left to the weather service; past them it answers 429, as for a key over its rate. */
	public void allowCalls(int calls) {
		// This count only falls and never refills, where the public service's rate limit resets
		// over time.
		callsLeft.set(calls);
	}

	/** How many requests have come in, to any page. */
	public int requests() {
		return requests.get();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private static String key(String lat, String lon) {
		return Double.parseDouble(lat) + "," + Double.parseDouble(lon);
	}

	private void answer(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		String path = exchange.getRequestURI().getPath();
		LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
		String body = null;
		int status = 404;
		if (path.equals(timePath)) {
			body = "<time>" + now.format(TIME) + "</time>";
		} else if (path.startsWith(service.getPath()) && callsLeft.getAndDecrement() <= 0) {
			status = 429;
		} else if (path.startsWith(service.getPath())) {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			// A place with no weather set gets 404, where the public service answers for any
			// coordinates in range; the key and other query parameters go unread, so nothing here
			// answers 401 as the service does for a bad key.
			Place place = places.get(key(query.get("lat"), query.get("lon")));
			String units = query.get("units");
			if (place != null) {
				switch (path.substring(service.getPath().length())) {
				case "weather" -> body = current(place, units, now.toLocalDate());
				case "forecast/daily" -> body = daily(place, units, now.toLocalDate(), Integer.parseInt(query.get("cnt")));
				case "forecast" -> body = hourly(place, units, now.truncatedTo(ChronoUnit.HOURS));
				default -> { }
				}
			}
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? status : 200, body == null ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A Celsius temperature in the requested units: metric, imperial, or Kelvin otherwise. */
	private static String temp(double celsius, String units) {
		double value = "metric".equals(units) ? celsius
				: "imperial".equals(units) ? celsius * 9 / 5 + 32 : celsius + 273.15;
		return String.format(Locale.ROOT, "%.2f", value);
	}

	/** A wind speed in m/s in the requested units: miles an hour for imperial, else m/s. */
	private static String speed(double mps, String units) {
		return String.format(Locale.ROOT, "%.1f", "imperial".equals(units) ? mps * 3600 / 1609.344 : mps);
	}

	/**
	 * The current answer holds only these elements; the public service also sends others, such as
	 * the city, humidity and pressure.
	 */
	private static String current(Place p, String units, LocalDate today) {
		return "<current><sun rise=\"" + today.atTime(p.sunrise()).format(ISO)
				+ "\" set=\"" + today.atTime(p.sunset()).format(ISO) + "\"/>"
				+ "<temperature value=\"" + temp(p.temp(), units) + "\" min=\"" + temp(p.min(), units)
				+ "\" max=\"" + temp(p.max(), units) + "\"/>"
				+ "<wind><speed value=\"" + speed(p.wind(), units) + "\" name=\"" + p.windName() + "\"/></wind>"
				+ "<clouds value=\"" + p.clouds() + "\" name=\"" + p.cloudText() + "\"/>"
				+ "<weather number=\"" + p.number() + "\" value=\"" + p.text() + "\" icon=\"" + p.icon()
				+ "\"/></current>";
	}

	/** The forecasts' symbol, wind speed and clouds, as the service writes them in both forecast feeds. */
	private static String sky(Place p) {
		return "<symbol number=\"" + p.number() + "\" name=\"" + p.text() + "\" var=\"" + p.icon() + "\"/>"
				+ "<windSpeed mps=\"" + speed(p.wind(), "metric") + "\" name=\"" + p.windName() + "\"/>"
				+ "<clouds value=\"" + p.cloudText() + "\" all=\"" + p.clouds() + "\"/>";
	}

	private static String daily(Place p, String units, LocalDate today, int cnt) {
		StringBuilder xml = new StringBuilder("<weatherdata><forecast>");
		// Every day repeats the place's one weather, where the real forecast differs day by day.
		for (int i = 0; i < Math.min(cnt, p.days()); i++) {
			xml.append("<time day=\"").append(today.plusDays(i)).append("\">").append(sky(p))
					.append("<temperature day=\"").append(temp(p.temp(), units))
					.append("\" min=\"").append(temp(p.min(), units))
					.append("\" max=\"").append(temp(p.max(), units)).append("\"/></time>");
		}
		return xml.append("</forecast></weatherdata>").toString();
	}

	private static String hourly(Place p, String units, LocalDateTime hour) {
		StringBuilder xml = new StringBuilder("<weatherdata><forecast>");
		// Each slot here starts from the current hour, while the service's 3-hour slots fall on
		// fixed boundaries.
		for (int i = 0; i < p.days() * 8; i++) {
			xml.append("<time from=\"").append(hour.plusHours(3 * i).format(ISO))
					.append("\" to=\"").append(hour.plusHours(3 * i + 3).format(ISO)).append("\">")
					.append(sky(p)).append("<temperature value=\"").append(temp(p.temp(), units))
					.append("\"/></time>");
		}
		return xml.append("</forecast></weatherdata>").toString();
	}
}
