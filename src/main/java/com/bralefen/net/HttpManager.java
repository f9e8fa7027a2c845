/*
 * Turns BaseRequest objects into OkHttp requests and runs them through one client held by a lazily
 * created singleton. The constructor builds that client once, with 10-second timeouts, no
 * automatic retry, TLS that trusts only certificates read from four raw resources, and body
 * logging when loggingEnabled is set. executeRequest returns a Call that has not been started,
 * inside a RequestResult, while executeSync runs the call at once. createSslSocketFactory fills
 * the static trustManager as a side effect, and buildClient relies on argument order to read it
 * afterwards.
 */
package com.bralefen.net;

import android.util.Log;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import com.bralefen.app.AppContext;
import com.bralefen.camera.material.R;
import com.bralefen.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The facade of http module.
 */
public class HttpManager {

    private static final String TAG = "b";

    /**
     * Built once in the constructor, so every request made through the singleton shares this
     * client's connection pool and settings.
     */
    private OkHttpClient client;
    /**
     * Volatile so the double-checked locking in getInstance never lets another thread see a
     * reference to a half-built instance.
     */
    private static volatile HttpManager instance;
    private static final HttpLoggingInterceptor.Logger logger;
    /**
     * Assigned only inside createSslSocketFactory and read by buildClient; it stays null until
     * that method gets past building its trust managers.
     */
    private static X509TrustManager trustManager;
    /**
     * Read only while buildClient runs, so the singleton's client keeps whatever logging choice
     * held when it was made.
     */
    private static boolean loggingEnabled = false;

    static {
        logger = new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d(TAG, unescapeJava(message));
            }
        };
    }

    /**
     * The outer null check skips locking once the instance exists; the inner one, under the class
     * lock, stops two threads that both saw null from each building a client.
     */
    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }

        return instance;
    }

    /**
     * Returns null for a null request. The Call is created but not started, so the caller executes
     * or enqueues it through the RequestResult; an unsupported method fails here with
     * buildRequest's RuntimeException.
     */
    public static RequestResult executeRequest(BaseRequest request) {
        if (request == null) {
            return null;
        }

        Request okRequest = buildRequest(request);
        Call call =
                getInstance().getClient().newCall(okRequest);

        // This logs the value returned by okRequest.url() under the tag "jdoe".
        Logger.log("jdoe", "url--->" + okRequest.url());
        RequestResult ret = new RequestResult();
        ret.setRequest(request);
        ret.setCall(call);
        return ret;
    }

    public static String unescapeJava(String chars) {
        int chateach;
        int charnum = 0;
        int ival;
        char aChar;
        int k, k1;
        StringBuffer buffer;
        int len = chars.length();
        buffer = new StringBuffer(len);
        while (charnum < len) {
            aChar = chars.charAt(charnum++);
            if (aChar == '\\') {
                aChar = chars.charAt(charnum++);
                switch (aChar) {
                    case '\\':
                        aChar = '\\';
                        buffer.append(aChar);
                        break;
                    case 't':
                        aChar = '\t';
                        buffer.append(aChar);
                        break;
                    case 'r':
                        aChar = '\r';
                        buffer.append(aChar);
                        break;
                    case 'n':
                        aChar = '\n';
                        buffer.append(aChar);
                        break;
                    case 'f':
                        aChar = '\f';
                        buffer.append(aChar);
                        break;
                    case 'u':
                        k = 0;
                        ival = 0;
                        while (k < 4) {
                            chateach = chars.charAt(charnum);
                            switch (chateach) {
                                case '0':
                                case '1':
                                case '2':
                                case '3':
                                case '4':
                                case '5':
                                case '6':
                                case '7':
                                case '8':
                                case '9':
                                    k1 = (int) chateach - 48;
                                    ival = (ival << 4) + k1;
                                    break;
                                case 'a':
                                case 'b':
                                case 'c':
                                case 'd':
                                case 'e':
                                case 'f':
                                    k1 = 10 + (int) chateach - 97;
                                    ival = (ival << 4) + k1;
                                    break;
                                case 'A':
                                case 'B':
                                case 'C':
                                case 'D':
                                case 'E':
                                case 'F':
                                    k1 = 10 + (int) chateach - 65;
                                    ival = (ival << 4) + k1;
                                    break;
                                default:
                                    throw new IllegalArgumentException(
                                            "Malformed   \\uxxxx   encoding.");
                            }
                            k++;
                            charnum++;
                        }

                        aChar = (char) ival;
                        buffer.append(aChar);
                        break;
                    default:
                        buffer.append(aChar);
                        break;
                }
            } else {
                buffer.append(aChar);
            }
        }
        return buffer.toString();
    }

    /**
     * Parses one X.509 certificate from a raw resource of the application context. Any failure is
     * printed and yields null; the stream is closed in finally, and an error while closing is
     * ignored.
     */
    private static X509Certificate loadCertificate(int resourceId) {
        InputStream caInput = null;
        X509Certificate result = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            caInput = AppContext.getContext().getResources().openRawResource(resourceId);
            result = (X509Certificate) cf.generateCertificate(caInput);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (caInput != null) {
                try {
                    caInput.close();
                } catch (IOException e) {

                }
            }
        }
        return result;
    }

    /**
     * Returns null for a null request, and also when call.execute() throws IOException. Callers
     * cannot tell these two cases apart.
     */
    public static ResponseData executeSync(BaseRequest request) {
        if (request == null) {
            return null;
        }

        Request okRequest = buildRequest(request);
        Call call =
                getInstance().getClient().newCall(okRequest);

        try {
            // execute() blocks the calling thread until a response arrives or a 10-second timeout
            // expires. Only IOException is caught; runtime exceptions still reach the caller.
            return new ResponseData(call.execute());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies URL, headers and tag from the request and picks the body by method; any method other
     * than GET or POST throws RuntimeException.
     */
    private static Request buildRequest(BaseRequest request) {
        if (request == null) {
            return null;
        }

        Request.Builder builder = new Request.Builder();

        String url = request.getUrl();

        // method 0 is GET, 1 is POST
        if (request.method == BaseRequest.GET) {
            // The parameter string is joined straight onto getUrl's value with nothing inserted
            // between them, so the two must join into a valid URL.
            url += request.getParamsString();
        }

        builder.url(url);
        builder.headers(request.getHeaders());
        builder.tag(request.getTag());

        switch (request.method) {
            case BaseRequest.GET:
                builder.get();
                break;
            case BaseRequest.POST:
                // A multipart body is used when files or raw bytes are attached, a form body
                // otherwise.
                if (request.hasFiles() || request.hasByteData()) {
                    builder.post(request.getMultipartBody());
                } else {
                    builder.post(request.getFormBody());
                }
                break;
            default:
                throw new RuntimeException("Unsupported http method.");
        }

        return builder.build();
    }

    /**
     * Builds a new client.
     */
    private static OkHttpClient buildClient() {
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

        okHttpBuilder.connectTimeout(10000L, TimeUnit.MILLISECONDS);
        okHttpBuilder.readTimeout(10000L, TimeUnit.MILLISECONDS);
        okHttpBuilder.writeTimeout(10000L, TimeUnit.MILLISECONDS);
        // With this off, OkHttp does not retry a request after a connection failure.
        okHttpBuilder.retryOnConnectionFailure(false);
        // Arguments are evaluated left to right, so createSslSocketFactory assigns trustManager
        // before trustManager is read as the second argument; swapping them would pass the earlier
        // value.
        okHttpBuilder.sslSocketFactory(createSslSocketFactory(), trustManager);

        if (loggingEnabled) {
            HttpLoggingInterceptor
                    httpLoggingInterceptor =
                    new HttpLoggingInterceptor(logger);
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            okHttpBuilder.addInterceptor(httpLoggingInterceptor);
        }

        return okHttpBuilder.build();
    }

    /**
     * Builds a TLS socket factory whose trust comes from the bundled certificates alone. Any
     * exception makes it return null.
     */
    private static SSLSocketFactory createSslSocketFactory() {

        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore, so it holds only the entries added
            // below.
            keyStore.load(null);

            int[] certificateResources = new int[]{
                    R.raw.bralefen1,
                    R.raw.bralefen2,
                    R.raw.bralefen3,
                    R.raw.bralefen4,
            };

            for (int i = 0; i < certificateResources.length; i++) {
                // Entries are named cert0 to cert3 by array index; each resource added to the
                // array adds one more trusted certificate.
                keyStore.setCertificateEntry("cert" + i, loadCertificate(certificateResources[i]));
            }

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers are built from this keystore alone, so its certificates are the
            // trust anchors. OkHttp is given the X509 one with the factory.
            trustManagerFactory.init(keyStore);
            trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered; a null random
            // source leaves the choice to the provider.
            context.init(null, trustManagerFactory.getTrustManagers(), null);

            return context.getSocketFactory();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Public, so calling it directly builds a second client with its own pool rather than reusing
     * the singleton's.
     */
    public HttpManager() {
        client = buildClient();
    }

    public OkHttpClient getClient() {
        return client;
    }
}
