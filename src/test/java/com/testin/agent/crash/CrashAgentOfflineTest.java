/*
 * Starts the app with no active network and checks the crash agent offline. It caches its register
 * payload in shared preferences. Once installed as the default uncaught-exception handler, it
 * writes an uncaught crash to a file under the app's files directory. The proxy stub server,
 * shared by the whole class, must receive no posts.
 */
package com.testin.agent.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import stubs.CrashServer;

/** Offline, the agent caches its register payload and stores a crash instead of posting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CrashAgentOfflineTest.OfflinePhone.class)
public class CrashAgentOfflineTest {

    /** The app started on a phone with no network: the network goes before the app's own start. */
    public static class OfflinePhone extends AuroBoxApplication {
        @Override
        public void onCreate() {
            // The network has to be gone before super.onCreate(), because the app's own start is
            // what starts the agent and its register.
            shadowOf((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            super.onCreate();
        }
    }

    /**
     * Started once for the class, before Robolectric creates the app, and stopped after every
     * test.
     */
    private static CrashServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CrashServer();
        server.useAsProxy();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void offlineTheRegisterIsCachedAndTheCrashStored() throws Exception {
        Application app = TestApp.start();
        // The agent's start ends with installing its handler, so its register attempt is over once
        // this holds.
        TestApp.waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        String cached = app.getSharedPreferences("testin_report_cache", 0).getString("register", null);
        assertNotNull(cached);
        assertEquals(app.getPackageName(), JSON.parseObject(cached).getJSONObject("app").getString("packageName"));

        // Bugly, next in line, ends the process: the test stands in for it
        CrashHandler agent = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        Field next = CrashHandler.class.getDeclaredField("defaultHandler");
        next.setAccessible(true);
        // The agent passes crashes on to this field; a no-op handler keeps the process running.
        next.set(agent, (Thread.UncaughtExceptionHandler) (t, e) -> { });
        Thread crashing = new Thread(() -> {
            throw new ArithmeticException("no signal");
        }, "crashing");
        crashing.start();
        // Bounded wait so a stuck handler cannot hang the test.
        crashing.join(20000);

        File[] stored = new File(app.getFilesDir(), "testin_crash").listFiles();
        // Exactly one stored crash file, holding the trace under "errorName".
        assertEquals(1, stored.length);
        String crash = new String(Files.readAllBytes(stored[0].toPath()), "UTF-8");
        String trace = JSON.parseObject(crash).getString("errorName");
        assertTrue(trace, trace.contains("ArithmeticException: no signal"));
        // Neither the register nor the crash reached the server.
        assertTrue(server.posts.isEmpty());
    }
}
