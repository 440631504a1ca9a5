/*
 * Stand-in for the game's two servers, which can't be had here: a plain HTTP server on this
 * machine that the app reaches through the JVM's proxy settings (http.proxyHost=127.0.0.1 and
 * http.proxyPort=<port>), so the fixed host names in the app stay as they are.
 *
 * /game/         the rank server: get1.php records a player's best score and latest name,
 *                gettop10.php lists a game's 10 best, get10.php the 10 around a player; each line
 *                is "position,score,name,userId", best first.
 * /gamepopularize/<app>/info.xml and icon.png: the promoted-app server, serving the files that
 *                lie under stubs/server/gamepopularize/; 404 for any other path.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {
	private static final Path POP_FILES = Paths.get("stubs", "server", "gamepopularize");

	private final HttpServer mServer;
	// game id -> user id -> entry
	private final Map<String, Map<String, Entry>> mGames = new HashMap<>();

	private static final class Entry {
		String name;
		int score;
	}

	public StubServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/game/", this::rank);
		mServer.createContext("/gamepopularize/", this::pop);
		mServer.start();
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Starts a server on a free port and points the JVM's HTTP proxy at it. */
	public static StubServer startAsProxy() throws IOException {
		StubServer server = new StubServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	private void rank(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String game = q.get("gameid");
		String user = q.get("gamemac");
		if (game == null || user == null) {
			send(ex, 400, new byte[0]);
			return;
		}
		StringBuilder body = new StringBuilder();
		synchronized (mGames) {
			Map<String, Entry> players = mGames.computeIfAbsent(game, k -> new LinkedHashMap<>());
			if (path.endsWith("/get1.php")) {
				Entry e = players.computeIfAbsent(user, k -> new Entry());
				e.name = q.getOrDefault("gamename", "");
				e.score = Math.max(e.score, Integer.parseInt(q.getOrDefault("gamescore", "0")));
			} else if (path.endsWith("/gettop10.php") || path.endsWith("/get10.php")) {
				List<Map.Entry<String, Entry>> ranked = new ArrayList<>(players.entrySet());
				ranked.sort((a, b) -> b.getValue().score - a.getValue().score);
				int from = 0;
				if (path.endsWith("/get10.php")) {
					int me = -1;
					for (int i = 0; i < ranked.size(); i++) {
						if (ranked.get(i).getKey().equals(user)) {
							me = i;
						}
					}
					from = me < 0 ? ranked.size() : Math.max(0, Math.min(me - 5, ranked.size() - 10));
				}
				for (int i = from; i < Math.min(from + 10, ranked.size()); i++) {
					Entry e = ranked.get(i).getValue();
					body.append(i + 1).append(',').append(e.score).append(',').append(e.name).append(',')
							.append(ranked.get(i).getKey()).append('\n');
				}
			} else {
				send(ex, 404, new byte[0]);
				return;
			}
		}
		send(ex, 200, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void pop(HttpExchange ex) throws IOException {
		Path file = POP_FILES.resolve(ex.getRequestURI().getPath().substring("/gamepopularize/".length())).normalize();
		if (!file.startsWith(POP_FILES) || !Files.isRegularFile(file)) {
			send(ex, 404, new byte[0]);
			return;
		}
		send(ex, 200, Files.readAllBytes(file));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
