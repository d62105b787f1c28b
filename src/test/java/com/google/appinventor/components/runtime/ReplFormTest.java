/*
 * Drives ReplForm under Robolectric against a push server launched once per class as a separate
 * java process. Each test posts to that server as the editor would, starts the activity, and idles
 * the main looper until a toast, dialog, file or property shows the outcome. The server address
 * reaches the app through the push.server system property; some tests point it at an unused port
 * to make polling fail, and destroy() restores it. Each test instance builds its own connection
 * code from nanoTime, so messages queued in one test never reach another.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// What the app does, from ReplForm as the host starts it, through the stub push server (stubs/PushServer.java).
@RunWith(RobolectricTestRunner.class)
public class ReplFormTest {
    static Process pushServer;
    static String server;
    /**
     * Set per instance, so every test method gets a fresh channel; screens appends -alone to get
     * one that no editor ever joins.
     */
    final String code = "code" + System.nanoTime();
    ActivityController<ReplForm> controller;
    ReplForm form;

    @BeforeClass
    public static void startPushServer() throws Exception {
        int port = freePort();
        // The second argument, 200, is the server's wait in milliseconds for a pull with nothing
        // queued, which keeps empty poll round trips short.
        pushServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/PushServer.java", String.valueOf(port), "200").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which it does after it starts listening,
        // so no request races its startup.
        new BufferedReader(new InputStreamReader(pushServer.getInputStream())).readLine();
        server = "http://127.0.0.1:" + port;
        System.setProperty("push.server", server);
    }

    // A port where nothing listens.
    static int freePort() throws Exception {
        // Port 0 lets the system choose; the port is released on close, so the number is only
        // likely to still be free when it is used.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @AfterClass
    public static void stopPushServer() {
        pushServer.destroy();
    }

    @After
    public void destroy() {
        // Puts the real address back after tests that pointed it at a dead port; controller is
        // null when a test already destroyed it.
        System.setProperty("push.server", server);
        if (controller != null) controller.destroy();
    }

    void start(String code) {
        // setup runs the activity through create, start and resume, so port 8001 is bound when
        // this returns; starting again in one test needs the previous activity destroyed first.
        controller = Robolectric.buildActivity(ReplForm.class, new Intent().putExtra("code", code)).setup();
        form = controller.get();
    }

    /**
     * Header arguments are name/value pairs; a status of 400 or above comes back as its number as
     * text, e.g. 404, otherwise the body is returned as UTF-8.
     */
    static String request(String method, String url, String body, String... header) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        for (int i = 0; i < header.length; i += 2) conn.setRequestProperty(header[i], header[i + 1]);
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (conn.getResponseCode() >= 400) return String.valueOf(conn.getResponseCode());
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    // What the editor sends to the push server for this test's code.
    String editor(String method, String path, String body) throws Exception {
        // The editor's path travels in the query after the code, e.g. /push/code123?/a.txt, and
        // the server takes it as the command or file name.
        return request(method, server + "/push/" + code + "?" + path, body);
    }

    /**
     * Builds a _newblocks form whose mac is lowercase hex HMAC-SHA1 of code, then seq, then
     * blockid; for seq 2 and blockid 8 the text signed is the code followed by 28.
     */
    String blocks(String seq, String blockid, String code, String key) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(key.getBytes(), "RAW"));
        StringBuilder mac = new StringBuilder();
        for (byte b : hmac.doFinal((code + seq + blockid).getBytes())) mac.append(String.format("%02x", b));
        return "seq=" + seq + "&blockid=" + blockid + "&code=" + URLEncoder.encode(code, "UTF-8") + "&mac=" + mac;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 50 ms for up to 30 s and idles the main looper first, so toasts and dialogs
        // posted from other threads have run.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    static boolean latestToastStartsWith(String prefix) {
        String text = ShadowToast.getTextOfLatestToast();
        return text != null && text.startsWith(prefix);
    }

    static AlertDialog dialog() throws InterruptedException {
        // Robolectric keeps the latest dialog created; the cast expects the app to use the support
        // AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String button(AlertDialog dialog, int which) {
        // A hidden button reads as null, so a one-button dialog shows only a positive label.
        return dialog.getButton(which).getVisibility() == View.VISIBLE ? dialog.getButton(which).getText().toString() : null;
    }

    @Test
    public void startAndConnect() throws Exception {
        // With the server reachable but no editor joined, the app shows a connecting toast and a
        // dialog with a single dismiss button.
        start(code);
        AlertDialog dialog = dialog();
        assertTrue(ShadowToast.showedToast("正在连接，请稍候"));
        assertEquals("知道了", button(dialog, DialogInterface.BUTTON_POSITIVE));
        assertNull(button(dialog, DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void lostServer() throws Exception {
        // Nothing listens on the free port, so every pull fails; five toasts are expected, then a
        // dialog with reconnect as positive and dismiss as negative.
        System.setProperty("push.server", "http://127.0.0.1:" + freePort());
        start(code);
        waitFor(() -> latestToastStartsWith("获取数据失败："));
        AlertDialog dialog = dialog();
        assertEquals(5, ShadowToast.shownToastCount());
        assertEquals("重新连接", button(dialog, DialogInterface.BUTTON_POSITIVE));
        assertEquals("知道了", button(dialog, DialogInterface.BUTTON_NEGATIVE));
        // Clicking dismiss and running the looper must close the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void stopAndReset() throws Exception {
        // Queued before start, this file arrives with the app's first successful pull.
        editor("PUT", "/a.txt", "a");
        start(code);
        File a = new File(form.getFilesDir(), "a.txt");
        waitFor(a::exists);
        a.delete();
        // the poll thread sleeps 2 s after a failed pull: reset the sequence then
        System.setProperty("push.server", "http://127.0.0.1:" + freePort());
        // 700 ms lets a pull against the dead port fail and start the 2 s pause, so resetSeq runs
        // while the poll thread waits.
        Thread.sleep(700);
        // After the reset and the restored address, the next pull starts again from the first
        // message, so a.txt is written a second time.
        form.httpd.resetSeq();
        System.setProperty("push.server", server);
        waitFor(a::exists);
        // Once destroyed, the app must not write a file queued afterwards, which shows polling
        // stopped with the activity.
        controller.destroy();
        controller = null;
        Thread.sleep(600);
        editor("PUT", "/b.txt", "b");
        Thread.sleep(600);
        assertFalse(new File(form.getFilesDir(), "b.txt").exists());
    }

    @Test
    public void runPushedBlocks() throws Exception {
        // The first message is signed with the wrong key and must be refused without running; the
        // second sets blocks.ran; the third, car of an empty list, fails at run time.
        editor("POST", "/_newblocks", blocks("1", "7", "(java.lang.System:setProperty \"blocks.wrong\" \"1\")", "other"));
        editor("POST", "/_newblocks", blocks("2", "8", "(java.lang.System:setProperty \"blocks.ran\" \"1\")", code));
        editor("POST", "/_newblocks", blocks("3", "9", "(car '())", code));
        start(code);
        // The run-time failure belongs to the last message, so seeing its toast means the earlier
        // two were already handled.
        waitFor(() -> latestToastStartsWith("执行代码失败："));
        assertTrue(ShadowToast.showedToast("数据校验不通过"));
        assertNull(System.getProperty("blocks.wrong"));
        assertEquals("1", System.getProperty("blocks.ran"));
    }

    @Test
    public void receiveFiles() throws Exception {
        editor("PUT", "/f1.txt", "第一个");
        editor("PUT", "/dir/f2.txt", "second");
        // /../x must be refused with an invalid-name toast and nothing written beside the files
        // directory, while dir/f2.txt gets its subdirectory created.
        editor("PUT", "/../x", "outside");
        start(code);
        waitFor(() -> ShadowToast.showedToast("文件名不合法"));
        assertEquals("第一个", Files.readString(new File(form.getFilesDir(), "f1.txt").toPath()));
        assertEquals("second", Files.readString(new File(form.getFilesDir(), "dir/f2.txt").toPath()));
        assertFalse(new File(form.getFilesDir().getParentFile(), "x").exists());
    }

    @Test
    public void loadExtensions() throws Exception {
        // loadComponents sets the main looper thread's loader, which here is the test thread, so
        // the old loader is saved and restored in finally.
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        editor("PUT", "/extensions/one.jar", "PK");
        editor("PUT", "/extensions/two.jar", "PK");
        // Names arrive as a JSON array; the next message is not JSON and must give a format-error
        // toast that names it.
        editor("POST", "/_extensions", "extensions=" + URLEncoder.encode("[\"one\",\"two\"]", "UTF-8"));
        editor("POST", "/_extensions", "extensions=notjson");
        start(code);
        try {
            waitFor(() -> ShadowToast.showedToast("JSON 格式错误：notjson"));
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            assertTrue(loader instanceof DexClassLoader);
            // Both jar paths must appear in the one loader, since loadComponents joins them into a
            // single class path.
            assertTrue(loader.toString(), loader.toString().contains("extensions/one.jar"));
            assertTrue(loader.toString(), loader.toString().contains("extensions/two.jar"));
        } finally {
            Thread.currentThread().setContextClassLoader(before);
        }
    }

    @Test
    public void screens() throws Exception {
        // POST /_join matches no command on the push server, so it only marks the channel joined,
        // which the server needs before it accepts _data.
        editor("POST", "/_join", "");
        start(code);
        List<String> startValue = Arrays.asList("a", "b");
        form.openAnotherScreen("Screen2", startValue);
        // The start value goes out through the worker and must come back equal as the form's start
        // value.
        waitFor(() -> startValue.equals(form.getStartValue()));
        form.closeScreen("Screen2", "done");
        waitFor(() -> "done".equals(form.result));
        assertEquals("Screen2", form.closedScreen);
        // java.io.File is not among DataObjectInputStream's data classes, so the round trip fails
        // with a toast naming it and the old start value stays.
        form.openAnotherScreen("Screen2", new File("x"));
        waitFor(() -> latestToastStartsWith("获取数据失败：java.io.File"));
        assertEquals(startValue, form.getStartValue());
        // A name that starts with a digit and a blank name each get their own refusal toast.
        form.openAnotherScreen("1abc", 1);
        waitFor(() -> ShadowToast.showedToast("屏幕名称无效：1abc"));
        form.openAnotherScreen(" ", 1);
        waitFor(() -> ShadowToast.showedToast("屏幕名称不能为空"));
        controller.destroy();
        // The destroyed activity freed port 8001; with a code no editor joins, a screen request
        // ends in the reconnect dialog.
        start(code + "-alone");
        form.openAnotherScreen("Screen2", 1);
        assertEquals("重新连接", button(dialog(), DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void localServer() throws Exception {
        // Started with no code, so this test uses only the local server on port 8001.
        start(null);
        String local = "http://127.0.0.1:8001";
        // A PUT with filename stores the body under files, creating the a directory, and the reply
        // is OK.
        assertEquals("OK", request("PUT", local + "/?filename=a/b.txt", "hello world"));
        assertEquals("hello world", request("GET", local + "/a/b.txt", null));
        HttpURLConnection range = (HttpURLConnection) new URL(local + "/a/b.txt").openConnection();
        // Bytes 6-10 of hello world are world, returned with status 206.
        range.setRequestProperty("Range", "bytes=6-10");
        assertEquals(206, range.getResponseCode());
        assertEquals("world", new String(range.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("404", request("GET", local + "/missing", null));
        // Without a package field the request is refused with NOT OK; with one, an install intent
        // for that file is started.
        assertEquals("NOT OK", request("POST", local + "/_package", ""));
        assertEquals("OK", request("POST", local + "/_package", "package=a/b.txt"));
        Intent installer = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.fromFile(new File(form.getFilesDir(), "a/b.txt")), installer.getData());
        // With no code there is no key, so this post is refused with a toast.
        request("POST", local + "/_newblocks", "seq=1&blockid=1&code=1&mac=x");
        waitFor(() -> ShadowToast.showedToast("缺少数据校验值"));
    }
}
