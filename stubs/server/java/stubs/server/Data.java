// Stand-in for the app's back end: the in-memory state of the test/run replacement, not the real server.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The seed (a JSON tree) as changed by uploads, the served files, sessions and push tokens.
 * Every public entry point is synchronized: the app sends requests concurrently.
 * Seed times are seconds relative to today's midnight (the server's local date, as UTC epoch
 * seconds, which is how the app stores all-day times); they are made absolute at start.
 */
final class Data {
	static final int NONE = Integer.MIN_VALUE;
	private static final Set<String> TIME_FIELDS = Set.of("update_time", "start_time", "end_time", "re_end_time", "s_time", "e_time");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A request the server refuses: answered with status "1" and this reason. */
	static final class Fail extends RuntimeException {
		Fail(String reason) { super(reason); }
	}

	private record Session(int user, long expires) { }

	private final JsonObject db;
	private final Map<String, byte[]> files = new TreeMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final JsonArray tokens = new JsonArray();

	Data(Path seed) throws IOException {
		System.setProperty("java.awt.headless", "true");
		db = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
		db.remove("_about");
		resolve(db, LocalDate.now().toEpochDay() * 86400);
	}

	/** Makes the seed's relative times absolute and draws a picture for every "files/..." path it names. */
	private void resolve(JsonElement e, long base) {
		if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) resolve(x, base);
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("files/"))
			files.computeIfAbsent(e.getAsString(), Data::picture);
		if (!e.isJsonObject()) return;
		for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
			if (TIME_FIELDS.contains(x.getKey()) && x.getValue().getAsLong() != NONE)
				x.setValue(new JsonPrimitive(x.getValue().getAsLong() + base));
			else resolve(x.getValue(), base);
		}
	}

	// ---- sessions ------------------------------------------------------------------------------

	synchronized JsonObject login(JsonElement request) {
		JsonObject req = request.getAsJsonObject();
		for (JsonElement u : db.getAsJsonArray("users")) {
			JsonObject user = u.getAsJsonObject();
			if (!user.get("email").getAsString().equalsIgnoreCase(str(req, "email")) || !user.get("password").getAsString().equals(str(req, "pass")))
				continue;
			int id = user.get("id").getAsInt();
			if (req.has("token")) addToken(id, str(req, "token"));
			JsonObject answer = new JsonObject();
			for (String key : new String[] {"id", "company_id", "email", "name", "profile_img_url"}) answer.add(key, user.get(key));
			return answer;
		}
		return null;
	}

	synchronized String openSession(int user) {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) token.append(String.format("%02x", b));
		sessions.put(token.toString(), new Session(user, System.currentTimeMillis() / 1000 + Server.SESSION_AGE));
		return token.toString();
	}

	synchronized Integer sessionUser(String token) {
		Session s = token == null ? null : sessions.get(token);
		if (s == null || s.expires() < System.currentTimeMillis() / 1000) return null;
		return s.user();
	}

	synchronized void logout(String token, JsonElement request) {
		if (token != null) sessions.remove(token);
		if (request != null && request.isJsonObject() && request.getAsJsonObject().has("token")) {
			String push = str(request.getAsJsonObject(), "token");
			tokens.asList().removeIf(t -> t.getAsJsonObject().get("token").getAsString().equals(push));
		}
	}

	synchronized void dropSessions() { sessions.clear(); }

	private void addToken(int user, String token) {
		tokens.asList().removeIf(t -> t.getAsJsonObject().get("token").getAsString().equals(token));
		JsonObject t = new JsonObject();
		t.addProperty("user_id", user);
		t.addProperty("token", token);
		tokens.add(t);
	}

	// ---- requests ------------------------------------------------------------------------------

	synchronized JsonElement call(String route, JsonElement json, int user) {
		switch (route) {
			case "exec/notifications/?a": addToken(user, str(json.getAsJsonObject(), "token")); return new JsonObject();
			case "exec/company/?o": return db.getAsJsonObject("company").get("settings").deepCopy();
			case "exec/store/?l": return db.get("store_info").deepCopy();
			case "exec/store/?e": return db.get("stores").deepCopy();
			case "exec/store/?i": return upload("stores", json, user);
			case "exec/poll/?d": return db.get("polls").deepCopy();
			case "exec/product/?k": return db.get("manufacturers").deepCopy();
			case "exec/visit/?aa": return visits();
			case "exec/visit/?b": return upload("visits", json, user);
			case "exec/visit/?ab": return image(json.getAsJsonObject());
			case "exec/job/?m": return db.get("job_templates").deepCopy();
			case "exec/job/?l": return db.get("jobs").deepCopy();
			case "exec/job/?n": return upload("job_templates", json, user);
			case "exec/job/?e": return upload("jobs", json, user);
			default: throw new Fail("Unknown request " + route);
		}
	}

	/**
	 * Stores uploaded records: a known id updates that record (fields sent replace stored ones,
	 * the rest is kept), anything else becomes a new record with the next free id. Answers
	 * {"<client_id>": server id}, or -2147483648 for a record refused (unknown store or template).
	 */
	private JsonObject upload(String collection, JsonElement json, int user) {
		JsonArray list = db.getAsJsonArray(collection);
		JsonObject ids = new JsonObject();
		for (JsonElement e : json.getAsJsonArray()) {
			JsonObject in = e.getAsJsonObject();
			String key = in.remove("client_id").getAsString(); // the app's local id: answered, not stored
			if (collection.equals("visits") && find("stores", num(in, "store_id")) == null
				|| collection.equals("jobs") && find("job_templates", num(in, "j_t_id")) == null) {
				ids.addProperty(key, NONE);
				continue;
			}
			JsonObject record = find(collection, num(in, "id"));
			if (record == null) {
				record = fresh(collection, user);
				int next = 1;
				for (JsonElement x : list) next = Math.max(next, x.getAsJsonObject().get("id").getAsInt() + 1);
				record.addProperty("id", next);
				list.add(record);
			}
			in.remove("id");
			for (Map.Entry<String, JsonElement> x : in.entrySet()) record.add(x.getKey(), x.getValue());
			// The app's own change time is kept: a newer server time would make the next download
			// overwrite the row and the following upload send it again.
			if (!collection.equals("visits") && num(in, "update_time") <= 0)
				record.addProperty("update_time", System.currentTimeMillis() / 1000);
			ids.addProperty(key, record.get("id").getAsInt());
		}
		return ids;
	}

	/** Defaults for what an upload leaves out but a download must carry. */
	private static JsonObject fresh(String collection, int user) {
		JsonObject r = new JsonObject();
		switch (collection) {
			case "stores" -> {
				r.add("m_p_map", new JsonObject());
				r.add("answers", new JsonObject());
				r.add("location", JsonParser.parseString("{\"lat\":0,\"lng\":0}"));
				for (String k : new String[] {"name", "address", "city"}) r.addProperty(k, "");
			}
			case "visits" -> {
				r.addProperty("user_id", user);
				r.addProperty("comment", "");
				r.add("poll_data", new JsonObject());
				r.add("manufacturers", new JsonArray());
				r.add("images", new JsonArray());
				r.add("location", JsonParser.parseString("{\"lat\":0,\"lng\":0}"));
			}
			case "job_templates" -> {
				r.addProperty("active", 1);
				r.addProperty("editable", true); // made in the app by this user
				r.addProperty("re_end_time", NONE);
				r.add("tasks", new JsonArray());
				r.add("store_ids", new JsonArray());
			}
			case "jobs" -> {
				r.addProperty("comment", "");
				r.add("tasks", new JsonArray());
			}
			default -> { }
		}
		return r;
	}

	/** Visits with what the upload leaves out filled in: names from the catalogue, empty image lists. */
	private JsonArray visits() {
		Map<Integer, String> names = new HashMap<>(), groups = new HashMap<>();
		for (JsonElement m : db.getAsJsonArray("manufacturers")) index(m.getAsJsonObject(), "", names, groups);
		Map<Integer, String> makers = new HashMap<>();
		for (JsonElement m : db.getAsJsonArray("manufacturers"))
			makers.put(m.getAsJsonObject().get("id").getAsInt(), m.getAsJsonObject().get("name").getAsString());
		JsonArray visits = db.getAsJsonArray("visits").deepCopy();
		for (JsonElement v : visits) {
			for (JsonElement me : v.getAsJsonObject().getAsJsonArray("manufacturers")) {
				JsonObject m = me.getAsJsonObject();
				m.addProperty("name", makers.getOrDefault(num(m, "manuf_id"), ""));
				defaults(m);
				if (!m.has("groups")) m.add("groups", new JsonArray());
				for (JsonElement ge : m.getAsJsonArray("groups")) {
					JsonObject g = ge.getAsJsonObject();
					if (!g.has("products")) g.add("products", new JsonArray());
					for (JsonElement pe : g.getAsJsonArray("products")) {
						JsonObject p = pe.getAsJsonObject();
						p.addProperty("name", names.getOrDefault(num(p, "product_id"), ""));
						defaults(p);
						if (!g.has("group_name")) g.addProperty("group_name", groups.getOrDefault(num(p, "product_id"), ""));
					}
					if (!g.has("group_name")) g.addProperty("group_name", "");
				}
			}
		}
		return visits;
	}

	private static void defaults(JsonObject o) {
		if (!o.has("images")) o.add("images", new JsonArray());
		if (!o.has("poll_data")) o.add("poll_data", new JsonObject());
	}

	private static void index(JsonObject node, String group, Map<Integer, String> names, Map<Integer, String> groups) {
		for (JsonElement p : node.getAsJsonArray("products")) {
			names.put(p.getAsJsonObject().get("id").getAsInt(), p.getAsJsonObject().get("name").getAsString());
			groups.put(p.getAsJsonObject().get("id").getAsInt(), group);
		}
		for (JsonElement g : node.getAsJsonArray("groups")) index(g.getAsJsonObject(), g.getAsJsonObject().get("name").getAsString(), names, groups);
	}

	/** Stores an uploaded visit image and a thumbnail, attaches both to the visit, answers their paths. */
	private JsonObject image(JsonObject in) {
		JsonObject visit = find("visits", num(in, "visit_id"));
		if (visit == null) throw new Fail("Unknown visit " + num(in, "visit_id"));
		byte[] bytes = Base64.getMimeDecoder().decode(str(in, "bts"));
		if (bytes.length == 0) throw new Fail("Empty image");
		String name = str(in, "filename");
		String prefix = "files/v" + visit.get("id").getAsInt() + "_", safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
		String path = prefix + safe, thumb = prefix + "thumb_" + safe;
		files.put(path, bytes);
		files.put(thumb, thumbnail(bytes, safe));
		JsonObject img = new JsonObject();
		img.addProperty("img_path", path);
		img.addProperty("thumb_path", thumb);
		img.addProperty("filename", name);
		img.addProperty("ref_type", num(in, "ref_type"));
		img.addProperty("ref_id", num(in, "ref_id"));
		JsonArray images = visit.getAsJsonArray("images");
		images.asList().removeIf(i -> i.getAsJsonObject().get("filename").getAsString().equals(name));
		images.add(img);
		JsonObject answer = new JsonObject();
		answer.addProperty("filename", path);
		answer.addProperty("img_path", path);
		answer.addProperty("thumb_path", thumb);
		return answer;
	}

	synchronized byte[] file(String path) { return files.get(path); }

	synchronized JsonObject state() {
		JsonObject state = db.deepCopy();
		state.add("tokens", tokens.deepCopy());
		JsonArray names = new JsonArray();
		files.keySet().forEach(names::add);
		state.add("files", names);
		return state;
	}

	// ---- helpers -------------------------------------------------------------------------------

	private JsonObject find(String collection, int id) {
		if (id == NONE) return null;
		for (JsonElement e : db.getAsJsonArray(collection))
			if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
		return null;
	}

	private static int num(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : NONE;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	/** A scaled-down copy (at most 200 px), or the same bytes when the picture can't be read. */
	private static byte[] thumbnail(byte[] bytes, String name) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
			if (src == null) return bytes;
			double k = Math.min(1.0, 200.0 / Math.max(src.getWidth(), src.getHeight()));
			BufferedImage t = new BufferedImage(Math.max(1, (int) (src.getWidth() * k)), Math.max(1, (int) (src.getHeight() * k)), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = t.createGraphics();
			g.drawImage(src, 0, 0, t.getWidth(), t.getHeight(), null);
			g.dispose();
			return encode(t, name);
		} catch (Exception e) {
			return bytes;
		}
	}

	/** A simple picture for a seed file: a coloured background, "shelves" and a circle; smaller for thumbnails, a 64 px square for profiles. */
	private static byte[] picture(String path) {
		boolean small = path.contains("thumb") || path.contains("profile");
		int w = small ? 160 : 640, h = small ? 120 : 480;
		if (path.contains("profile")) w = h = 64;
		Color color = Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.setColor(color.darker());
		for (int y = h / 4; y < h; y += h / 4) g.fillRect(0, y, w, Math.max(2, h / 40));
		g.setColor(Color.WHITE);
		g.fillOval(w / 3, h / 3, w / 3, h / 3);
		g.dispose();
		try {
			return encode(img, path);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] encode(BufferedImage img, String name) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, name.toLowerCase().endsWith(".png") ? "png" : "jpg", out);
		return out.toByteArray();
	}
}
