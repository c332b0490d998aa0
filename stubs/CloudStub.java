// Stand-in for the cloud account, backup, profile, inbox and beta server https://api.sync-service.example
// (data/CloudApi.kt, CloudBackupRepository.kt, ProfileSync.kt, MessageCenter.kt, BetaChannel.kt).
// Keeps its state in memory while it runs: accounts with the auth keys and vault strings the app sends,
// Bearer tokens, profiles, backup versions, each account's inbox and beta application.
// Errors answer non-2xx with {"code","message"}, as CloudApi reads them.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CloudStub implements HttpHandler {
    private static final long TOKEN_TTL_MS = 30L * 24 * 3600 * 1000;
    private static final int KEEP_VERSIONS = 3;
    private static final String[] VAULT_FIELDS = {"kekSalt", "kdfIter", "wrappedDek", "wrappedDekRecovery"};

    private static final class Account {
        String id;
        String email;
        String authKey;
        String recoveryAuthKey;
        Map<String, Object> vault = new LinkedHashMap<>();
        String nickname = "";
        String avatar = "";
        final List<Backup> backups = new ArrayList<>();
        int nextVersion = 1;
        final List<Map<String, Object>> inbox = new ArrayList<>();
        Map<String, Object> application;
    }

    private static final class Backup {
        int version;
        byte[] bytes;
        int records;
        long createdAt;
        String sha256;
    }

    /** Thrown to answer with an error status and {code, message}. */
    private static final class Refusal extends RuntimeException {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUser = 1;
    private int nextMessage = 1;

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] raw = ex.getRequestBody().readAllBytes();
        try {
            route(ex, method, path, raw);
        } catch (Refusal r) {
            StubServer.send(ex, r.status, Json.write(Json.map("code", r.code, "message", r.getMessage())));
        }
    }

    private void route(HttpExchange ex, String method, String path, byte[] raw) throws IOException {
        if (method.equals("POST") && path.startsWith("/api/auth/")) {
            Map<String, Object> body = jsonBody(raw);
            switch (path) {
                case "/api/auth/register": ok(ex, register(body)); return;
                case "/api/auth/login": ok(ex, login(body)); return;
                case "/api/auth/recover/prepare": ok(ex, Json.map("vault", recoverable(body).vault)); return;
                case "/api/auth/recover": ok(ex, recover(body)); return;
                case "/api/auth/logout":
                    String token = bearer(ex);
                    byToken.remove(token);
                    tokenExpiry.remove(token);
                    ok(ex, Json.map("ok", true));
                    return;
                default: break;
            }
        }
        if (path.equals("/api/profile") && method.equals("GET")) {
            Account a = account(ex);
            ok(ex, Json.map("profile", Json.map("nickname", a.nickname, "avatar", a.avatar)));
        } else if (path.equals("/api/profile") && method.equals("POST")) {
            Account a = account(ex);
            Map<String, Object> body = jsonBody(raw);
            a.nickname = Json.str(body, "nickname");
            a.avatar = Json.str(body, "avatar");
            ok(ex, Json.map("ok", true, "profile", Json.map("nickname", a.nickname, "avatar", a.avatar)));
        } else if (path.equals("/api/backup") && method.equals("POST")) {
            ok(ex, Json.map("backup", meta(store(account(ex), ex, raw))));
        } else if (path.equals("/api/backup") && method.equals("DELETE")) {
            account(ex).backups.clear();
            ok(ex, Json.map("ok", true));
        } else if (path.equals("/api/backup/latest") && method.equals("GET")) {
            List<Backup> list = account(ex).backups;
            if (list.isEmpty()) throw new Refusal(404, "NO_BACKUP", "云端还没有备份");
            sendBackup(ex, list.get(list.size() - 1));
        } else if (path.startsWith("/api/backup/version/") && method.equals("GET")) {
            Account a = account(ex);
            String n = path.substring("/api/backup/version/".length());
            Backup found = null;
            for (Backup b : a.backups) if (String.valueOf(b.version).equals(n)) found = b;
            if (found == null) throw new Refusal(404, "VERSION_NOT_FOUND", "没有这个备份版本");
            sendBackup(ex, found);
        } else if (path.equals("/api/backup/meta") && method.equals("GET")) {
            List<Backup> list = account(ex).backups;
            ok(ex, Json.map("backup", list.isEmpty() ? null : meta(list.get(list.size() - 1))));
        } else if (path.equals("/api/backup/versions") && method.equals("GET")) {
            List<Object> versions = new ArrayList<>();
            List<Backup> list = account(ex).backups;
            for (int k = list.size() - 1; k >= 0; k--) versions.add(meta(list.get(k)));
            ok(ex, Json.map("versions", versions));
        } else if (path.equals("/api/messages") && method.equals("GET")) {
            Account a = account(ex);
            List<Object> shown = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Map<String, Object> m : a.inbox) {
                long expires = (Long) m.get("expiresAt");
                if (expires == 0 || expires > now) shown.add(m);
            }
            ok(ex, Json.map("messages", shown, "unread", unread(a)));
        } else if (path.startsWith("/api/messages/") && path.endsWith("/read") && method.equals("POST")) {
            Account a = account(ex);
            String id = path.substring("/api/messages/".length(), path.length() - "/read".length());
            Map<String, Object> msg = null;
            for (Map<String, Object> m : a.inbox) if (id.equals(m.get("id"))) msg = m;
            if (msg == null) throw new Refusal(404, "MESSAGE_NOT_FOUND", "消息不存在或已过期");
            if ((Long) msg.get("readAt") == 0) msg.put("readAt", System.currentTimeMillis());
            ok(ex, Json.map("ok", true, "unread", unread(a)));
        } else if (path.equals("/api/beta/status") && method.equals("GET")) {
            ok(ex, betaStatus(account(ex)));
        } else if (path.equals("/api/beta/apply") && method.equals("POST")) {
            Account a = account(ex);
            Map<String, Object> body = jsonBody(raw);
            if (a.application != null) throw new Refusal(409, "ALREADY_APPLIED", "已提交过内测申请，请等待审核");
            if (Json.str(body, "purpose").isBlank()) throw new Refusal(400, "BAD_REQUEST", "请填写申请用途");
            Map<String, Object> app = new LinkedHashMap<>(body);
            app.put("status", "pending");
            app.put("versionName", betaVersion());
            app.put("reviewNote", null);
            app.put("createdAt", System.currentTimeMillis());
            a.application = app;
            ok(ex, Json.map("ok", true, "application", app));
        } else {
            throw new Refusal(404, "NOT_FOUND", "接口不存在");
        }
    }

    // ---- auth ----

    private Map<String, Object> register(Map<String, Object> body) {
        String email = need(body, "email").toLowerCase();
        if (byEmail.containsKey(email)) throw new Refusal(409, "EMAIL_TAKEN", "该邮箱已注册，请直接登录");
        Account a = new Account();
        a.id = "u" + nextUser++;
        a.email = email;
        a.authKey = need(body, "authKey");
        a.recoveryAuthKey = need(body, "recoveryAuthKey");
        a.vault = vaultOf(body);
        byEmail.put(email, a);
        Map<String, Object> welcome = new LinkedHashMap<>();
        welcome.put("id", "m" + nextMessage++);
        welcome.put("title", "欢迎使用云同步");
        welcome.put("body", "账号已创建。备份会在本机加密后再上传，请妥善保管恢复码。");
        welcome.put("linkUrl", null);
        welcome.put("createdAt", System.currentTimeMillis());
        welcome.put("expiresAt", 0L);
        welcome.put("readAt", 0L);
        a.inbox.add(welcome);
        return session(a);
    }

    private Map<String, Object> login(Map<String, Object> body) {
        Account a = byEmail.get(need(body, "email").toLowerCase());
        if (a == null || !a.authKey.equals(need(body, "authKey"))) {
            throw new Refusal(401, "BAD_CREDENTIALS", "邮箱或密码错误");
        }
        return session(a);
    }

    private Account recoverable(Map<String, Object> body) {
        Account a = byEmail.get(need(body, "email").toLowerCase());
        if (a == null || !a.recoveryAuthKey.equals(need(body, "recoveryAuthKey"))) {
            throw new Refusal(401, "BAD_RECOVERY", "邮箱或恢复码错误");
        }
        return a;
    }

    private Map<String, Object> recover(Map<String, Object> body) {
        Account a = recoverable(body);
        String nextAuth = need(body, "nextAuthKey");
        String nextRecovery = need(body, "nextRecoveryAuthKey");
        Map<String, Object> vault = vaultOf(body);
        a.authKey = nextAuth;
        a.recoveryAuthKey = nextRecovery;
        a.vault = vault;
        // The old password no longer holds: sessions made with it end.
        byToken.values().removeIf(x -> x == a);
        return session(a);
    }

    private Map<String, Object> vaultOf(Map<String, Object> body) {
        Map<String, Object> v = new LinkedHashMap<>();
        need(body, "kekSalt");
        need(body, "wrappedDek");
        for (String k : VAULT_FIELDS) v.put(k, body.get(k));
        return v;
    }

    private Map<String, Object> session(Account a) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = hex(b);
        long expires = System.currentTimeMillis() + TOKEN_TTL_MS;
        byToken.put(token, a);
        tokenExpiry.put(token, expires);
        return Json.map("token", token, "expiresAt", expires,
                "user", Json.map("id", a.id, "email", a.email), "vault", a.vault);
    }

    private String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    private Account account(HttpExchange ex) {
        String token = bearer(ex);
        Account a = byToken.get(token);
        Long expires = tokenExpiry.get(token);
        if (a == null || expires == null || expires < System.currentTimeMillis()) {
            throw new Refusal(401, "UNAUTHORIZED", "登录已失效，请重新登录");
        }
        return a;
    }

    // ---- backup ----

    private Backup store(Account a, HttpExchange ex, byte[] raw) {
        if (raw.length == 0) throw new Refusal(400, "EMPTY_BACKUP", "备份内容为空");
        Backup b = new Backup();
        b.version = a.nextVersion++;
        b.bytes = raw;
        String records = ex.getRequestHeaders().getFirst("x-jdd-records");
        try {
            b.records = records == null ? 0 : Integer.parseInt(records.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, "BAD_REQUEST", "记录条数无效");
        }
        b.createdAt = System.currentTimeMillis();
        b.sha256 = sha256(raw);
        a.backups.add(b);
        while (a.backups.size() > KEEP_VERSIONS) a.backups.remove(0);
        return b;
    }

    private static Map<String, Object> meta(Backup b) {
        return Json.map("version", b.version, "size", b.bytes.length, "recordCount", b.records,
                "createdAt", b.createdAt, "sha256", b.sha256);
    }

    private static void sendBackup(HttpExchange ex, Backup b) throws IOException {
        ex.getResponseHeaders().set("x-jdd-version", String.valueOf(b.version));
        ex.getResponseHeaders().set("x-jdd-records", String.valueOf(b.records));
        ex.getResponseHeaders().set("x-jdd-created-at", String.valueOf(b.createdAt));
        ex.getResponseHeaders().set("x-jdd-sha256", b.sha256);
        StubServer.send(ex, 200, "application/octet-stream", b.bytes);
    }

    // ---- inbox / beta ----

    private static int unread(Account a) {
        int n = 0;
        long now = System.currentTimeMillis();
        for (Map<String, Object> m : a.inbox) {
            long expires = (Long) m.get("expiresAt");
            if ((Long) m.get("readAt") == 0 && (expires == 0 || expires > now)) n++;
        }
        return n;
    }

    /** The beta build on offer: the versionName in the update stand-in's latest-beta.json. */
    private static String betaVersion() {
        try {
            String text = Files.readString(Path.of(StubServer.dir(), "app", "latest-beta.json"), StandardCharsets.UTF_8);
            String name = Json.str(Json.obj(Json.object(text).get("apk")), "versionName");
            return name.isEmpty() ? null : name;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Map<String, Object> betaStatus(Account a) {
        String beta = betaVersion();
        Map<String, Object> app = a.application;
        String blocked = beta == null ? "当前没有开放的内测版本" : app != null ? "已提交申请，请等待审核" : "";
        boolean approved = app != null && "approved".equals(app.get("status"));
        return Json.map(
                "hasBeta", beta != null,
                "beta", beta == null ? null : Json.map("versionName", beta),
                "canApply", blocked.isEmpty(),
                "applyBlockedReason", blocked,
                "channel", approved ? "beta" : "stable",
                "grant", null,
                "application", app == null ? null : Json.map("status", app.get("status"),
                        "versionName", app.get("versionName"), "reviewNote", app.get("reviewNote")));
    }

    // ---- helpers ----

    private static Map<String, Object> jsonBody(byte[] raw) {
        if (raw.length == 0) return new LinkedHashMap<>();
        Map<String, Object> m = Json.object(new String(raw, StandardCharsets.UTF_8));
        if (m == null) throw new Refusal(400, "BAD_REQUEST", "请求内容不是 JSON");
        return m;
    }

    private static String need(Map<String, Object> body, String key) {
        String v = Json.str(body, key);
        if (v.isBlank()) throw new Refusal(400, "BAD_REQUEST", "缺少字段 " + key);
        return v;
    }

    private static void ok(HttpExchange ex, Map<String, Object> data) throws IOException {
        StubServer.send(ex, 200, Json.write(data));
    }

    private static String sha256(byte[] b) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
