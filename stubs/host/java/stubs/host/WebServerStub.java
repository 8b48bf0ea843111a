package stubs.host;

/*
 * Stand-in for the app's web servers, for the launcher and the tests only: one HTTP server on
 * 127.0.0.1 (an ephemeral port) answering the FAQ service (.../getMergerFaqsList.php, built from
 * stubs/data/faq.json for the posted package), the cross-promotion service (.../getlatestapp.php,
 * from stubs/data/latestapp.json) and the icon that file names (stubs/data/latestapp_icon.png).
 * The app's URLs stay unchanged: set the JVM properties http.proxyHost=127.0.0.1 and
 * http.proxyPort=<the port start() returns>. A proxied request carries the absolute URL as its path,
 * so requests are matched on the end of the path. setAnswering(false) makes every request fail
 * (HTTP 503, empty body), as a server that is down.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebServerStub
{
	public static final File DATA_DIR = new File("stubs/data");

	/** The services' result codes (ParseManager reads them as AppConstant.HTTPResponseCode ordinals). */
	private static final int CODE_SUCCESS = 1, CODE_NO_LATEST_APPLICATION = 2;

	private static HttpServer server;
	private static volatile boolean answering = true;

	private WebServerStub()
	{
	}

	/** Starts the server once and returns its port. */
	public static synchronized int start() throws IOException
	{
		if (server == null)
		{
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", WebServerStub::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		return server.getAddress().getPort();
	}

	public static synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			server = null;
		}
		answering = true;
	}

	public static void setAnswering(boolean answer)
	{
		answering = answer;
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String body = read(exchange.getRequestBody());
			// The body is the app's XML, sent raw or form-encoded.
			if (!body.contains("<"))
				body = URLDecoder.decode(body, "UTF-8");
			JSONObject latestApp = readJson("latestapp.json");
			if (!answering)
				send(exchange, 503, "text/plain", new byte[0]);
			else if (path.endsWith("/getMergerFaqsList.php"))
				send(exchange, 200, "application/json", faqAnswer(tag(body, "package")).toString().getBytes("UTF-8"));
			else if (path.endsWith("/getlatestapp.php"))
				send(exchange, 200, "application/json", latestAppAnswer(latestApp, tag(body, "appPkgName")).toString().getBytes("UTF-8"));
			else if (path.endsWith(latestApp.getString("appImgUrl")))
				send(exchange, 200, "image/png", Files.readAllBytes(new File(DATA_DIR, latestApp.getString("iconFile")).toPath()));
			else
				send(exchange, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
		} catch (Exception e)
		{
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally
		{
			exchange.close();
		}
	}

	/** The FAQ file's version and list when it is the posted package's; otherwise no version, no list. */
	private static JSONObject faqAnswer(String packageName) throws Exception
	{
		JSONObject faq = readJson("faq.json");
		JSONObject answer = new JSONObject().put("code", CODE_SUCCESS);
		if (faq.getString("package").equals(packageName))
			answer.put("version", faq.getString("version")).put("faqlist", faq.getJSONArray("faqlist"));
		else
			answer.put("version", "").put("faqlist", new JSONArray());
		return answer;
	}

	/** The promoted app of the data file, unless the posted package is that app itself. */
	private static JSONObject latestAppAnswer(JSONObject latestApp, String packageName) throws Exception
	{
		if (latestApp.getString("appPkgName").equals(packageName))
			return new JSONObject().put("code", CODE_NO_LATEST_APPLICATION);
		return new JSONObject().put("code", CODE_SUCCESS).put("appType", latestApp.getInt("appType"))
				.put("appImgUrl", latestApp.getString("appImgUrl")).put("appPkgName", latestApp.getString("appPkgName"));
	}

	private static String tag(String xml, String name)
	{
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).trim() : "";
	}

	private static JSONObject readJson(String fileName) throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(new File(DATA_DIR, fileName).toPath()), "UTF-8"));
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return new String(out.toByteArray(), "UTF-8");
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
