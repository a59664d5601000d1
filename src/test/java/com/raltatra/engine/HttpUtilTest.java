/*
 * Checks HttpUtil's post against a local server. The params must arrive form-encoded and the reply
 * be handed by method name to a target object on the GL thread. A server that refuses the
 * connection must lead to a logged exception and no callback.
 */
package com.raltatra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HttpUtilTest extends EngineTest {

    /** The callback's target, as the engine hands one in. */
    public static class Target {
        /**
         * Released once onReply runs, so the test can wait with a timeout; the fields are volatile
         * because another thread writes them.
         */
        final CountDownLatch replied = new CountDownLatch(1);
        volatile String reply;
        volatile String thread;

        public void onReply(String reply) {
            this.reply = reply;
            this.thread = Thread.currentThread().getName();
            replied.countDown();
        }
    }

    private static Map<String, String> params() {
        // Insertion order keeps a before b, so the request body can be matched exactly.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("a", "1");
        params.put("b", "2 & 3");
        return params;
    }

    @Test
    public void postSendsTheParamsAndHandsTheReplyToTheCallbackOnTheGlThread() throws Exception {
        final String[] body = new String[1];
        // Port 0 lets the system choose a free port, read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                body[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                byte[] reply = "first\nsecond\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
        try {
            Target target = new Target();
            HttpUtil.getInstance().post("http://127.0.0.1:" + server.getAddress().getPort() + "/", params(), target, "onReply");
            assertTrue(target.replied.await(5, TimeUnit.SECONDS));
            // Each pair ends with &, the last one too; the space becomes + and the & inside the
            // value becomes %26.
            assertEquals("a=1&b=2+%26+3&", body[0]);
            // The reply's lines are joined without their line breaks.
            assertEquals("firstsecond", target.reply);
            // GLSurfaceView's render thread has a name starting with GLThread, so the callback was
            // handed to the GL thread.
            assertTrue(target.thread.startsWith("GLThread"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void postToAServerThatIsDownGetsNoCallback() throws Exception {
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();

        Target target = new Target();
        HttpUtil.getInstance().post("http://127.0.0.1:" + port + "/", params(), target, "onReply");
        // Waits for a second HttpUtil log entry, which must be the exception; the target must
        // never have received a reply.
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("HttpUtil").size() < 2; i++) {
            Thread.sleep(20);
        }
        assertTrue(ShadowLog.getLogsForTag("HttpUtil").get(1).msg.startsWith("startPost exception"));
        assertNull(target.reply);
    }
}
