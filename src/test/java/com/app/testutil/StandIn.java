package com.app.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: the stand-in server from stubs/ on this machine, and a bounded main-looper wait. */
public final class StandIn {

    public static final int PORT = Integer.getInteger("stub.port", 8765);
    private static final Path LOG = Paths.get("target/stub-server.log");
    private static Process server;

    private StandIn() {
    }

    /** Starts stubs/server.py on 127.0.0.1 at the port -Dstub.port gives (8765) unless something already answers there. */
    public static synchronized void ensureServer() throws Exception {
        if (answers()) {
            return;
        }
        File root = new File(System.getProperty("user.dir"));
        server = new ProcessBuilder("python3", "stubs/server.py", "--port", String.valueOf(PORT),
                "--log", "target/stub-server.log")
                .directory(root).redirectErrorStream(true)
                .redirectOutput(new File(root, "target/stub-server.out")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the paused main looper, its clock moving on with the sleeps as a device's would (the
     * player's own thread waits on that clock), while replies arrive on other threads; until done
     * or 20 s pass.
     */
    public static boolean idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** The size of the server's request log, where a test's requests begin. */
    public static long serverLogSize() throws Exception {
        return Files.size(LOG);
    }

    /** The server's request log from that offset on: one line per request, such as "GET /stream/movie_1.wav". */
    public static String serverLog(long from) {
        try {
            byte[] bytes = Files.readAllBytes(LOG);
            return new String(bytes, (int) from, bytes.length - (int) from, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs a user in the way the sign-in service would leave it: in the app's preferences. */
    public static void signIn(Context context, String userId) {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("is_login", true).putString("user_id", userId).commit();
    }
}
