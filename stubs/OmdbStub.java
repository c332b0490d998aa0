// Stand-in for the OMDb film lookup https://www.omdbapi.com and its poster host https://img.omdbapi.com
// (the venue workshop's omdbPoster, ui/workshop). Answers the title lookup ?t= from the small film list
// stubs/omdb.json, in OMDb's shape ({..., "Poster", "Response"} or {"Response":"False","Error"}); a request
// without apikey gets OMDb's 401. Each film's Poster points at img.omdbapi.com, which serves
// stubs/posters/<imdbID>.png.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class OmdbStub implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        StubServer.body(ex);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String key = q.getOrDefault("apikey", "").trim();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        // Any non-empty key passes here, while OMDb itself answers 401 with "Invalid API key!" for
        // a key it does not recognise.
        if (key.isEmpty()) {
            fail(ex, 401, "No API key provided.");
            return;
        }
        if (host.equals("img.omdbapi.com")) {
            String id = q.getOrDefault("i", "");
            Path file = Path.of(StubServer.dir(), "posters", id + ".png");
            if (!id.matches("tt\\d+") || !Files.isRegularFile(file)) {
                StubServer.send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
            } else {
                StubServer.send(ex, 200, "image/png", Files.readAllBytes(file));
            }
            return;
        }
        // Only the t= title is looked at: OMDb also finds a film by i= (its IMDb id) and narrows a
        // title by y= (year), but here both are ignored, and a request with no matching t gets
        // "Movie not found!".
        String t = norm(q.getOrDefault("t", ""));
        for (Map<String, Object> f : films()) {
            if (!t.isEmpty() && norm(Json.str(f, "Title")).equals(t)) {
                Map<String, Object> out = new LinkedHashMap<>(f);
                out.remove("zh");
                out.put("Poster", poster(f, key));
                out.put("Response", "True");
                StubServer.send(ex, 200, Json.write(out));
                return;
            }
        }
        fail(ex, 200, "Movie not found!");
    }

    private static String poster(Map<String, Object> f, String key) {
        String id = Json.str(f, "imdbID");
        if (!Files.isRegularFile(Path.of(StubServer.dir(), "posters", id + ".png"))) return "N/A";
        return "https://img.omdbapi.com/?i=" + id + "&apikey=" + URLEncoder.encode(key, StandardCharsets.UTF_8);
    }

    private static List<Map<String, Object>> films() throws IOException {
        String text = Files.readString(Path.of(StubServer.dir(), "omdb.json"), StandardCharsets.UTF_8);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.arr(Json.parse(text))) if (Json.obj(o) != null) out.add(Json.obj(o));
        return out;
    }

    /** Lower case, single spaces, no punctuation: "the  Matrix!" and "The Matrix" match. */
    private static String norm(String s) {
        return s.toLowerCase().replaceAll("[\\p{Punct}]", " ").replaceAll("\\s+", " ").trim();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8).toLowerCase(), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void fail(HttpExchange ex, int status, String error) throws IOException {
        StubServer.send(ex, status, Json.write(Json.map("Response", "False", "Error", error)));
    }
}
