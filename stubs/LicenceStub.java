// Stand-in for the licence server https://api.activation.example (data/ActivationStore.kt).
// It always refuses: /api/activate answers without a token and with a message, and
// /api/activate/verify refuses too. It never issues a credential.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;

final class LicenceStub implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        StubServer.body(ex);
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/activate")) {
            StubServer.send(ex, 403, "{\"ok\":false,\"code\":\"ACTIVATION_CLOSED\",\"message\":\"激活服务暂未开放，激活码无法使用。\"}");
        } else if (path.equals("/api/activate/verify")) {
            StubServer.send(ex, 403, "{\"ok\":false,\"code\":\"VERIFY_CLOSED\",\"message\":\"激活服务暂未开放。\"}");
        } else {
            StubServer.send(ex, 404, "{\"code\":\"NOT_FOUND\",\"message\":\"not found\"}");
        }
    }
}
