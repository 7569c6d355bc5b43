package com.base.net.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for an outside HTTP library that can't be had: sends each request off the caller's
 * thread through the JDK and hands the answer to its callback.
 */
public final class HttpManager {
    private static HttpManager instance = null;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    public void send(final HttpRequest request, final HttpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                String content = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    if (request.getBody() != null) {
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        OutputStream out = connection.getOutputStream();
                        out.write(request.getBody().getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    status = connection.getResponseCode();
                    if (status == 200) {
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0;) {
                            data.write(buffer, 0, n);
                        }
                        in.close();
                        content = new String(data.toByteArray(), StandardCharsets.UTF_8);
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    status = 0;
                }
                if (content != null) {
                    callback.onSuccess(content);
                } else {
                    callback.onFailure(status);
                }
            }
        });
    }
}
