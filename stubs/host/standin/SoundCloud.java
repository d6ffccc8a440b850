/*
 * Stand-in for SoundCloud's API (api.soundcloud.com), for the tests only: a small HTTP server on
 * 127.0.0.1, on a port chosen free at run time, that answers the app's track search
 * (GET /tracks.json?client_id=...&q=...&limit=N) from a catalogue file such as
 * stubs/soundcloud/catalogue.json: the tracks sharing the most words with the query, best first.
 * The app keeps its own address: while the stand-in runs, the JVM's HTTP proxy setting
 * (http.proxyHost, http.proxyPort; read by HttpURLConnection, which Volley's HurlStack uses) sends
 * its requests here. A test can make it answer every request with a given HTTP status instead.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SoundCloud implements Closeable {
    public static final File CATALOGUE = new File("stubs/soundcloud/catalogue.json");

    /** The decoded q parameter of each request received, in order. */
    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final List<JSONObject> tracks = new ArrayList<>();
    private volatile int status = 200;

    /** Starts the server with the tracks of the catalogue file and points the JVM's HTTP proxy at it. */
    public static SoundCloud start(File catalogue) throws IOException, JSONException {
        return new SoundCloud(new JSONArray(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8)));
    }

    private SoundCloud(JSONArray catalogue) throws IOException, JSONException {
        for (int i = 0; i < catalogue.length(); i++) {
            tracks.add(catalogue.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        // Only plain-http requests follow these two properties; https.proxyHost is left unset, so
        // an https request would still go to the real host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** From now on every request is answered with this HTTP status (200: from the catalogue). */
    public void answerWith(int status) {
        this.status = status;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        // The client_id parameter is never checked here, unlike the real API, which refuses a
        // request without a valid one.
        String query = parameter(exchange.getRequestURI().getRawQuery(), "q");
        String limit = parameter(exchange.getRequestURI().getRawQuery(), "limit");
        queries.add(query);
        int code = status;
        byte[] body;
        if (code != 200) {
            body = ("{\"error\": " + code + "}").getBytes(StandardCharsets.UTF_8);
        } else if (!exchange.getRequestURI().getPath().equals("/tracks.json") || query == null) {
            code = 404;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } else {
            body = search(query, limit == null ? 10 : Integer.parseInt(limit)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The tracks sharing words with the query (title and user name), most shared words first. */
    private String search(String query, int limit) {
        Set<String> words = words(query);
        List<JSONObject> found = new ArrayList<>();
        final List<Integer> scores = new ArrayList<>();
        for (JSONObject track : tracks) {
            JSONObject user = track.optJSONObject("user");
            Set<String> trackWords = words(track.optString("title") + " " + (user == null ? "" : user.optString("username")));
            trackWords.retainAll(words);
            if (!trackWords.isEmpty()) {
                int at = 0;
                while (at < scores.size() && scores.get(at) >= trackWords.size()) {
                    at++;
                }
                found.add(at, track);
                scores.add(at, trackWords.size());
            }
        }
        JSONArray answer = new JSONArray();
        for (int i = 0; i < Math.min(limit, found.size()); i++) {
            answer.put(found.get(i));
        }
        return answer.toString();
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private static String parameter(String rawQuery, String name) throws UnsupportedEncodingException {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }
}
