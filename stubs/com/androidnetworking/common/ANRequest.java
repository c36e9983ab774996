// Stand-in for the Fast Android Networking library (com.androidnetworking), written from its callers.
// HTTP goes through OkHttp. If the system property "androidnetworking.redirect" is set
// (e.g. http://127.0.0.1:8080), its scheme, host and port replace the URL's; path and query are kept.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {
    public static final String REDIRECT_PROPERTY = "androidnetworking.redirect";
    private static OkHttpClient defaultClient;

    private final PostRequestBuilder b;

    private ANRequest(PostRequestBuilder builder) {
        this.b = builder;
    }

    private static synchronized OkHttpClient defaultClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient();
        }
        return defaultClient;
    }

    static HttpUrl resolveUrl(String url) {
        HttpUrl parsed = HttpUrl.get(url);
        String redirect = System.getProperty(REDIRECT_PROPERTY);
        if (redirect == null || redirect.isEmpty()) {
            return parsed;
        }
        HttpUrl target = HttpUrl.get(redirect);
        return parsed.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
    }

    private RequestBody body() {
        if (b.stringBody != null || b.byteBody != null) {
            // A string or byte body with no content type set goes out as text/plain in this stub,
            // while the library itself sends such a body as text/x-markdown with charset utf-8.
            MediaType type = MediaType.parse(b.contentType != null ? b.contentType : "text/plain");
            return b.stringBody != null ? RequestBody.create(b.stringBody, type) : RequestBody.create(b.byteBody, type);
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : b.bodyParameters.entrySet()) {
            form.add(e.getKey(), e.getValue());
        }
        return form.build();
    }

    public void getAsString(StringRequestListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Request.Builder rb = new Request.Builder().post(body());
        if (b.tag != null) {
            rb.tag(b.tag);
        }
        Request request;
        try {
            request = rb.url(resolveUrl(b.url)).build();
        } catch (IllegalArgumentException e) {
            ANError error = new ANError(0, null, "connectionError", e);
            main.post(() -> listener.onError(error));
            return;
        }
        OkHttpClient client = b.okHttpClient != null ? b.okHttpClient : defaultClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ANError error = new ANError(0, null, "connectionError", e);
                main.post(() -> listener.onError(error));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try (Response r = response) {
                    text = r.body() != null ? r.body().string() : "";
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (response.isSuccessful()) {
                    main.post(() -> listener.onResponse(text));
                } else {
                    ANError error = new ANError(response.code(), text, "responseFromServerError", null);
                    main.post(() -> listener.onError(error));
                }
            }
        });
    }

    public static class PostRequestBuilder {
        private final String url;
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private String stringBody;
        private byte[] byteBody;
        private String contentType;
        private Object tag;
        private OkHttpClient okHttpClient;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addStringBody(String body) {
            this.stringBody = body;
            return this;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return this;
        }

        public PostRequestBuilder addByteBody(byte[] bytes) {
            this.byteBody = bytes;
            return this;
        }

        public PostRequestBuilder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /** OkHttp runs every call alike, so the priority changes nothing here. */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public PostRequestBuilder setOkHttpClient(OkHttpClient client) {
            this.okHttpClient = client;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
