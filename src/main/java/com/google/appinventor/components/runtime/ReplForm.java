/*
 * Hosts the companion screen. onCreate reads the connection code from the launching intent and
 * sets it as the static key and channel on AppInvHTTPD. It then builds a MyAppInvHTTPD worker and
 * opens a local server on port 8001 that passes non-GET requests to that worker. Screen changes
 * are sent out through the worker, while setStartValue and setResult only store what comes back.
 * onDestroy calls stop on the worker and then on the server.
 */
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.google.appinventor.components.runtime.util.AppInvHTTPD;
import com.google.appinventor.components.runtime.util.MyAppInvHTTPD;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.List;

// 伴侣程序的界面：连接推送服务器，并在 8001 端口提供本地 HTTP 服务
public class ReplForm extends Activity {
    MyAppInvHTTPD httpd;
    private AppInvHTTPD server;
    private Object startValue;
    // 关闭的屏幕名称及其返回值
    String closedScreen;
    Object result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = getIntent().getStringExtra("code");
        // With no code extra, both statics stay null; localServer in the tests starts this way and
        // still gets file serving on port 8001.
        AppInvHTTPD.hmacKey = code == null ? null : code.getBytes();
        AppInvHTTPD.connectionCode = code;
        httpd = new MyAppInvHTTPD(getFilesDir(), this);
        try {
            // The port is fixed, so a second activity created before the first is destroyed fails
            // to bind, and that IOException ends onCreate as a RuntimeException.
            server = new AppInvHTTPD(8001, getFilesDir(), httpd);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onDestroy() {
        httpd.stop();
        server.stop();
        super.onDestroy();
    }

    // 加载扩展组件：files/extensions/<name>.jar
    public void loadComponents(List<String> names) {
        // Builds one class path from the names, joined by the platform separator, e.g.
        // <files>/extensions/one.jar:<files>/extensions/two.jar; an empty list gives an empty
        // path.
        StringBuilder path = new StringBuilder();
        for (String name : names) {
            if (path.length() > 0) path.append(File.pathSeparator);
            path.append(new File(getFilesDir(), "extensions/" + name + ".jar").getPath());
        }
        Thread mainThread = Looper.getMainLooper().getThread();
        // The loader is installed on the main looper's thread, not the caller's, and is parented
        // on that thread's current loader, so each call stacks another loader on the last;
        // optimized output goes to the code cache directory.
        mainThread.setContextClassLoader(new DexClassLoader(path.toString(),
                getCodeCacheDir().getPath(), null, mainThread.getContextClassLoader()));
    }

    // 打开另一个屏幕
    public void openAnotherScreen(String screen, Object startValue) {
        httpd.pushScreen(screen, startValue);
    }

    // 关闭当前屏幕
    public void closeScreen(String screen, Object result) {
        httpd.popScreen(screen, result);
    }

    public void setStartValue(Object value) {
        startValue = value;
    }

    public Object getStartValue() {
        return startValue;
    }

    /**
     * Stores which screen closed and its result in the package-visible fields, where tests read
     * them.
     */
    public void setResult(String screen, Object value) {
        closedScreen = screen;
        result = value;
    }
}
