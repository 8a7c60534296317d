/*
 * Stand-in for the office server that the app syncs with (ui/util/Comunicar) and for the host that
 * serves the app's update (ui/util/UpdateApp). The real ones can't be had here; this one speaks the
 * same protocol on a loopback port and keeps each vendedor's tables in memory, starting from a
 * seed file.
 *
 * Sync: form POSTs (ISO-8859-1 url-encoded) to any path, field "command" = login, upload, commit,
 * download, logout or information, "vendedor" on each; JSON replies. Upload stages rows, commit
 * merges them into the held tables and advances the vendedor's counters past them, download
 * returns a whole held table.
 * Update: a GET of a path ending in ".apk" (also an absolute URI, as a proxy gets it) answers
 * some bytes with a Content-Length.
 *
 * Seed file: {"user":..., "password":..., "vendedores": {"<codigo>": {"<entity>": [{row}, ...]}}}.
 * Start: java ... oficina.OficinaServer PORT SEED_FILE
 */
package oficina;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import info.jalvorix.autoventa.util.text.StringFormater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OficinaServer {

	/** The bytes served for any .apk path. */
	public static final byte[] APK = new byte[3000];

	private final HttpServer server;
	private final String user;
	private final String password;
	/** vendedor → entity name (lower case) → rows held. */
	private final Map<String, Map<String, List<JSONObject>>> tables = new HashMap<>();
	/** vendedor → rows uploaded since the last commit, in upload order: {name, row}. */
	private final Map<String, List<Object[]>> staged = new HashMap<>();
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	public OficinaServer(int port, String seedJson) throws IOException, JSONException {
		JSONObject seed = new JSONObject(seedJson);
		user = seed.getString("user");
		password = seed.getString("password");
		JSONObject vendedores = seed.getJSONObject("vendedores");
		for (Iterator<?> v = vendedores.keys(); v.hasNext();) {
			String vendedor = v.next().toString();
			JSONObject held = vendedores.getJSONObject(vendedor);
			for (Iterator<?> e = held.keys(); e.hasNext();) {
				String entity = e.next().toString();
				JSONArray rows = held.getJSONArray(entity);
				for (int i = 0; i < rows.length(); i++) {
					table(vendedor, entity).add(rows.getJSONObject(i));
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** args: port (0 = a free one) and the seed file. */
	public static void main(String[] args) throws Exception {
		OficinaServer server = new OficinaServer(Integer.parseInt(args[0]),
				new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
		System.out.println("Oficina: http://127.0.0.1:" + server.getPort() + "/ (any path)");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** One line per request: "command vendedor [entitiesname]", or "GET path". */
	public List<String> getLog() {
		return log;
	}

	/** The rows held for a vendedor's table (name without case; "tarifas" is "tarifa"). */
	public synchronized List<JSONObject> table(String vendedor, String entity) {
		Map<String, List<JSONObject>> held = tables.get(vendedor);
		if (held == null) {
			tables.put(vendedor, held = new HashMap<>());
		}
		String name = entity.toLowerCase().equals("tarifas") ? "tarifa" : entity.toLowerCase();
		List<JSONObject> rows = held.get(name);
		if (rows == null) {
			held.put(name, rows = new ArrayList<>());
		}
		return rows;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().endsWith(".apk")) {
				log.add("GET " + exchange.getRequestURI());
				send(exchange, "application/vnd.android.package-archive", APK);
				return;
			}
			Map<String, String> form = new HashMap<>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"),
							URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
				}
			}
			reply = command(form).toString();
		} catch (Exception e) {
			reply = "{\"error\":" + JSONObject.quote("Error: " + e) + "}";
		}
		send(exchange, "application/json; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized JSONObject command(Map<String, String> form) throws JSONException {
		String command = String.valueOf(form.get("command"));
		String vendedor = String.valueOf(form.get("vendedor"));
		String entity = form.get("entitiesname");
		log.add(command + " " + vendedor + (entity != null ? " " + entity : ""));
		boolean known = tables.containsKey(vendedor);
		switch (command) {
		case "login":
			if (!user.equals(form.get("user")) || !password.equals(form.get("password"))) {
				return new JSONObject().put("login", new JSONArray().put("Error: usuario o contraseña incorrectos"));
			}
			if (!known) {
				return new JSONObject().put("login", new JSONArray().put("Error: vendedor " + vendedor + " desconocido"));
			}
			staged.remove(vendedor);
			return new JSONObject().put("login", new JSONArray().put("Login Successfully"));
		case "upload":
			JSONObject list = new JSONObject(form.get("entitieslist"));
			int count = 0;
			for (Iterator<?> keys = list.keys(); keys.hasNext();) {
				Object entry = list.get(keys.next().toString());
				JSONArray rows = entry instanceof JSONArray ? (JSONArray) entry : new JSONArray().put(entry);
				for (int i = 0; i < rows.length(); i++, count++) {
					stage(vendedor).add(new Object[] { entity, rows.getJSONObject(i) });
				}
			}
			return new JSONObject().put("upload", "OK " + count);
		case "commit":
			for (Object[] row : stage(vendedor)) {
				// a document's lines are all uploaded together: they replace those held for it
				String name = (String) row[0], parent = name.substring(Math.min(5, name.length())).toLowerCase();
				if (name.toLowerCase().startsWith("linea")) {
					String document = ((JSONObject) row[1]).optString(parent);
					table(vendedor, name).removeIf(old -> old.optString(parent).equals(document));
				}
			}
			for (Object[] row : stage(vendedor)) {
				merge(table(vendedor, (String) row[0]), (String) row[0], (JSONObject) row[1]);
				advance(vendedor, (String) row[0], (JSONObject) row[1]);
			}
			staged.remove(vendedor);
			return new JSONObject().put("message", "OK");
		case "download":
			if (!known) {
				return new JSONObject().put("message", "Error: vendedor " + vendedor + " desconocido");
			}
			return new JSONObject().put("message", entity).put("entitieslist", new JSONArray(table(vendedor, entity)));
		case "logout":
			staged.remove(vendedor);
			return new JSONObject().put("logout", new JSONArray().put("Logout Successfully"));
		case "information":
			return new JSONObject().put("message", "Oficina (stand-in)")
					.put("configuration", new JSONArray().put("Vendedores: " + tables.keySet()));
		default:
			return new JSONObject().put("error", "Error: comando desconocido " + command);
		}
	}

	private List<Object[]> stage(String vendedor) {
		List<Object[]> rows = staged.get(vendedor);
		if (rows == null) {
			staged.put(vendedor, rows = new ArrayList<>());
		}
		return rows;
	}

	/**
	 * A row replaces the held row with the same public key: codigo, or serie+numero. Lines were
	 * cleared for their document at commit and are appended. The phone's ids change at each
	 * download, so any other row (cobro) replaces a held row equal to it but for the id.
	 * Otherwise the row is appended.
	 */
	private static void merge(List<JSONObject> held, String entity, JSONObject row) throws JSONException {
		for (int i = 0; !entity.toLowerCase().startsWith("linea") && i < held.size(); i++) {
			JSONObject old = held.get(i);
			if (row.has("codigo") ? row.getString("codigo").equals(old.optString("codigo"))
					: row.has("serie") && row.has("numero")
							? row.getString("serie").equals(old.optString("serie"))
									&& row.getString("numero").equals(old.optString("numero"))
							: content(row).equals(content(old))) {
				held.set(i, row);
				return;
			}
		}
		held.add(row);
	}

	/**
	 * The office holds the vendedor's counters for the phone: a factura, pedido, obsequio or
	 * reparacion uploaded in the vendedor's serie raises its counter (numeroFactura...) to its
	 * number when higher, and a client code not below ultimoCliente moves ultimoCliente past it,
	 * as Vendedor.nextCliente does.
	 */
	private void advance(String vendedor, String entity, JSONObject row) throws JSONException {
		String counter = "numero" + entity.substring(0, 1).toUpperCase() + entity.substring(1).toLowerCase();
		for (JSONObject held : table(vendedor, "vendedor")) {
			if (held.has(counter) && row.optString("serie").equals(held.optString("serie"))
					&& row.getInt("numero") > held.optInt(counter)) {
				held.put(counter, row.getString("numero"));
			} else if (entity.equalsIgnoreCase("cliente")
					&& row.getString("codigo").compareTo(held.optString("ultimoCliente")) >= 0) {
				held.put("ultimoCliente", StringFormater.increment(row.getString("codigo"), 1));
			}
		}
	}

	private static Map<String, String> content(JSONObject row) throws JSONException {
		Map<String, String> map = new HashMap<>();
		for (Iterator<?> keys = row.keys(); keys.hasNext();) {
			String key = keys.next().toString();
			if (!key.equals("id")) {
				map.put(key, row.getString(key));
			}
		}
		return map;
	}
}
