package airplay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the picture endpoint of the device's AirPlay receiver, another program of the TV
 * that can't be had here. The receiver serves the pictures sent to the TV on
 * http://127.0.0.1:28097, which ImagePlayerActivity fetches. This one serves the image files of a
 * folder, sorted by name, in that order: GET /getimage answers the current picture, GET
 * /getnextimage moves to the next one (after the last, back to the first) and answers it; 404 when
 * the folder holds no image. It sends no AIRPLAY_CONTROL broadcasts.
 * Start: {@code java -cp target/classes airplay.PictureEndpoint FOLDER [PORT]} (port 28097 when
 * not given); it listens on 127.0.0.1 until stopped.
 */
public class PictureEndpoint {
	public static final int PORT = 28097;

	private final HttpServer server;
	private final List<File> pictures = new ArrayList<>();
	private int current = 0;

	/** Lists the pictures of folder and listens on 127.0.0.1:port. */
	public PictureEndpoint(File folder, int port) throws IOException {
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				String type = URLConnection.guessContentTypeFromName(f.getName());
				if (f.isFile() && type != null && type.startsWith("image/")) {
					pictures.add(f);
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/getimage", ex -> answer(ex, false));
		server.createContext("/getnextimage", ex -> answer(ex, true));
		server.start();
	}

	private void answer(HttpExchange ex, boolean next) throws IOException {
		try (ex) {
			File picture = null;
			synchronized (this) {
				if (!pictures.isEmpty()) {
					if (next) {
						current = (current + 1) % pictures.size();
					}
					picture = pictures.get(current);
				}
			}
			if (picture == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] data = Files.readAllBytes(picture.toPath());
			ex.getResponseHeaders().add("Content-Type", URLConnection.guessContentTypeFromName(picture.getName()));
			ex.sendResponseHeaders(200, data.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: PictureEndpoint FOLDER [PORT]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		new PictureEndpoint(new File(args[0]), port);
		System.out.println("serving the pictures of " + args[0] + " on http://127.0.0.1:" + port);
	}
}
