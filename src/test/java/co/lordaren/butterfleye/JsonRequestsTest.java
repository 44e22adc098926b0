/*
 * Checks how the two custom Volley request classes turn HTTP replies into results, using a
 * loopback HTTP server whose handler picks the reply from the path. setUp starts the server on a
 * free port and a Volley queue; await adds a request and runs the main looper until either
 * listener stores its result in the shared single-slot array. The empty-body path must parse to an
 * empty object, the object and array paths to their JSON, and the 401 path must reach the error
 * listener with its status.
 */
package co.lordaren.butterfleye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The request classes against a loopback server: an empty 2xx reply, an array reply, a refusal. */
@RunWith(RobolectricTestRunner.class)
public class JsonRequestsTest {
    /**
     * Bound to port 0, so the system picks a free port and base is built from the port actually
     * bound.
     */
    private HttpServer server;
    private String base;
    private RequestQueue queue;
    /**
     * One slot shared by both listeners; await stops as soon as it is non-null, so a test must
     * reset it to null before a second request.
     */
    private final Object[] result = new Object[1];

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths map to replies: "/array" gives two objects, "/object" one token object,
            // "/refused" an error body with status 401, and any other path an empty 200.
            byte[] body = path.equals("/array") ? "[{\"id\":\"c1\"},{\"id\":\"c2\"}]".getBytes(StandardCharsets.UTF_8)
                    : path.equals("/object") ? "{\"token\":\"t\"}".getBytes(StandardCharsets.UTF_8)
                    : path.equals("/refused") ? "{\"error\":\"token\"}".getBytes(StandardCharsets.UTF_8) : new byte[0];
            int status = path.equals("/refused") ? 401 : 200;
            // Java's HttpServer treats a length of -1 as no response body, which is how the empty
            // reply is sent.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Both the queue's threads and the server are stopped so later tests start with neither
        // running.
        queue.stop();
        server.stop(0);
    }

    private Object await(Request<?> request) throws InterruptedException {
        queue.add(request);
        // Volley posts listener calls to the main looper, which Robolectric only runs when idled;
        // 500 rounds of 10 ms give the reply about five seconds to arrive.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    private <T> Response.Listener<T> ok() {
        return response -> result[0] = response;
    }

    private final Response.ErrorListener error = e -> result[0] = e;

    @Test
    public void emptyReplyIsAnEmptyObject() throws Exception {
        Object reply = await(new JsonObjectRequestEmptyResponse(Request.Method.PUT, base + "empty",
                new JSONObject().put("email", "a@b.com"), ok(), error));
        // The reply is shown as the failure message, so an error object appears in the output if
        // the parse fails.
        assertTrue(String.valueOf(reply), reply instanceof JSONObject);
        assertEquals(0, ((JSONObject) reply).length());
    }

    @Test
    public void objectReplyIsParsed() throws Exception {
        Object reply = await(new JsonObjectRequestEmptyResponse(Request.Method.GET, base + "object", null, ok(), error));
        assertEquals("t", ((JSONObject) reply).getString("token"));
    }

    @Test
    public void arrayReplyIsParsedAndRefusalIsAnError() throws Exception {
        Object reply = await(new JsonArrayCustomRequest(Request.Method.GET, base + "array", null, ok(), error));
        assertEquals("c2", ((JSONArray) reply).getJSONObject(1).getString("id"));
        // The slot is cleared, otherwise await would return the array reply at once.
        result[0] = null;
        Object refused = await(new JsonArrayCustomRequest(Request.Method.GET, base + "refused", null, ok(), error));
        assertNotNull(refused);
        assertTrue(refused instanceof VolleyError);
        // The error carries the server's response, so its status code is 401.
        assertEquals(401, ((VolleyError) refused).networkResponse.statusCode);
    }
}
