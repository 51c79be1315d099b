package com.brareza.doorehami;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The stub shop server (stubs/shop/server.py) for the tests: started when it is not answering and
 * stopped when the tests end; and a wait for the app's background work, which runs on real threads.
 */
public final class Shop {
    static final String SITE = "http://localhost:8089";
    private static Process server;

    private Shop() {
    }

    /** Starts the server unless it answers already. */
    public static synchronized void up() throws Exception {
        if (answers()) return;
        server = new ProcessBuilder("python3", "stubs/shop/server.py", "8089")
                .redirectErrorStream(true).redirectOutput(new File("target/shop-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(100);
        if (!answers()) throw new AssertionError("the stub shop server did not start");
    }

    /** Stops the server this JVM started, so the app finds no server. */
    public static synchronized void down() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
        if (answers()) throw new AssertionError("a shop server still answers on " + SITE);
    }

    /** The body of a GET on the stub server. */
    public static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SITE + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    private static boolean answers() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SITE + "/api/pages").openConnection();
            c.setConnectTimeout(500);
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean done = condition.call();
            if (done != null && done) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    /**
     * Runs the main looper, frames included, until no AsyncTask runs or waits and nothing is due on
     * the looper, twice in a row, so that a request that answers late can no longer undo a later step.
     */
    public static void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean still = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = still ? quiet[0] + 1 : 0;
            return quiet[0] == 2;
        });
    }
}
