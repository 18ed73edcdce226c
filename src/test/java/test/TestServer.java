package test;

import com.velsalia.sqramble.server.Sqramble;
import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's jobs, driven over HTTP as its users drive them: an operator and devices, each a
 * client with its own cookie jar.
 */
public class TestServer {

	static Gson gson = new Gson();
	static Client operator;
	List<Client> devices = new ArrayList<Client>();
	List<String> projects = new ArrayList<String>();
	List<String> files = new ArrayList<String>();

	static class Client {
		CookieManager cookies = new CookieManager();
		HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();
		String sessionid;

		byte[] get(String path) throws Exception {
			return http.send(HttpRequest.newBuilder(URI.create("http://localhost:8080" + path)).build(),
					BodyHandlers.ofByteArray()).body();
		}

		Map post(String target, BodyPublisher body, String type) throws Exception {
			HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8080" + target))
					.header("Content-Type", type).POST(body).build();
			return gson.fromJson(http.send(request, BodyHandlers.ofString()).body(), Map.class);
		}

		/** A JSON command from its keys and values, in turn. */
		Map send(Object... keysAndValues) throws Exception {
			Map<Object,Object> m = new LinkedHashMap<Object,Object>();
			for (int i = 0; i < keysAndValues.length; i += 2) {
				m.put(keysAndValues[i], keysAndValues[i + 1]);
			}
			return post("/", BodyPublishers.ofString(gson.toJson(m)), "application/json");
		}

		/** A multipart form: the file, then the fields by name and value, in turn. */
		Map upload(String target, Path file, String type, String... fields) throws Exception {
			String boundary = "part" + System.nanoTime();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < fields.length; i += 2) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i]
						+ "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes());
			}
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getFileName() + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes());
			out.write(Files.readAllBytes(file));
			out.write(("\r\n--" + boundary + "--\r\n").getBytes());
			return post(target, BodyPublishers.ofByteArray(out.toByteArray()), "multipart/form-data; boundary=" + boundary);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		new File("www/workspace").delete(); // when it is empty: the server starts as on a fresh install
		Sqramble.main(new String[0]);
		operator = new Client();
		for (int i = 0; i < 100; i++) {
			try {
				operator.get("/images/closed.jpg");
				break;
			} catch (java.io.IOException notYet) {
				Thread.sleep(200);
			}
		}
		operator.send("command", "login", "username", "operator", "password", "mosaic");
	}

	/** A device: a client whose first page gave it a session, named by its JSESSIONID cookie. */
	Client device() throws Exception {
		Client d = new Client();
		d.get("/images/closed.jpg");
		for (HttpCookie c : d.cookies.getCookieStore().getCookies()) {
			if (c.getName().equals("JSESSIONID")) d.sessionid = c.getValue();
		}
		devices.add(d);
		return d;
	}

	Map join(Client d, String pin) throws Exception {
		return d.send("command", "join", "sessionid", d.sessionid, "pin", pin);
	}

	Map query(Client d) throws Exception {
		return (Map) d.send("command", "query", "sessionid", d.sessionid).get("image");
	}

	Map createProject(String name, String image) throws Exception {
		projects.add(name);
		return operator.send("command", "createproject", "project", name, "rows", 2, "cols", 2, "image", image);
	}

	/** A 400 x 300 PNG with alpha: red, green, blue and yellow quadrants, read left to right, top down. */
	Path uploadQuadrants(String name) throws Exception {
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		Color[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
		for (int i = 0; i < 4; i++) {
			g.setColor(colours[i]);
			g.fillRect(i % 2 * 200, i / 2 * 150, 200, 150);
		}
		Path file = Files.createTempFile(name, ".png");
		ImageIO.write(image, "png", file.toFile());
		files.add("www/images/" + name + ".png");
		operator.upload("/upload-image", file, "image/png", "name", name, "res", "4", "columns", "");
		Files.delete(file);
		return Paths.get("www/images", name + ".png");
	}

	@After
	public void cleanUp() throws Exception {
		for (Client d : devices) {
			d.send("command", "leave", "sessionid", d.sessionid);
		}
		for (String p : projects) {
			operator.send("command", "deleteproject", "name", p);
		}
		for (String f : files) {
			Files.deleteIfExists(Paths.get(f));
		}
	}

	@Test
	public void testLogin() throws Exception {
		Map ok = new Client().send("command", "login", "username", "operator", "password", "mosaic", "page", "control.html");
		assertEquals("control.html", ok.get("newPage"));
		Map refused = new Client().send("command", "login", "username", "operator", "password", "wrong");
		assertEquals(true, refused.get("error"));
		String page = "p".repeat(2000);
		assertEquals(page, new Client().send("command", "login", "username", "operator", "password", "mosaic", "page", page).get("newPage"));
		assertEquals("No command given", operator.post("/", BodyPublishers.ofString(""), "application/json").get("message"));
	}

	@Test
	public void testProjects() throws Exception {
		assertEquals(false, createProject("projecttest", "www/images/closed.jpg").get("error"));
		assertEquals("Project already exists", createProject("projecttest", "www/images/closed.jpg").get("message"));
		Map project = (Map) operator.send("command", "getproject", "project", "projecttest").get("project");
		assertEquals(2.0, project.get("rows"));
		assertEquals(2.0, project.get("cols"));
		assertTrue(operator.send("command", "listprojects").get("projects").toString().contains("projecttest"));
		operator.send("command", "setpin", "pin", "3333", "project", "projecttest");
		operator.send("command", "deleteproject", "name", "projecttest");
		assertNull(operator.send("command", "getproject", "project", "projecttest").get("project"));
		assertFalse(new File("www/workspace/projecttest").exists());
		assertEquals(true, join(device(), "3333").get("error"));
	}

	@Test
	public void testStartSkipsBrokenProject() throws Exception {
		createProject("starttest", "www/images/closed.jpg");
		Path broken = Paths.get("www/workspace/brokentest"); // read before starttest
		Files.createDirectories(broken);
		Files.write(broken.resolve("project.json"), "{".getBytes());
		files.add(broken + "/project.json");
		files.add(broken.toString());
		Sqramble.projects.clear();
		new Sqramble("users.json"); // loads the projects again; its own server finds the port taken
		Object found = null;
		for (int i = 0; i < 50 && found == null; i++) {
			Thread.sleep(100);
			found = operator.send("command", "getproject", "project", "starttest").get("project");
		}
		assertTrue(found != null);
	}

	@Test
	public void testUploadAndDeleteFile() throws Exception {
		Path image = uploadQuadrants("uploadtest");
		assertTrue(Files.exists(image));
		files.add("www/uploadtest.png");
		assertEquals(true, operator.upload("/upload-image", image, "image/png", "name", "../uploadtest", "res", "4", "columns", "").get("error"));
		assertFalse(Files.exists(Paths.get("www/uploadtest.png")));
		Path outside = Files.write(Paths.get("www/deletetest.txt"), new byte[1]);
		files.add(outside.toString());
		assertEquals(true, operator.send("command", "deletefile", "name", "../deletetest.txt").get("error"));
		assertTrue(Files.exists(outside));
		createProject("uploadtest", image.toString());
		assertEquals(true, operator.send("command", "deletefile", "name", "uploadtest.png").get("error"));
		operator.send("command", "deleteproject", "name", "uploadtest");
		assertEquals("File was deleted!", operator.send("command", "deletefile", "name", "uploadtest.png").get("message"));
		assertFalse(Files.exists(image));
	}

	@Test
	public void testDevicesJoinQueryAndLeave() throws Exception {
		createProject("devicetest", "www/images/closed.jpg");
		assertEquals(true, operator.send("command", "setpin", "pin", "1111").get("error"));
		operator.send("command", "setpin", "pin", "1111", "project", "devicetest");
		operator.send("command", "registercontroller", "pageid", "control");
		Client d = device();
		assertEquals(true, join(d, "9999").get("error"));
		assertNull(join(d, "1111").get("error"));
		Map first = query(d);
		assertEquals("digits/upc-a_00000000000.png", first.get("payload"));
		assertTrue(new String(d.get("/" + first.get("payload")), "ISO-8859-1").startsWith("\u0089PNG"));
		assertNull("a device may join its project again", join(d, "1111").get("error"));
		List listed = (List) operator.send("command", "listdevices", "pin", "1111").get("devices");
		assertEquals(1, listed.size());
		operator.send("command", "sendtestpattern", "project", "devicetest");
		assertEquals("digits/upc-a_00000000000.png", query(d).get("payload"));
		d.send("command", "leave", "sessionid", d.sessionid);
		List actions = (List) operator.send("command", "controlrefresh", "pageid", "control").get("actions");
		assertTrue(actions.contains(Map.of("cmd", "join", "sessionid", d.sessionid, "project", "devicetest")));
		assertTrue(actions.contains(Map.of("cmd", "leave", "sessionid", d.sessionid, "project", "devicetest")));
		operator.send("command", "deregistercontroller", "pageid", "control");
		join(device(), "1111");
		assertEquals(List.of(), operator.send("command", "controlrefresh", "pageid", "control").get("actions"));
	}

	@Test
	public void testDeviceAttributes() throws Exception {
		Map m = operator.send("command", "deviceattributes", "useragent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X)"
				+ " AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1");
		Map attributes = (Map) m.get("attributes");
		assertEquals("iPhone", attributes.get("model"));
		assertEquals("true", attributes.get("is_wireless_device"));
	}

	@Test
	public void testEmit() throws Exception {
		createProject("emittest", "www/images/closed.jpg");
		createProject("<i>emittest'\"", "www/images/closed.jpg");
		assertEquals(true, operator.send("command", "emit", "function", "1 + 1").get("error"));
		for (String function : new String[] {"emitProjectsAsList", "emitOpenMosaicsForCreate", "emitOpenMosaicsForControl"}) {
			String html = operator.send("command", "emit", "function", "mosaic." + function + "()").get("returns").toString();
			assertFalse(html, html.contains("<i>") || html.contains("emittest'\""));
		}
		assertTrue(operator.send("command", "emit", "function", "mosaic.emitOpenMosaicsForControl()").get("returns").toString()
				.contains("projectSelect(\"\\u003ci\\u003eemittest\\u0027\\\"\")"));
		assertTrue(operator.send("command", "emit", "function", "mosaic.emitProjectsAsList()").get("returns").toString().contains("emittest"));
		assertTrue(operator.send("command", "emit", "function", "mosaic.emitFileAsListItems(\"www/images\")").get("returns").toString().contains("closed.jpg"));
		assertTrue(operator.send("command", "emit", "function", "mosaic.emitOpenMosaicsForCreate()").get("returns").toString().contains("src='www/images/closed.jpg'"));
		assertTrue(operator.send("command", "emit", "function", "mosaic.emitOpenMosaicsForControl()").get("returns").toString().contains("projectSelect(\"emittest\")"));
		String sessions = operator.send("command", "emit", "function", "mosaic.printSessions()").get("returns").toString();
		assertTrue(sessions, sessions.contains("\"username\": \"operator\""));
	}

	@Test
	public void testQueryBarcodes() throws Exception {
		for (String columns : new String[] {"2", ""}) {
			Map m = operator.upload("/query-barcodes", Paths.get("grail4.jpg"), "image/jpeg", "name", "photo", "res", "4", "columns", columns, "project", "none");
			files.add((String) m.get("analysis"));
			assertEquals(2.0, m.get("rows"));
			assertEquals(2.0, m.get("cols"));
			assertTrue(m.get("order").toString().startsWith("[[{code=00000000000"));
		}
	}

	@Test
	public void testAnalyzeAndDistribute() throws Exception {
		createProject("analyzetest", uploadQuadrants("analyzetest").toString());
		operator.send("command", "setpin", "pin", "2222", "project", "analyzetest");
		Client[] shown = new Client[4]; // grail4.jpg shows 0 top left, 1 top right, 3 bottom left, 2 bottom right
		for (int i = 0; i < 4; i++) {
			shown[i] = device();
			join(shown[i], "2222");
			query(shown[i]);
		}
		Map m = operator.upload("/analyze-image", Paths.get("grail4.jpg"), "image/jpeg", "name", "photo", "res", "4", "columns", "", "project", "analyzetest");
		files.add((String) m.get("analysis"));
		assertEquals(2.0, m.get("rows"));
		operator.send("command", "distribute", "project", "analyzetest");
		int[] tiles = {0, 1, 3, 2};
		Color[] colours = {Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE};
		for (int i = 0; i < 4; i++) {
			String tile = (String) query(shown[i]).get("payload");
			assertEquals("workspace/analyzetest/D" + tiles[i] + ".jpg", tile);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(shown[i].get("/" + tile)));
			Color centre = new Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
			assertTrue("device " + i + " got " + centre, Math.abs(centre.getRed() - colours[i].getRed()) < 40
					&& Math.abs(centre.getGreen() - colours[i].getGreen()) < 40 && Math.abs(centre.getBlue() - colours[i].getBlue()) < 40);
		}
	}
}
