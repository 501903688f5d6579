// Stand-in for the game's verification server, on loopback: answers "OK" when the posted purchase data is
// JSON with an orderId and a purchaseToken and the signature is not empty, else "FAIL". It checks no real signature.
package gameserver;

import android.net.Uri;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyServer {

    public static final String TAG = "VerifyServer";

    /** Listens at the port and path of url; stop it with stop(0). */
    public static HttpServer start(String url) throws IOException {
        Uri address = Uri.parse(url);
        // Listens on loopback whatever host the url names, using only its port and path. With no
        // executor set, requests are handled on the server's own thread.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), address.getPort()), 0);
        server.createContext(address.getPath(), exchange -> {
            Uri form = Uri.parse("?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = verify(form.getQueryParameter("INAPP_PURCHASE_DATA"), form.getQueryParameter("INAPP_DATA_SIGNATURE"));
            Log.i(TAG, answer);
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }

    private static String verify(String data, String signature) {
        try {
            JSONObject purchase = new JSONObject(data == null ? "" : data);
            boolean ok = purchase.has("orderId") && purchase.has("purchaseToken") && signature != null && !signature.isEmpty();
            return ok ? "OK" : "FAIL";
        } catch (JSONException e) {
            return "FAIL";
        }
    }
}
