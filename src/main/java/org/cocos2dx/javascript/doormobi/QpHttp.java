/*
 * Runs HTTP and HTTPS requests on a background thread and reports results to a QpIHttpListener on
 * the main thread. Each public entry point checks connectivity first, then an asyn* method starts
 * a worker that calls getHttpBody, getHttpsBody or formUpload. Those methods post each received
 * chunk to mHandler as a QPROGRESS message, and the worker then posts QSUCCESS or QERROR from the
 * boolean result. Because one Handler queue carries both kinds of message, every onHttpReceive for
 * a request arrives before its final callback. The field th holds the latest worker for
 * cancelUpdate, and closeConn clears the listener so that queued messages are dropped.
 */
package org.cocos2dx.javascript.doormobi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.cocos2dx.javascript.AppActivity;

/**
 * 网络连接类
 *
 */
public class QpHttp {
    /**
     * Receives all callbacks; closeConn sets it to null, after which mHandler discards messages.
     */
    private QpIHttpListener mListener;
    /**
     * Holds only the most recently started worker, because each asyn* call overwrites it, so
     * cancelUpdate can interrupt only that one; it is null until a request starts.
     */
    private Thread th;
    private static final String KEY_STORE_TYPE_P12 ="PKCS12";//P12文件的类型
    private static final String KEY_STORE_PASSWORD = "YOUR_KEYSTORE_PASSWORD";//密码
    private static final String KEY_STORE_TRUST_PASSWORD = "YOUR_KEYSTORE_PASSWORD";//密码
    /**
     * Asset file names of the client key store and the trust store, both opened as PKCS12 by
     * getSSLContext.
     */
    private static final String KEY_STORE_CLIENT_PATH = "Y2xpZW50LnAxMg==";
    private static final String KEY_STORE_TRUST_PATH = "Y2EucDEy";

    /**
     * Values of Message.what sent from worker threads to mHandler: a data chunk, a failed request,
     * a finished request.
     */
    private static final int QPROGRESS = 0;
    private static final int QERROR = 1;
    private static final int QSUCCESS = 2;

    /**
     * Builds a TLS context that presents the client key from one asset key store and trusts
     * certificates from the other; any exception is logged and yields null.
     */
    private static SSLContext getSSLContext() {
        try {
            //密钥库KeyStore
            KeyStore keyStoreKey = KeyStore.getInstance(KEY_STORE_TYPE_P12);
            //信任库
            KeyStore keyStoreTrust =KeyStore.getInstance(KEY_STORE_TYPE_P12);

            //加载p12证书
            InputStream inKey = AppActivity.getContext().getResources().getAssets().open(KEY_STORE_CLIENT_PATH);
            InputStream inTrust = AppActivity.getContext().getResources().getAssets().open(KEY_STORE_TRUST_PATH);
            // A load failure is only printed here, and execution goes on to the factory setup with
            // the stores in whatever state loading left them.
            try {
                //加载客户端证书
                keyStoreKey.load(inKey, KEY_STORE_PASSWORD.toCharArray());
                //加载自己的证书
                keyStoreTrust.load(inTrust, KEY_STORE_TRUST_PASSWORD.toCharArray());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases both asset streams whether or not loading succeeded.
                QpUtils.closeQuietly(inKey);
                QpUtils.closeQuietly(inTrust);
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            //将证书交给信任库
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            //为tmf生成信任证书
            tmf.init(keyStoreTrust);
            //为SSL连接创建密钥管理工厂
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            //为KMF生成证书
            keyManagerFactory.init(keyStoreKey, KEY_STORE_PASSWORD.toCharArray());
            // A null SecureRandom lets the TLS implementation use its default source of
            // randomness.
            sslContext.init(keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            Log.e("tag", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 构造器
     */
    public QpHttp(QpIHttpListener listener) {
        super();
        mListener = listener;
    }


    /**
     * 获取数据（先判断是否有网络）
     */
    public void getData(Context context, final String url, final int start) {
        // With no network the listener is told synchronously, on the caller's thread, with code
        // -1; workers report failures with 0, so the two codes tell the cases apart.
        if (!QpUtils.hasNetwork(context)) {
            mListener.onHttpError(-1);
            return;
        } else {
            // Null data makes getHttpBody send a GET, and a start above zero asks for a byte
            // range.
            asynUpdate(context, url, start, null);
        }
    }

    /**
     * post数据（先判断是否有网络）
     */
    public void postData(Context context, final String url, final byte[] data) {
        if (!QpUtils.hasNetwork(context)) {
            mListener.onHttpError(-1);
            return;
        } else {
            // Start 0 means no Range header is sent with the POST.
            asynUpdate(context, url, 0, data);
        }
    }
    /**
     * httpspost数据（先判断是否有网络）
     */
    public void postHttpsData(Context context, final String url, final byte[] data) {
        if (!QpUtils.hasNetwork(context)) {
            mListener.onHttpError(-1);
            return;
        } else {
            // Unlike postData, the body goes through getHttpsBody, which attaches the
            // client-certificate context.
            asynHttpsUpdate(context, url, 0, data);
        }
    }
    /**
     * 上传文件（先判断是否有网络）
     */
    public void postFile(Context context, final String url, final File file) {
        if (!QpUtils.hasNetwork(context)) {
            mListener.onHttpError(-1);
            return;
        } else {
            // The upload follows the same background-thread and callback path as the data
            // requests.
            asynUpload(context, url, file);
        }
    }
    /**
     * 异步网络读取数据
     */
    public void asynUpdate(Context context, final String url, final int start, final byte[] data) {
        // The worker posts exactly one QSUCCESS or QERROR after any progress messages; arg1 0
        // becomes the code passed to onHttpError.
        th = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean b = getHttpBody(url, start, data);
                Message msg = new Message();
                msg.what = b ? QSUCCESS : QERROR;
                msg.arg1 = 0;
                mHandler.sendMessage(msg);
            }
        });
        th.start();
    }

    /**
     * 异步网络读取数据（https）
     */
    public void asynHttpsUpdate(Context context, final String url, final int start, final byte[] data) {
        // Same as asynUpdate, but the request goes through getHttpsBody.
        th = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean b = getHttpsBody(url, start, data);
                Message msg = new Message();
                msg.what = b ? QSUCCESS : QERROR;
                msg.arg1 = 0;
                mHandler.sendMessage(msg);
            }
        });
        th.start();
    }

    /**
     * 异步上传文件
     */
    public void asynUpload(Context context, final String url, final File file) {
        th = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean b = formUpload(url, file);
                Message msg = new Message();
                msg.what = b ? QSUCCESS : QERROR;
                msg.arg1 = 0;
                mHandler.sendMessage(msg);
            }
        });
        th.start();
    }
    /**
     * 通过http服务器下载网络资源
     */
    public boolean getHttpBody(String url, int start, byte[] postData) {
        // The result is true only for a 200 or 206 response whose body was read to the end without
        // interruption; any other status or an exception gives false.
        boolean done = false;
        InputStream is = null;
        try {
            URL httpurl = new URL(url);
            // 连接
            HttpURLConnection conn = (HttpURLConnection) httpurl.openConnection();
            // 请求时间
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("User-Agent","NetFox");
            // Resume support: start 4096 sends RANGE: bytes=4096-, so the server may answer 206
            // with the rest of the resource.
            if (start > 0) {
                conn.setRequestProperty("RANGE", "bytes=" + start + "-");
            }
            // post
            if (postData != null) {
                  // A body turns the request into a POST with a fixed pfver header; the body is
                  // written before getResponseCode, which sends the request.
                  conn.setRequestProperty("pfver", "1003131");
                   conn.setRequestMethod("POST");
                   conn.setDoOutput(true);
                   conn.setRequestProperty("Content-Length", String
                           .valueOf(postData.length));
                   conn.getOutputStream().write(postData);
             }
            // 链接
            int rspCode = conn.getResponseCode();
            if (rspCode == HttpURLConnection.HTTP_OK || rspCode == HttpURLConnection.HTTP_PARTIAL) {
                // 读取数据
                is = conn.getInputStream();
                boolean hasError = false;
                byte[] buffer = new byte[8192];
                while (true) {
                    // 长度
                    int len = is.read(buffer);
                    // read returns -1 at end of stream, and a 0 ends the loop in the same way.
                    if (len < 1) {
                        break;
                    }
                    // Checked after each read, so cancelUpdate stops the loop at the next chunk;
                    // that chunk is dropped and the result is false.
                    if (Thread.currentThread().isInterrupted()) {
                        hasError = true;
                        break;
                    }
                    // A fresh copy is needed because the next read reuses buffer while this
                    // message still waits in the main thread's queue; a 300-byte read sends a
                    // 300-byte array.
                    byte[] buf = new byte[len];
                    System.arraycopy(buffer, 0, buf, 0, len);
                    Message msg = new Message();
                    msg.what = QPROGRESS;
                    msg.arg1 = len;
                    msg.obj = buf;
                    // 数据
                    mHandler.sendMessage(msg);
                }
                if (!hasError) {
                    done = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on every path, and closeQuietly accepts the null left when no body was read.
        QpUtils.closeQuietly(is);
        return done;
    }


    /**
     * 通过https服务器下载网络资源
     */
    public boolean getHttpsBody(String url, int start, byte[] postData) {
        // Same result rules as getHttpBody.
        boolean done = false;
        InputStream is = null;
        try {
            URL httpurl = new URL(url);
            // 连接
            HttpsURLConnection conn = (HttpsURLConnection) httpurl.openConnection();
            // 请求时间
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("User-Agent","NetFox");
            if (start > 0) {
                conn.setRequestProperty("RANGE", "bytes=" + start + "-");
            }
            // post
            if (postData != null) {
                // The client-certificate context and the hostname verifier are set only when
                // posting, so a GET uses the connection's default TLS setup; if getSSLContext
                // returned null, getSocketFactory throws and the catch makes the result false.
                SSLContext sslContext = getSSLContext();
                conn.setRequestProperty("pfver", "1003131");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // For every host, the check is handed to the platform's default hostname verifier.
                conn.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                conn.setRequestProperty("Content-Length", String
                        .valueOf(postData.length));
                conn.getOutputStream().write(postData);
            }
            // 链接
            int rspCode = conn.getResponseCode();
            if (rspCode == HttpURLConnection.HTTP_OK || rspCode == HttpURLConnection.HTTP_PARTIAL) {
                // 读取数据
                is = conn.getInputStream();
                boolean hasError = false;
                byte[] buffer = new byte[8192];
                while (true) {
                    // 长度
                    int len = is.read(buffer);
                    if (len < 1) {
                        break;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        hasError = true;
                        break;
                    }
                    byte[] buf = new byte[len];
                    System.arraycopy(buffer, 0, buf, 0, len);
                    Message msg = new Message();
                    msg.what = QPROGRESS;
                    msg.arg1 = len;
                    msg.obj = buf;
                    // 数据
                    mHandler.sendMessage(msg);
                }
                if (!hasError) {
                    done = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        QpUtils.closeQuietly(is);
        return done;
    }
    /**
     * 上传表单
     *
     * @param actionUrl
     * @param file
     */
    public boolean formUpload(String actionUrl, File file) {
        // The boundary separates multipart parts; each delimiter line puts two dashes before it,
        // and the closing line also ends with two.
        String BOUNDARY = "letv";
        boolean done = false;
        try {
            int iImgType= NativeAPI.ImageType;
            int iUserId=NativeAPI.UserID;
            // Image type and user id are read from NativeAPI's static fields at call time and sent
            // as query parameters; type 2 and user 77 give ?imgType=2&user=77.
            URL url = new URL(actionUrl+"?imgType="+iImgType+"&user="+iUserId);

            // Trust decisions for this connection come from MyX509TrustManager, not from the asset
            // stores used by getSSLContext.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, new TrustManager[] { new MyX509TrustManager() },
                    new SecureRandom());
            SSLSocketFactory ssf = sc.getSocketFactory();
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // Both timeouts are 100 seconds, far longer than the 15-second connect timeout of the
            // other requests.
            conn.setReadTimeout(100000 /* milliseconds */);
            conn.setConnectTimeout(100000 /* milliseconds */);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection",
                    "keep-alive");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data" + ";boundary=" + BOUNDARY);
            conn.setSSLSocketFactory(ssf);

            // With a null file nothing is written or read, and the method returns false.
            if (file!=null)
            {
                /**
                 * 当文件不为空，把文件包装并且上传
                 */
                DataOutputStream dos = new DataOutputStream( conn.getOutputStream());
                StringBuffer sb = new StringBuffer();
                sb.append("--"); //必须多两道线
                sb.append(BOUNDARY);
                sb.append("\r\n");
                // The part header names the form field ChoosePhotos and sends the local file name.
                sb.append("Content-Disposition: form-data; name=\"ChoosePhotos\"; filename=\"" + file.getName() + "\"\r\n");
                sb.append("Content-Type: "+"application/octet-stream" +"\r\n");
                sb.append("\r\n");

                dos.write(sb.toString().getBytes());
                InputStream is = new FileInputStream(file);
                // The file is streamed in 1 MiB chunks, and the finally block closes it even if a
                // write fails.
                byte[] bytes = new byte[1024 * 1024];
                int len = 0;
                try {
                    while ((len = is.read(bytes)) != -1)
                    {
                        dos.write(bytes, 0, len);
                    }
                } finally {
                    is.close();
                }
                // This CRLF ends the file part before the closing boundary.
                dos.write("\r\n".getBytes());

                byte[] end_data = ("--" + BOUNDARY + "--" + "\r\n").getBytes();//结束符
                dos.write(end_data);
                dos.flush();
                /**
                 * 获取响应码 200=成功 当响应成功，获取响应的流
                 */
                boolean hasError = false;
                // Unlike the download methods, only 200 counts as success here, not 206.
                if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){//响应成功
                    // 读取数据
                    InputStream is2 = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    while (true) {
                        // 长度
                        int len2 = is2.read(buffer);
                        if (len2 < 1) {
                            break;
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            hasError = true;
                            break;
                        }
                        byte[] buf = new byte[len2];
                        System.arraycopy(buffer, 0, buf, 0, len2);
                        Message msg = new Message();
                        msg.what = QPROGRESS;
                        msg.arg1 = len2;
                        msg.obj = buf;
                        // 数据
                        mHandler.sendMessage(msg);
                    }
                    is2.close();
                    if (!hasError) {
                        done = true;
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return done;
    }
    /**
     * 关闭
     */
    public void closeConn() {
        // The worker keeps running; only its callbacks stop, because mHandler checks for a null
        // listener.
        mListener = null;
    }

    /**
     * 关闭
     */
    public void cancelUpdate() {
        try {
            // Only the read loops check this flag, between chunks; before any request th is null,
            // and the resulting NullPointerException is caught and printed.
            th.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Bound to the main looper, so every listener callback runs on the main thread in the
        // order the workers posted.
        @Override
        public void handleMessage(Message msg) {
            // This tests the main thread's interrupt flag, not the worker's.
            if (!(Thread.currentThread().isInterrupted())) {
                // Messages that arrive after closeConn are dropped here.
                if (QpHttp.this != null && mListener != null) {
                    switch (msg.what) {
                        case QPROGRESS:


                            mListener.onHttpReceive((byte[]) msg.obj);
                            break;
                        case QERROR:
                            // arg1 is 0 for every error posted by a worker.
                            mListener.onHttpError(msg.arg1);
                            break;
                        case QSUCCESS:
                            mListener.onHttpSuccess();
                    }
                }
            }
        }
    };

}
