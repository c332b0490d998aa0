// Stand-in for an OpenAI-format chat-completions endpoint (data/AiClient.kt), host https://ai.stub.example.
// Point the app's custom AI setting at it: Base URL https://ai.stub.example/v1, any model name, and an
// API key starting with "sk-" (other keys get the OpenAI 401 error shape). No language model runs here:
// each answer is built from the request. A plan request (its system prompt asks for "days") gets a plan
// JSON with as many days as the user's need asks (or the "第 X 天到第 Y 天" block the prompt names),
// titled from the need's place and wishes; a title request gets a short title; a film-title request gets
// the English title from stubs/omdb.json; a vision request gets the image's own text chunks (PNG tEXt)
// or a description of the image; anything else gets a short reply (the connection test's "只回复…：X" gets X).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AiStub implements HttpHandler {
    private static final String CN = "一二两三四五六七八九十";
    private static final String[] WEATHER = {"晴", "多云", "阴", "小雨"};
    private static final String[] DEFAULT_WISHES = {"老城漫步", "博物馆", "城市公园", "特色街区"};

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String body = StubServer.body(ex);
        // Only a POST to a path ending in /chat/completions is handled. The OpenAI API also serves
        // other endpoints, such as model listing, which get 404 here.
        if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().endsWith("/chat/completions")) {
            error(ex, 404, "Unknown request URL: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath(),
                    "invalid_request_error", "unknown_url");
            return;
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String key = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        // Any key of eight or more characters that starts with sk- is accepted here, whereas the
        // OpenAI API accepts only keys it has issued.
        if (!key.startsWith("sk-") || key.length() < 8) {
            error(ex, 401, "Incorrect API key provided: " + mask(key) + ".", "invalid_request_error", "invalid_api_key");
            return;
        }
        Map<String, Object> req = Json.object(body);
        if (req == null) {
            error(ex, 400, "We could not parse the JSON body of your request.", "invalid_request_error", null);
            return;
        }
        String model = Json.str(req, "model");
        // Only a blank model name is refused here; the OpenAI API also refuses names of models it
        // does not serve.
        if (model.isBlank()) {
            error(ex, 400, "you must provide a model parameter", "invalid_request_error", null);
            return;
        }
        StringBuilder system = new StringBuilder();
        StringBuilder user = new StringBuilder();
        List<String> images = new ArrayList<>();
        // Only model and messages are read. Options such as stream or n are ignored, so one whole,
        // unstreamed choice comes back where the OpenAI API would stream chunks or return n
        // choices.
        for (Object o : Json.arr(req.get("messages"))) {
            Map<String, Object> m = Json.obj(o);
            if (m == null) continue;
            StringBuilder to = "system".equals(m.get("role")) ? system : user;
            Object content = m.get("content");
            if (content instanceof String) to.append(content).append('\n');
            for (Object p : Json.arr(content)) {
                Map<String, Object> part = Json.obj(p);
                if (part == null) continue;
                if ("text".equals(part.get("type"))) to.append(Json.str(part, "text")).append('\n');
                if ("image_url".equals(part.get("type"))) images.add(Json.str(Json.obj(part.get("image_url")), "url"));
            }
        }
        String reply = answer(system.toString().trim(), user.toString().trim(), images);
        // The usage token counts are character counts halved, not the tokenizer counts the OpenAI
        // API reports.
        Map<String, Object> out = Json.map(
                "id", "chatcmpl-" + Long.toHexString(System.nanoTime()),
                "object", "chat.completion",
                "created", System.currentTimeMillis() / 1000,
                "model", model,
                "choices", List.of(Json.map("index", 0,
                        "message", Json.map("role", "assistant", "content", reply), "finish_reason", "stop")),
                "usage", Json.map("prompt_tokens", (system.length() + user.length()) / 2,
                        "completion_tokens", reply.length() / 2, "total_tokens", (system.length() + user.length() + reply.length()) / 2));
        StubServer.send(ex, 200, Json.write(out));
    }

    private static String answer(String system, String user, List<String> images) {
        if (!images.isEmpty()) return vision(user, images);
        if (system.contains("\"days\"")) return plan(system, user);
        if (system.contains("精简标题")) {
            int days = parseDays(user);
            String t = place(user) + (days > 0 ? days + "日游" : "之旅");
            return t.length() > 10 ? t.substring(0, 10) : t;
        }
        if (system.contains("电影片名")) return filmTitle(user.substring(user.indexOf('：') + 1).trim());
        Matcher only = Pattern.compile("只回复[^：:]*[：:]\\s*(.+)").matcher(user);
        if (only.find()) return only.group(1).trim();
        return "已收到：" + (user.length() > 60 ? user.substring(0, 60) : user);
    }

    // ---- plan ----

    private static String plan(String system, String need) {
        int from = 1;
        int total = parseDays(need);
        if (total == 0) total = 3;
        int to = total;
        Matcher block = Pattern.compile("第 ?(\\d+) ?天到第 ?(\\d+) ?天").matcher(system);
        if (block.find()) {
            from = Integer.parseInt(block.group(1));
            to = Integer.parseInt(block.group(2));
            Matcher all = Pattern.compile("共 ?(\\d+) ?天").matcher(system);
            if (all.find()) total = Integer.parseInt(all.group(1));
        }
        String place = place(need);
        List<String> wishes = wishes(need, place);
        List<Object> days = new ArrayList<>();
        for (int d = from; d <= to; d++) {
            String wish = wishes.get((d - 1) % wishes.size());
            String wish2 = wishes.get(d % wishes.size());
            List<Object> items = new ArrayList<>();
            if (d == 1) items.add(item("08:30", "move", "前往" + place, "出发前确认证件与车票"));
            items.add(item("09:30", "spot", place + "·" + wish, "上午安排，按需求「" + clip(need, 20) + "」"));
            items.add(item("12:00", "food", place + "本地午餐", "就近选择口碑小店，人均可按 50-120 元估计"));
            items.add(item("14:30", "spot", place + "·" + wish2, "下午慢慢逛，留出休息时间"));
            if (d == total) items.add(item("18:00", "move", "返程离开" + place, "预留 1 小时到站/到机场"));
            else items.add(item("19:30", "hotel", place + "住宿", "选交通便利的区域，方便次日出行"));
            days.add(Json.map("day", d, "theme", clip(place + "·" + wish, 12), "items", items));
        }
        if (!system.contains("{\"title\"")) return Json.write(Json.map("days", days));
        List<Object> weather = new ArrayList<>();
        for (int d = from; d <= Math.min(to, from + 3); d++) {
            weather.add(Json.map("day", d, "text", WEATHER[d % WEATHER.length], "high", 24 + d % 4, "low", 16 + d % 3));
        }
        return Json.write(Json.map(
                "title", clip(place + total + "日行程", 18),
                "days", days,
                "weather", weather,
                "tips", List.of("提前查看" + place + "的天气变化", wishes.get(0) + "热门时段人多，尽量上午前往", "随身带好充电宝与常用药"),
                "packing", Json.map("证件", List.of("身份证"), "衣物", List.of("换洗衣物", "舒适的鞋"),
                        "电子", List.of("充电器", "充电宝"), "其他", List.of("常用药", "雨伞"))));
    }

    private static Map<String, Object> item(String time, String type, String title, String note) {
        return Json.map("time", time, "type", type, "title", title, "note", note);
    }

    /** The place the need names: its first phrase, less the verbs around it and the day count. */
    static String place(String need) {
        String first = need.split("[，,。.；;！!？?\\s、]")[0];
        first = first.replaceAll("[\\d" + CN + "]+\\s*(天|日|晚|周|个?星期|个礼拜|个月)", "");
        first = first.replaceAll("^(周末|我们?|想|要|打算|计划|准备)*(去|到)?", "");
        first = first.replaceAll("(玩|旅游|旅行|自由行|游)$", "");
        return first.isBlank() ? "目的地" : clip(first, 8);
    }

    /** The wishes the need lists after the place (喜欢美食和西湖 → 美食, 西湖), else general sights. */
    private static List<String> wishes(String need, String place) {
        List<String> out = new ArrayList<>();
        for (String seg : need.split("[，,。.；;！!？?\\s、和与及]")) {
            String s = seg.replaceAll("^(喜欢|想看|想去|想吃|想逛|看看|逛逛|吃吃|爱|要|带)+", "").trim();
            if (s.isEmpty() || s.contains(place) || place.contains(s)) continue;
            if (s.matches(".*[\\d" + CN + "]+\\s*(天|日|晚|周|星期|礼拜|月).*")) continue;
            out.add(clip(s, 8));
        }
        if (out.isEmpty()) out.addAll(List.of(DEFAULT_WISHES));
        return out;
    }

    /** Days the need asks for: "5天", "三日", "2晚", "两周", "一个月"; 0 when none. */
    static int parseDays(String need) {
        Matcher m = Pattern.compile("(\\d{1,3}|[" + CN + "]{1,3})\\s*(天|日(?!本|照|期|记)|晚)").matcher(need);
        if (m.find()) return number(m.group(1));
        m = Pattern.compile("(\\d{1,2}|[" + CN + "]{1,3})\\s*(周|个?星期|个礼拜)").matcher(need);
        if (m.find()) return number(m.group(1)) * 7;
        if (need.contains("半个月") || need.contains("半月")) return 15;
        if (need.matches("(?s).*(一个月|1\\s*个月|整月).*")) return 30;
        return 0;
    }

    private static int number(String s) {
        if (s.matches("\\d+")) return Integer.parseInt(s);
        int ten = s.indexOf('十');
        if (ten < 0) return digit(s.charAt(0));
        int tens = ten == 0 ? 1 : digit(s.charAt(ten - 1));
        int ones = ten == s.length() - 1 ? 0 : digit(s.charAt(ten + 1));
        return tens * 10 + ones;
    }

    private static int digit(char c) {
        return c == '两' ? 2 : Math.max(0, "零一二三四五六七八九".indexOf(c));
    }

    // ---- film title ----

    private static String filmTitle(String name) {
        if (name.matches("[\\p{IsLatin}\\d\\s\\p{Punct}]+")) return name;
        try {
            String text = Files.readString(Path.of(StubServer.dir(), "omdb.json"), StandardCharsets.UTF_8);
            for (Object o : Json.arr(Json.parse(text))) {
                Map<String, Object> f = Json.obj(o);
                if (f != null && name.equals(Json.str(f, "zh"))) return Json.str(f, "Title");
            }
        } catch (IOException | RuntimeException e) {
            // no film list: the name stays as given
        }
        return name;
    }

    // ---- vision ----

    private static String vision(String prompt, List<String> images) {
        StringBuilder out = new StringBuilder();
        for (String url : images) {
            int comma = url.indexOf(',');
            if (!url.startsWith("data:") || comma < 0) {
                out.append("图片地址：").append(url).append('\n');
                continue;
            }
            String mime = url.substring(5, comma).replace(";base64", "");
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(url.substring(comma + 1));
            } catch (IllegalArgumentException e) {
                out.append("图片数据无法解码\n");
                continue;
            }
            String text = pngText(bytes);
            if (!text.isEmpty()) {
                out.append(text).append('\n');
            } else {
                out.append("图片（").append(mime).append("，").append(bytes.length).append(" 字节");
                if (isPng(bytes)) out.append("，").append(readInt(bytes, 16)).append("×").append(readInt(bytes, 20)).append(" 像素");
                out.append("）中没有可转录的文字\n");
            }
        }
        if (out.length() == 0) out.append("没有收到图片；提示：").append(clip(prompt, 40));
        return out.toString().trim();
    }

    private static boolean isPng(byte[] b) {
        return b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    /** The text of a PNG's tEXt/iTXt chunks (keyword dropped), one line each. */
    private static String pngText(byte[] b) {
        if (!isPng(b)) return "";
        StringBuilder out = new StringBuilder();
        int at = 8;
        while (at + 8 <= b.length) {
            int len = readInt(b, at);
            String type = new String(b, at + 4, 4, StandardCharsets.ISO_8859_1);
            if (len < 0 || at + 12 + len > b.length) break;
            if (type.equals("tEXt") || type.equals("iTXt")) {
                int start = at + 8;
                int end = start + len;
                int zero = start;
                while (zero < end && b[zero] != 0) zero++;
                int textAt = zero + 1;
                if (type.equals("iTXt")) {
                    // compression flag, method, language tag\0, translated keyword\0
                    textAt += 2;
                    for (int k = 0; k < 2; k++) {
                        while (textAt < end && b[textAt] != 0) textAt++;
                        textAt++;
                    }
                }
                if (textAt < end) {
                    java.nio.charset.Charset cs = type.equals("iTXt") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
                    out.append(new String(b, textAt, end - textAt, cs)).append('\n');
                }
            }
            at += 12 + len;
        }
        return out.toString().trim();
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    // ---- helpers ----

    private static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static String mask(String key) {
        return key.length() <= 8 ? key + "****" : key.substring(0, 3) + "****" + key.substring(key.length() - 4);
    }

    private static void error(HttpExchange ex, int status, String message, String type, String code) throws IOException {
        StubServer.send(ex, status, Json.write(Json.map("error",
                Json.map("message", message, "type", type, "param", null, "code", code))));
    }
}
