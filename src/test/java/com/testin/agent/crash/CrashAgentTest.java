package com.testin.agent.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renrelio.aurabox1.TestApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import stubs.CrashServer;

/** The crash agent registers on start and reports an uncaught crash; Bugly starts too. */
@RunWith(RobolectricTestRunner.class)
public class CrashAgentTest {

    private static CrashServer server;

    /** Up before Robolectric starts the app, whose start starts the agent. */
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
    public void registersOnStartThenReportsAnUncaughtCrashBeforeBuglyGetsIt() throws Exception {
        Application app = TestApp.start();
        // the agent's last start step makes it the handler of uncaught exceptions, in front of Bugly
        TestApp.waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        CrashHandler agent = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        Field next = CrashHandler.class.getDeclaredField("defaultHandler");
        next.setAccessible(true);
        assertTrue(String.valueOf(next.get(agent)),
                next.get(agent).getClass().getName().startsWith("com.tencent.bugly."));

        assertEquals(1, server.posts.size());
        CrashServer.Post register = server.posts.get(0);
        assertEquals("register", register.mode);
        JSONObject device = JSON.parseObject(register.body);
        assertEquals(app.getPackageName(), device.getJSONObject("app").getString("packageName"));
        // the server's settings are kept, its timeout given in seconds
        assertEquals(30000, app.getSharedPreferences("testin_config", 0).getInt("to", -1));

        // Bugly, next in line, ends the process: the test stands in for it to see the crash passed on
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        next.set(agent, (Thread.UncaughtExceptionHandler) (t, e) -> passedOn.set(e));
        Thread crashing = new Thread(() -> failDeepInside(), "crashing");
        crashing.start();
        crashing.join(20000);

        assertTrue(passedOn.get() instanceof IllegalStateException);
        assertEquals(2, server.posts.size());
        CrashServer.Post report = server.posts.get(1);
        assertEquals("submore", report.mode);
        JSONArray entries = JSON.parseArray(report.body);
        assertEquals(1, entries.size()); // the register went through, so no cached payload rides along
        assertEquals("submit", entries.getJSONObject(0).getString("type"));
        JSONObject crash = JSON.parseObject(entries.getJSONObject(0).getString("content"));
        String trace = crash.getString("errorName");
        assertTrue(trace, trace.contains("IllegalStateException: box fell off the shelf"));
        assertTrue(trace, trace.contains("CrashAgentTest.failDeepInside"));
        assertEquals(app.getPackageName(), crash.getJSONObject("app").getString("packageName"));
        assertSame(null, app.getSharedPreferences("testin_report_cache", 0).getString("register", null));
    }

    private static void failDeepInside() {
        throw new IllegalStateException("box fell off the shelf");
    }
}
