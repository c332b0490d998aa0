// Stand-in for the RailGo rail data servers (data/RailGo.kt): the mirror https://data.railgo.example,
// the backend https://rg-api.railgo.example, the EMU archive https://train.gallery.example and the
// EMU/atlas service https://emu.railgo.example. Answers from the small data set stubs/rail.json (a few
// trains with stops and weekdays they run, stations, EMU cars, train models with photos in stubs/rail/),
// looked up by the request's train code, date, station keyword, car id or model. Unknown input gets the
// answers RailGo maps: the mirror a plain 404, the backends a 404/400 with {"detail": "trainNotFound" |
// "emuNotFound" | "invalidFormat" | ...}, searches an empty list.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RailStub implements HttpHandler {
    private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
    private static final String[] HOST_NAMES = {
        "data.railgo.example", "rg-api.railgo.example", "train.gallery.example", "emu.railgo.example"};

    /** The host names this stand-in answers for. */
    static String[] hosts() {
        return HOST_NAMES.clone();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        StubServer.body(ex);
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = path(ex);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Map<String, Object> data = Json.object(Files.readString(Path.of(StubServer.dir(), "rail.json"), StandardCharsets.UTF_8));
        Object answer;
        switch (host) {
            case "data.railgo.example": answer = mirror(data, path); break;
            case "rg-api.railgo.example": answer = backend(data, path); break;
            case "train.gallery.example": answer = gallery(data, path, q); break;
            default: answer = emuService(ex, data, path, q); break;
        }
        if (answer instanceof Integer) {
            int status = (Integer) answer;
            StubServer.send(ex, status, "text/plain; charset=utf-8", ("HTTP " + status).getBytes(StandardCharsets.UTF_8));
        } else if (answer instanceof Detail) {
            Detail d = (Detail) answer;
            StubServer.send(ex, d.status, Json.write(Json.map("detail", d.code)));
        } else if (answer != null) {
            StubServer.send(ex, 200, Json.write(answer));
        }
    }

    /** A backend error: status + {"detail": code}. */
    private static final class Detail {
        final int status;
        final String code;

        Detail(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

    // ---- data.railgo.example: static JSON files ----

    private static Object mirror(Map<String, Object> data, String path) {
        Matcher m = Pattern.compile("/json/(train|train-extra)/(\\d{4})/([\\d-]+)/([^/]+)\\.json").matcher(path);
        if (m.matches()) {
            LocalDate date = date(m.group(3));
            if (date == null || !m.group(3).startsWith(m.group(2))) return 404;
            Map<String, Object> t = train(data, m.group(4), date);
            if (t == null) return 404;
            if (m.group(1).equals("train-extra")) return Json.map("extra", Json.obj(find(data, "trains", "trainCode", m.group(4)).get("extra")));
            return Json.map("train", t);
        }
        if (path.equals("/idx/stations.json")) {
            Map<String, Object> index = new LinkedHashMap<>();
            for (Object o : Json.arr(data.get("stations"))) {
                Map<String, Object> s = Json.obj(o);
                index.put(Json.str(s, "name"), Json.map(Json.str(s, "telecode"),
                        Json.map("name", s.get("name"), "telecode", s.get("telecode"))));
            }
            return Json.map("stations", index);
        }
        m = Pattern.compile("/json/baike_big/([A-Z]{3})\\.json").matcher(path);
        if (m.matches()) {
            Map<String, Object> s = find(data, "stations", "telecode", m.group(1));
            return s == null ? 404 : Json.map("bigTables", bigRows(data, s));
        }
        m = Pattern.compile("/json/emu/detail/([^/]+)\\.json").matcher(path);
        if (m.matches()) {
            List<Object> cars = cars(data, m.group(1));
            return cars.isEmpty() ? 404 : Json.map("data", cars);
        }
        m = Pattern.compile("/json/emu/info/([^/]+)\\.json").matcher(path);
        if (m.matches()) {
            Map<String, Object> car = car(data, m.group(1).replace('_', '-'));
            if (car == null) return 404;
            Map<String, Object> info = new LinkedHashMap<>(car);
            return Json.map("data", info);
        }
        return 404;
    }

    // ---- rg-api.railgo.example: backend ----

    private static Object backend(Map<String, Object> data, String path) {
        Matcher m = Pattern.compile("/api/v1/trainse/([^/]+)/([^/]+)").matcher(path);
        if (m.matches()) {
            LocalDate date = date(m.group(1));
            if (date == null) return new Detail(400, "invalidFormat");
            Map<String, Object> t = train(data, m.group(2), date);
            return t == null ? new Detail(404, "trainNotFound") : t;
        }
        m = Pattern.compile("/api/v1/station/([^/]+)/(baike|big)").matcher(path);
        if (m.matches()) {
            Map<String, Object> s = station(data, m.group(1));
            if (s == null) return new Detail(404, "stationNotFound");
            if (m.group(2).equals("big")) return Json.map("bigTables", bigRows(data, s));
            Map<String, Object> info = new LinkedHashMap<>(s);
            info.remove("sameCity");
            List<Object> trains = new ArrayList<>();
            for (Object o : Json.arr(data.get("trains"))) {
                Map<String, Object> t = Json.obj(o);
                List<Object> stops = Json.arr(t.get("stops"));
                List<Object> last = Json.arr(stops.get(stops.size() - 1));
                for (Object so : stops) {
                    List<Object> stop = Json.arr(so);
                    if (!s.get("name").equals(stop.get(0))) continue;
                    String at = String.valueOf(stop.get(2)).isEmpty() ? String.valueOf(stop.get(1)) : String.valueOf(stop.get(2));
                    trains.add(Json.map("trainCode", t.get("trainCode"), "departureTime", at, "arrivalTime", last.get(1)));
                }
            }
            return Json.map("info", info, "sameCityStations", s.get("sameCity"), "trainList", trains,
                    "trainsTelecode", s.get("telecode"));
        }
        m = Pattern.compile("/api/v1/emu/([^/]+)").matcher(path);
        if (m.matches()) {
            if (!m.group(1).matches("[A-Za-z0-9]+-\\d+")) return new Detail(400, "invalidFormat");
            Map<String, Object> car = car(data, m.group(1));
            if (car == null) return new Detail(404, "emuNotFound");
            return Json.map("model", car.get("model"), "sub_model", car.get("subModel"),
                    "bureaugroup_name", car.get("bureau"), "vehicle_depot", car.get("depot"));
        }
        return new Detail(404, "notFound");
    }

    // ---- train.gallery.example: EMU archive ----

    private static Object gallery(Map<String, Object> data, String path, Map<String, String> q) {
        if (!path.equals("/api/vehicle/delegateTrainInfo.action")) return new Detail(404, "notFound");
        Map<String, Object> car = car(data, q.getOrDefault("trainno", ""));
        if (car == null) return new Detail(404, "emuNotFound");
        return Json.map("manufacture_date", car.get("mf"), "review_month", car.get("month"),
                "car_service_date", car.get("first"), "operate_kilo", car.get("biz"),
                "toilet_flag", flag(car.get("toilet")), "power_flag", flag(car.get("socket")),
                "public_train_no_flag", "是".equals(car.get("public")) ? "Y" : "N", "other_note", car.get("note"));
    }

    private static String flag(Object v) {
        String s = v == null ? "" : v.toString();
        return s.isBlank() || s.equals("无") ? "N" : "Y";
    }

    // ---- emu.railgo.example: EMU lists, model atlas and photos ----

    private static Object emuService(HttpExchange ex, Map<String, Object> data, String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "/detail":
                return cars(data, q.getOrDefault("runner", ""));
            case "/search": {
                String kw = q.getOrDefault("query", "").trim().toUpperCase();
                List<Object> items = new ArrayList<>();
                for (Object o : Json.arr(data.get("models"))) {
                    Map<String, Object> md = Json.obj(o);
                    if (kw.isEmpty() || !(Json.str(md, "code").toUpperCase().contains(kw) || Json.str(md, "name").toUpperCase().contains(kw))) continue;
                    List<Object> photos = Json.arr(md.get("photos"));
                    String cover = photos.isEmpty() ? "" : Base64.getEncoder().encodeToString(
                            Files.readAllBytes(Path.of(StubServer.dir(), "rail", Json.str(Json.obj(photos.get(0)), "file"))));
                    items.add(Json.map("code", md.get("code"), "name", md.get("name"), "manufacturers", md.get("manufacturers"),
                            "photos", photos.size(), "color", md.get("color"), "coverBase64", cover));
                }
                return Json.map("results", List.of(Json.map("items", items)));
            }
            case "/reflist": {
                Map<String, Object> md = find(data, "models", "code", q.getOrDefault("model", ""));
                List<Object> photos = md == null ? new ArrayList<>() : Json.arr(md.get("photos"));
                int page = Math.max(1, number(q.get("page"), 1));
                int per = Math.max(1, number(q.get("perpage"), 24));
                List<Object> out = new ArrayList<>();
                for (int k = (page - 1) * per; k < Math.min(photos.size(), page * per); k++) {
                    Map<String, Object> p = Json.obj(photos.get(k));
                    String url = "https://emu.railgo.example/photos/" + Json.str(p, "file");
                    out.add(Json.map("title", p.get("title"), "thumbnail_url", url, "image_url", url,
                            "station_name", p.get("station_name"), "railway_bureau", p.get("railway_bureau"),
                            "author", Json.map("nickname", p.get("author")), "shoot_date", p.get("shoot_date")));
                }
                return Json.map("results", out);
            }
            case "/modelinfo": {
                Map<String, Object> md = find(data, "models", "code", q.getOrDefault("model", ""));
                List<Object> items = new ArrayList<>();
                if (md != null) items.add(Json.map("code", md.get("code"), "name", md.get("name"),
                        "photos", Json.arr(md.get("photos")).size()));
                return Json.map("carTypes", Json.map("items", items));
            }
            default:
                break;
        }
        String file = path.startsWith("/photos/") ? path.substring(8) : "";
        Path photo = Path.of(StubServer.dir(), "rail", file);
        if (!file.matches("[a-z0-9-]+\\.png") || !Files.isRegularFile(photo)) return 404;
        StubServer.send(ex, 200, "image/png", Files.readAllBytes(photo));
        return null;
    }

    // ---- look-ups ----

    /** The train as RailGo reads it, or null when it has no such code or does not run that day. */
    private static Map<String, Object> train(Map<String, Object> data, String code, LocalDate date) {
        Map<String, Object> t = find(data, "trains", "trainCode", code.toUpperCase());
        if (t == null || !runs(t, date)) return null;
        List<Object> stops = new ArrayList<>();
        List<Object> raw = Json.arr(t.get("stops"));
        for (int k = 0; k < raw.size(); k++) {
            List<Object> s = Json.arr(raw.get(k));
            String arrive = String.valueOf(s.get(1));
            String depart = String.valueOf(s.get(2));
            Map<String, Object> st = find(data, "stations", "name", String.valueOf(s.get(0)));
            stops.add(Json.map("stationName", s.get(0), "stationTelecode", st == null ? "" : st.get("telecode"),
                    "arrivalTime", arrive.isEmpty() ? depart : arrive, "departureTime", depart.isEmpty() ? arrive : depart,
                    "krCorrect", s.get(3), "arrivalDayDiff", 0, "operateDate", date.format(YMD)));
        }
        List<Object> first = Json.arr(raw.get(0));
        List<Object> last = Json.arr(raw.get(raw.size() - 1));
        int spend = (minutes(String.valueOf(last.get(1))) - minutes(String.valueOf(first.get(2))) + 1440) % 1440;
        List<Object> dates = new ArrayList<>();
        for (int k = 0; k < 7; k++) if (runs(t, date.plusDays(k))) dates.add(date.plusDays(k).format(YMD));
        return Json.map("trainCode", t.get("trainCode"), "startStationName", first.get(0), "endStationName", last.get(0),
                "trainType", t.get("trainType"), "runTime", t.get("runTime"), "spendTimeMinute", spend,
                "runDates", dates, "trainStopStations", stops);
    }

    private static boolean runs(Map<String, Object> t, LocalDate date) {
        for (Object d : Json.arr(t.get("weekdays"))) {
            if (((Number) d).intValue() == date.getDayOfWeek().getValue()) return true;
        }
        return false;
    }

    /** A station by name, name + 站, telecode or pinyin. */
    private static Map<String, Object> station(Map<String, Object> data, String keyword) {
        String k = keyword.trim();
        for (Object o : Json.arr(data.get("stations"))) {
            Map<String, Object> s = Json.obj(o);
            String name = Json.str(s, "name");
            if (k.equals(name) || k.equals(name + "站") || k.equalsIgnoreCase(Json.str(s, "telecode"))
                    || k.equalsIgnoreCase(Json.str(s, "pinyin"))) return s;
        }
        return null;
    }

    /** The station's big table: a header row, then arrive / train / depart for each train stopping there. */
    private static List<Object> bigRows(Map<String, Object> data, Map<String, Object> station) {
        List<Object> rows = new ArrayList<>();
        rows.add(List.of("到达", "停靠车次", "出发"));
        for (Object o : Json.arr(data.get("trains"))) {
            Map<String, Object> t = Json.obj(o);
            for (Object so : Json.arr(t.get("stops"))) {
                List<Object> stop = Json.arr(so);
                if (station.get("name").equals(stop.get(0))) rows.add(List.of(stop.get(1), t.get("trainCode"), stop.get(2)));
            }
        }
        return rows;
    }

    /** Cars whose model, id or number is the keyword. */
    private static List<Object> cars(Map<String, Object> data, String keyword) {
        String k = keyword.trim().toUpperCase();
        List<Object> out = new ArrayList<>();
        if (k.isEmpty()) return out;
        for (Object o : Json.arr(data.get("emus"))) {
            Map<String, Object> c = Json.obj(o);
            String id = Json.str(c, "id");
            if (k.equals(Json.str(c, "model")) || k.equals(id) || id.endsWith("-" + k)) {
                out.add(Json.map("id", id, "model", c.get("model"), "bureau", c.get("bureau"), "depot", c.get("depot")));
            }
        }
        return out;
    }

    private static Map<String, Object> car(Map<String, Object> data, String id) {
        return find(data, "emus", "id", id.trim().toUpperCase());
    }

    private static Map<String, Object> find(Map<String, Object> data, String list, String key, String value) {
        for (Object o : Json.arr(data.get(list))) {
            Map<String, Object> m = Json.obj(o);
            if (m != null && value.equals(Json.str(m, key))) return m;
        }
        return null;
    }

    // ---- helpers ----

    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(s.replace("-", ""), YMD);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int minutes(String hm) {
        String[] p = hm.split(":");
        return p.length == 2 ? Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]) : 0;
    }

    private static int number(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The request path, decoded; a path sent as raw UTF-8 (non-ASCII station names) reads right too. */
    private static String path(HttpExchange ex) {
        String raw = ex.getRequestURI().getRawPath();
        if (raw.chars().anyMatch(c -> c > 0x7f)) {
            raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).toLowerCase(),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
