/*
 * Helpers shared by the tests: idling Robolectric's main looper, running started IntentServices
 * the way Android would, collecting view texts, a loopback HTTP server with predictable bodies,
 * and a receiver that records local broadcasts. Call forgetEarlierReceivers before creating any
 * Broadcasts, so that each test registers with a fresh LocalBroadcastManager.
 */
package com.melberio.alonalaonwae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the host's part of running services, and a record of local broadcasts. */
final class TestSupport {
    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** LocalBroadcastManager keeps its instance, and so the receivers of earlier tests, in a static. */
    static void forgetEarlierReceivers() throws ReflectiveOperationException {
        // Clearing the static field makes the next getInstance create a new manager.
        // getDeclaredField throws NoSuchFieldException if the field is not present under this
        // name.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds of wall-clock time. The condition is checked after each
        // idle, so a condition that already holds returns after one idle, without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Runs each service started meanwhile, as Android would, until none is left; returns their intents. */
    @SuppressWarnings("unchecked")
    static List<Intent> runStartedServices() throws Exception {
        List<Intent> started = new ArrayList<>();
        idle();
        // Idling after each service, in the for-update clause, runs the main-thread work that
        // service posted. Any service started during that work is then picked up by the next call
        // to getNextStartedService.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
            started.add(intent);
            // Needs an explicit component in each intent. The unchecked cast is why the warning is
            // suppressed.
            Class<? extends IntentService> type =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // Handles the intent on the test thread, so the service's work has finished before the
            // loop continues.
            Robolectric.buildIntentService(type, intent).create().handleIntent();
        }
        return started;
    }

    /** The texts of the text views under root, in order. */
    static List<String> texts(View root) {
        // Walks depth first, so texts come in layout order. Subclasses of TextView count as well,
        // and other leaf views add nothing.
        List<String> texts = new ArrayList<>();
        if (root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The bytes the test server sends for a path. */
    static byte[] body(String path) {
        // Every byte is the path length cast to a byte, except byte 0, which is the low byte of
        // the path's hashCode. For "/audio/a.mp3" (12 characters), every byte but the first is 12.
        byte[] bytes = new byte[50000];
        Arrays.fill(bytes, (byte) path.length());
        bytes[0] = (byte) path.hashCode();
        return bytes;
    }

    /**
     * An HTTP server on 127.0.0.1: audio under /audio/, a 404 for /missing.mp3 and a web page for
     * /page.mp3.
     */
    static HttpServer server() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        // Read the chosen port back through url.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean audio = path.startsWith("/audio/");
            exchange.getResponseHeaders().add("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            byte[] body = body(path);
            // /missing.mp3 still sends the full body along with its 404. Any path outside /audio/,
            // such as /page.mp3, is served as HTML with 200.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Records the local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        /**
         * Intents are kept in arrival order.
         */
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // Lets intents that carry the default category match as well. Intents with no category
            // match even without this line.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        List<String> actions() {
            List<String> names = new ArrayList<>();
            for (Intent intent : received) {
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return names;
        }

        /**
         * Searches from the newest entry back. Matching on "." plus the name means "LOAD" does not
         * match an action ending in "RELOAD". Returns null if nothing matches.
         */
        Intent last(String name) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).getAction().endsWith("." + name)) {
                    return received.get(i);
                }
            }
            return null;
        }
    }
}
