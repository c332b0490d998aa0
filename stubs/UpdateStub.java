// Stand-in for the update server https://app-host.example (data/UpdateStore.kt, ui/update).
// Serves the update manifests app/latest.json and app/latest-beta.json ({apk{versionName, versionCode,
// url, page, changelog}}) and the package files they name, all read from stubs/app/ on each request
// (or from the folder given as -Dstubs.app.dir: stubs/app-newer offers a required 6.1.0). stubs/app holds
// this build's own version, so by default no update is offered.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class UpdateStub implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        StubServer.body(ex);
        String path = ex.getRequestURI().getPath();
        String name = path.startsWith("/app/") ? path.substring(5) : "";
        Path file = Path.of(System.getProperty("stubs.app.dir", StubServer.dir() + "/app"), name);
        if (!ex.getRequestMethod().equals("GET") || !name.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(file)) {
            StubServer.send(ex, 404, "{\"code\":\"NOT_FOUND\",\"message\":\"not found\"}");
            return;
        }
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        StubServer.send(ex, 200, type, Files.readAllBytes(file));
    }
}
