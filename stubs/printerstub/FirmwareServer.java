package printerstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in for the firmware server: serves a folder over HTTP on loopback. A folder's URL lists its file
 * names one a line, a file's URL gives its bytes, anything else is 404. Started with a user and a
 * password, it answers 401 to a request without that Basic authorization.
 * Run: FirmwareServer PORT FOLDER [USER PASSWORD], then set -Dfirmware.server=http://127.0.0.1:PORT
 */
public class FirmwareServer
{
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
		System.out.println("firmware.server=" + address(server));
	}

	/** Starts serving folder on a loopback port (0 for a free one); user null for no authorization. */
	public static HttpServer start(int port, File folder, String user, String password) throws IOException
	{
		String authorization = (user == null) ? null
				: "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, folder, authorization));
		server.start();
		return server;
	}

	/** The value for the firmware.server property. */
	public static String address(HttpServer server)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void answer(HttpExchange exchange, File folder, String authorization) throws IOException
	{
		int status = 200;
		byte[] body = new byte[0];
		File file = new File(folder, URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8));
		if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
		}
		else if (file.isDirectory()) {
			String[] names = file.list();
			Arrays.sort(names);
			body = String.join("\n", names).getBytes(StandardCharsets.UTF_8);
		}
		else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		}
		else {
			status = 404;
		}
		exchange.sendResponseHeaders(status, (body.length == 0) ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
