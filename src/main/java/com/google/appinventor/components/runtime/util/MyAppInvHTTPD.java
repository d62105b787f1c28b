/*
 * Device-side client of a push relay. The constructor starts a daemon thread on PollTask.
 * pollServer performs one GET for message number pushSeq and turns the reply's X-PUSH-* headers
 * into local requests handled by serve: HMAC-checked block code evaluated in the Kawa Scheme
 * environment, packages opened in the installer, extension loading, and files stored under
 * baseDir. Screen push/pop values travel the other way through SendDataTask and postData. pushSeq,
 * the error counters and stopped are shared across threads, and all user feedback is posted to the
 * UI thread through showMessage or DisconnectDialog.
 */
package com.google.appinventor.components.runtime.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.appinventor.components.runtime.ReplForm;

import gnu.expr.Language;
import gnu.expr.ModuleExp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kawa.standard.Scheme;

import org.json.JSONArray;
import org.json.JSONException;

public class MyAppInvHTTPD implements MyHTTPD {
	// 服务器程序是否已终止
	volatile boolean stopped = false;
	// 拉取服务器消息的当前序号
	private int pushSeq = 0;
	// 拉取服务器消息出错时，连续出错次数
	private int errorCount = 0;
	// 连接失败的次数
	private int connectFailCount = 0;
	// 拉取服务器消息的线程
	private Thread pollThread;
	// 工作目录
	private File baseDir;
	// App Inventor 程序的界面
	ReplForm form;
	// 执行 App Inventor 程序代码的 Scheme 环境
	private Language scheme;
		
	/**
	 * baseDir, form and scheme are assigned before the polling thread starts. Clearing Kawa's
	 * global alwaysCompile flag affects every later scheme.eval.
	 */
	public MyAppInvHTTPD(File dir, ReplForm form) {
		this.baseDir = dir;
		this.form = form;
		scheme = Scheme.getInstance("scheme");
		pollThread = new Thread(new PollTask(this));
		pollThread.setDaemon(true);
		pollThread.start();
		ModuleExp.alwaysCompile = false;
	}

	/**
	 * Local entry point used by pollServer. It dispatches through serve with no header or socket
	 * and discards the returned response.
	 */
	private void serveRequest(String path, String method, Properties parms, Properties files) {
		serve(path, method, null, parms, files, null);
	}

	@Override
	public NanoHTTPD.Response serve(String
			uri,
			String method,
			Properties header,
			Properties parms,
			Properties files,
			Socket mySocket)
	{
        // The key is read once per request. When it is null, every block message gets an error
        // message and is not evaluated.
        byte[] k = AppInvHTTPD.hmacKey;
		if (uri.equals("/_newblocks")) {
		    // Evaluation runs on whatever thread called serve, so that thread takes the main
		    // thread's context class loader and classes resolve as they would on the UI thread.
		    this.syncContextClassLoader();
			String seq = parms.getProperty("seq", "0");
			String blockid = parms.getProperty("blockid");
			String code = parms.getProperty("code");
			if (k != null) {
                String hmac_m;
			    try {
                    // The MAC covers code, seq and blockid concatenated in that order. For
                    // example, code "(+ 1 2)", seq "4" and blockid "7" give the message "(+ 1
                    // 2)47". A missing code or blockid contributes the text "null".
                    hmac_m = computeHmac(k, code + seq + blockid);
			    } catch (Exception error) {
			        showMessage("计算数据校验值出错");
			        return null;
			    }
                String mac = parms.getProperty("mac", "");
                // The mac parameter is compared with the lowercase hex digest from computeHmac. A
                // missing mac defaults to "", which never equals the 40-character HMAC-SHA1 hex
                // string.
                if (!mac.equals(hmac_m)) {
    				showMessage("数据校验不通过");
                } else {
    				// Wraps the code so the runtime module is required first, and
    				// process-repl-input receives the block id with the code as its body.
    				String codeSnippet = "(begin"
    						+ " (require <com.google.youngandroid.runtime>)"
    						+ " (process-repl-input "
    						+ blockid + " (begin " + code + " ))"
    						+ ")";
    				try {
    					// The literal "#f" is not evaluated. Any Throwable from evaluation,
    					// including errors raised by the block code, becomes a message instead of
    					// ending the calling thread.
    					if (!code.equals("#f"))
    						scheme.eval(codeSnippet);
    				} catch (Throwable e) {
    					showMessage("执行代码失败："
    						+ e.getMessage());
    				}
                }
			} else {
                showMessage("缺少数据校验值");
            }
		} else
		if (uri.equals("/_package")) {
        	String packageName = parms.getProperty("package", null);
        	if (packageName == null) {
        	    // A missing package name is answered with a "NOT OK" text response. On the
        	    // pollServer path that response is discarded.
        	    return new NanoHTTPD.Response("200 OK", "text/plain", "NOT OK"); 
        	}
    		// Hands the named file under baseDir to the package installer through an ACTION_VIEW
    		// intent with the APK MIME type.
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setDataAndType(
    		        Uri.fromFile(new File(baseDir, packageName)),
    		        "application/vnd.android.package-archive");
    		form.startActivity(intent);
		} else
		if (uri.equals("/_extensions")) {
		    String errorMessage = loadExtensions(parms);
	        if (errorMessage != null) {
	            showMessage(errorMessage);
	        }
		} else
		if (method.equals("PUT")) {
        	String errorMessage = null;
        	
        	String tmpPath = files.getProperty("content", null);
        	if (tmpPath != null) {
        		File tmpFile = new File(tmpPath);
        		
        		String remotePath = parms.getProperty("filename", null);
        		if (remotePath == null) {
	        		errorMessage = "文件名为空";
	        		tmpFile.delete();
        		} else {
        			// Names that start or end with ".." or contain "../" are refused, for example
        			// "img/../x".
        			if (remotePath.startsWith("..")
        					|| remotePath.endsWith("..")
        					|| remotePath.indexOf("../") >= 0)
        			{
        				errorMessage = "文件名不合法";
        				tmpFile.delete();
        			} else {
	                    try {
	                        moveFile(tmpFile, new File(baseDir, remotePath));
	                    }
	                    catch (IOException e) {
	                        errorMessage = "保存文件失败：" + e.getMessage();
	                    }
	                    finally {
	                        // The temp file is deleted on every branch. After a successful rename
	                        // it no longer exists, so this delete just returns false.
	                        tmpFile.delete();
	                    }
        			}
        		}
        	} else {
        		errorMessage = "文件内容为空";
        	}
        	
        	if (errorMessage != null)
        	    showMessage(errorMessage);
		} else {
			// Other URIs and non-PUT methods only produce a message.
			showMessage("收到未能识别的数据");
		}
		// Every branch except the missing-package case ends with a null response.
		return null;
	}

    /**
     * Computes HMAC-SHA1 over the message's default-charset bytes and formats it as lowercase hex,
     * two digits per byte (a byte of -1 gives "ff"). Checked exceptions escape unchecked through
     * rethrow.
     */
    private String computeHmac(byte[] k, String m) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secretKey = new SecretKeySpec(k, "RAW");
            hmac.init(secretKey);
            byte[] result = hmac.doFinal(m.getBytes());
            StringBuffer buf = new StringBuffer(result.length * 2);
            Formatter formatter = new Formatter(buf);
            for (byte b : result) {
                formatter.format("%02x", b);
            }
            formatter.close();
            return buf.toString();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
	
	/**
	 * Copies the main thread's context class loader to the current thread, and only writes it when
	 * the two differ.
	 */
	private void syncContextClassLoader() {
        Looper mainLooper = Looper.getMainLooper();
        Thread mainThread = mainLooper.getThread();
        ClassLoader cl = mainThread.getContextClassLoader();
        Thread currentThread = Thread.currentThread();
        if (currentThread.getContextClassLoader() != cl) {
            currentThread.setContextClassLoader(cl);
        }
    }
	
    /**
     * Turns '+' into a space and each %XX into one char, so "a+b%41" gives "a bA". A malformed or
     * truncated escape such as "%4" throws inside the loop, and the whole input is returned
     * unchanged.
     */
    private String urlDecode(String s) {
        try {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < s.length(); ++i) {
                char c = s.charAt(i);
                switch (c) {
                case '+':
                    sb.append(' ');
                    break;
                case '%':
                    int ch = Integer.parseInt(s.substring(i + 1, i + 3), 16);
                    sb.append((char) ch);
                    i += 2;
                    break;
                default:
                    sb.append(c);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return s;
        }
    }
    
    /**
     * Creates the target's parent directories and tries a rename. If the rename fails, for example
     * across file systems, it copies the contents instead. copyStream closes both streams, and the
     * caller deletes the source.
     */
    private void moveFile(File in, File out) throws IOException {
        try {
            File outDir = out.getParentFile();
            if (!outDir.exists()) outDir.mkdirs();
            if (!in.renameTo(out)) {
                copyStream(new FileInputStream(in), new FileOutputStream(out));
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Closes both streams whether the copy finishes or fails. The loop ends once a read returns no
     * bytes, with errors rethrown unchecked.
     */
    private void copyStream(InputStream in, OutputStream out) {
        try (in; out) {
            byte[] buf = new byte[32768];
            int cnt;
            while ((cnt = in.read(buf)) > 0) {
                out.write(buf, 0, cnt);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Parses the "extensions" parameter as a JSON array of component names and passes them to
     * form.loadComponents. The default "[]" loads an empty list. Returns an error message, or null
     * on success. A StringIndexOutOfBoundsException counts as success with nothing reported.
     */
    private String loadExtensions(Properties parms) {
        String extensions = parms.getProperty("extensions", "[]");
        try {
            JSONArray json = new JSONArray(extensions);
            List<String> components = new ArrayList<String>();
            for (int i = 0; i < json.length(); i++) {
                String component = json.optString(i);
                if (component != null) components.add(component);
                else {
                    return "数据格式错误：" + extensions;
                }
            }
            form.loadComponents(components);
        } catch (JSONException e) {
            return "JSON 格式错误：" + extensions;
        } catch (StringIndexOutOfBoundsException e) {
        } catch (Exception e) {
            return "未知错误：" + e.getMessage();
        }
        return null;
    }
	
	/**
	 * Can be called from any thread, because the message is posted to the UI thread as a
	 * ShowMessageTask.
	 */
	void showMessage(String message) {
		form.runOnUiThread(new ShowMessageTask(this, message));
	}
	
	/**
	 * The do/while(false) is a breakable block. Null or blank names fall through to the empty-name
	 * message, and a trimmed name must be a letter followed by word characters. For example, "
	 * Screen2 " is sent as "Screen2", while "2nd" is refused.
	 */
	public void pushScreen(String screen, Object value) {
        String name = null;
	    do {
    	    if (screen == null) break;
    	    name = screen.trim();
    	    if (name.length() == 0) break;
            else if (!name.matches("^[a-zA-Z]\\w*$")) {
                showMessage("屏幕名称无效：" + name);
                return;
            }
	    } while (false);
        if (name == null || name.length() == 0) showMessage("屏幕名称不能为空");
        else postDataAsync("SCREEN-PUSH", name, value);
	}

	/**
	 * Unlike pushScreen, the screen name is passed through without checks, null included.
	 */
	public void popScreen(String screen, Object value) {
		postDataAsync("SCREEN-POP", screen, value);
	}
	
    /**
     * Java serialization of one object, with any failure rethrown unchecked. SendDataTask also
     * uses it to build the value bytes.
     */
    byte[] serialize(Object object) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new ObjectOutputStream(out).writeObject(object);
            return out.toByteArray();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Inverse of serialize. It reads a single object through DataObjectInputStream.
     */
    private Object deserialize(byte[] buf) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(buf);
            return new DataObjectInputStream(in).readObject();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private void postDataAsync(String key, String value, Object data) {
        AsynchUtil.runAsynchronously(new SendDataTask(this, key, value, data));
    }

    /**
     * Serializes the whole array and POSTs the bytes to the push server's /_data route for the
     * current connection code. The base URL comes from the push.server system property when it is
     * set.
     */
    void postData(Object[] data) {
        byte[] postdata;
        try {
            postdata = serialize(data);
        } catch (Exception e) {
            showMessage("编码数据失败：" + e.getMessage());
            return;
        }
        try {
            URL url = new URL(System.getProperty("push.server", "https://companion.example") + "/push/"  + AppInvHTTPD.connectionCode + "?/_data");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            try { os.write(postdata); }
            finally { os.close(); }
            // A 408 reply stops the client and opens the disconnect dialog with a reconnect
            // button. Other non-200 replies and any exception only show a message.
            if (HttpURLConnection.HTTP_CLIENT_TIMEOUT == conn.getResponseCode()) {
                showDisconnectDialog(true);
            } else if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                showMessage("传输失败：" + conn.getResponseMessage());
            }
            conn.disconnect();
        } catch (Exception e) {
            showMessage("传输失败：" + e.getMessage());
        }
    }

    /**
     * One polling step. Without a connection code it just sleeps 200 ms. Otherwise it requests
     * message pushSeq, sends the app's package name as a header, and acts on the X-PUSH-* headers,
     * checked in the order PUT, NEWBLOCKS, EXTENSIONS, UPDATE, DATA.
     */
    final void pollServer() {
        if (AppInvHTTPD.connectionCode == null) {
            try {
                // 没有连接服务器，等待200毫秒，然后再试
                Thread.sleep(200);
            } catch (InterruptedException e) { }
        } else {
            HttpURLConnection conn = null;
            try {
                String vName = "3.08.0110";
                // 拉取服务器消息
                String requestURL = System.getProperty("push.server", "https://companion.example") + "/push/" + AppInvHTTPD.connectionCode + "?/pull/" + pushSeq + "?v=" + vName;
                URL url = new URL(requestURL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // 发送本机 App 包名
                conn.setRequestProperty("package", form.getPackageName());
                // A non-200 status is turned into an exception so it goes through the shared error
                // counting in the catch below.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new RuntimeException(conn.getResponseMessage());
    
                // 分析服务器消息
                errorCount = 0;
                // The server may set the next sequence number; without the header the number
                // advances by one per poll. A non-numeric value throws and counts as a poll error.
                // On -2 the sequence restarts at 0 and connectFailCount grows. The "connecting"
                // message shows at counts 0, 2, 4 and 6, and the 11th consecutive -2 (old count
                // 10) opens the disconnect dialog without a reconnect button.
                String seqSetting = conn.getHeaderField("X-PUSH-SEQ");
                if (seqSetting != null) {
                    pushSeq = Integer.parseInt(seqSetting);
                    if (pushSeq == -2) {
                        pushSeq = 0;
                        if (connectFailCount < 8 && connectFailCount % 2 == 0) {
                            showMessage("正在连接，请稍候");
                        }
                        if (connectFailCount++ == 10) {
                            showDisconnectDialog(false);
                            return;
                        }
                    } else {
                        connectFailCount = 0;
                    }
                } else {
                    pushSeq++;
                }
                Properties params = new Properties();
                // Streams the body to a temp file, then stores it through the PUT branch of serve.
                // If X-PUSH-UPDATE is also present, the stored file is opened in the installer and
                // the process exits immediately.
                String filename = conn.getHeaderField("X-PUSH-PUT");
                if (filename != null) {
                    boolean update = conn.getHeaderField("X-PUSH-UPDATE") != null;
                    if (update) showMessage("发现新版AI2伴侣，正在下载安装");
                    // 复制文件内容到临时文件夹
                    InputStream in = conn.getInputStream();
                    String tmpFile = saveToTempFile(in);
                    params.setProperty("filename", filename);
                    Properties props = new Properties();
                    props.setProperty("content", tmpFile);
                    // 把临时文件转移到项目文件夹
                    serveRequest("/", "PUT", params, props);
                    if (update) {
                        params.setProperty("package", filename);
                        serveRequest("/_package", "POST", params, null);
                        System.exit(0);
                    }
                } else {
                    Object data;
                    if (conn.getHeaderField("X-PUSH-NEWBLOCKS") != null) {
                        // The body is a gzipped, serialized String array ordered mac, seq,
                        // blockid, code. An array with fewer than four entries throws and counts
                        // as a poll error.
                        String[] parts = (String[]) readGzipObject(conn.getInputStream());
                        params.setProperty("mac", parts[0]);
                        params.setProperty("seq", parts[1]);
                        params.setProperty("blockid", parts[2]);
                        params.setProperty("code", parts[3]);
                        serveRequest("/_newblocks", "POST", params, null);
                    } else
                    if (conn.getHeaderField("X-PUSH-EXTENSIONS") != null) {
                        // The body is a form-encoded string, and everything after the first '=' is
                        // URL-decoded. For example, "x=%5B%5D" yields "[]". A string with no '=',
                        // or with '=' at index 0, is refused.
                        String s = (String) readGzipObject(conn.getInputStream());
                        int i = s.indexOf('=');
                        if (i > 0) {
                            String extensions = urlDecode(s.substring(i + 1));
                            params.setProperty("extensions", extensions);
                            serveRequest("/_extensions", "POST", params, null);
                        } else {
                            showMessage("参数错误：" + s);
                        }
                    } else
                    if (conn.getHeaderField("X-PUSH-UPDATE") != null) {
                        // UPDATE without PUT shows a message, waits 2 seconds so the message can
                        // appear, then exits.
                        showMessage("请下载安装最新版本的AI2伴侣");
                        Thread.sleep(2000);
                        System.exit(0);
                    } else
                    if (conn.getHeaderField("X-PUSH-DATA") != null) {
                        // The data is wrapped twice: gzip plus serialization yields a byte array
                        // that itself deserializes to the payload. A "SCREEN" payload is the
                        // action/screen/value-bytes array that SendDataTask builds, and its third
                        // element is deserialized once more. A push sets the form's start value; a
                        // pop delivers the result with the screen name. Other data types are read
                        // and then ignored.
                        String dataType = conn.getHeaderField("X-PUSH-DATA");
                        data = readGzipObject(conn.getInputStream());
                        data = deserialize((byte[])data);
                        if ("SCREEN".equals(dataType)) {
                            Object[] states = (Object[])data;
                            data = deserialize((byte[])states[2]);
                            if ("SCREEN-PUSH".equals(states[0])) {
                                form.setStartValue(data);
                            } else
                            if ("SCREEN-POP".equals(states[0])) {
                                form.setResult((String)states[1], data);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // errorCount counts consecutive failures since the last 200 reply. On the sixth
                // failure (old value 5) the reconnect dialog appears. Earlier failures wait 2 s
                // and then show the error.
                if (errorCount++ == 5) {
                    showDisconnectDialog(true);
                } else {
                    // 等待 2 秒
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) { }
                    showMessage("获取数据失败：" + e.getMessage());
                }
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * Marks the client stopped before posting the dialog to the UI thread.
     */
    private void showDisconnectDialog(boolean reconnect) {
    	stopped = true;
    	form.runOnUiThread(new DisconnectDialog(this, reconnect));
    }
    
    /**
     * Reads one object from a gzip stream with a 32 KB buffer and closes the underlying stream
     * afterwards.
     */
    private Object readGzipObject(InputStream in) {
        try {
            GZIPInputStream gzin = new GZIPInputStream(in, 32768);
            Object obj = new DataObjectInputStream(gzin).readObject();
            in.close();
            return obj;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Copies the stream into a new file in java.io.tmpdir whose name starts with this class's
     * simple name, and returns its absolute path. copyStream closes both streams.
     */
    private String saveToTempFile(InputStream in) {
        try {
            String tmpDir = System.getProperty("java.io.tmpdir");
            File outFile = File.createTempFile(
                    MyAppInvHTTPD.class.getSimpleName(),
                    "",
                    new File(tmpDir));
            copyStream(
                    new BufferedInputStream(in),
                    new BufferedOutputStream(new FileOutputStream(outFile)));
            return outFile.getAbsolutePath();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
	/**
	 * The cast to T is erased, so the original Throwable, checked or not, propagates unchanged.
	 * The RuntimeException return type lets callers write "throw rethrow(t)", so the compiler sees
	 * that branch end.
	 */
	@SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
	}
	
	// 以下是 MyHTTPD 接口的实现
	@Override
	public void stop() {
		// Only sets the flag; nothing here interrupts pollThread.
		stopped = true;
	}
	@Override
	public void resetSeq() {
		// The next poll requests message 0 again.
		pushSeq = 0;
	}
}
