/*
 * Robolectric tests that drive HttpManager against a LocalMaterialServer, which serves files from
 * a temporary folder and records each request it receives. Each test gets a fresh folder, server
 * and events list: setUp writes the fixtures and starts the server, and tearDown stops it. The
 * tests check what goes over the wire (query, form and multipart bodies, Cookie headers), what the
 * callbacks receive and on which thread, and how NetworkUtils and DeviceUtils build the network
 * name and query string from shadowed connectivity, telephony and permission state.
 */
package com.bralefen.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bralefen.net.body.ProgressRequestBody;
import com.bralefen.net.camera.CameraCookieRequest;
import com.bralefen.server.LocalMaterialServer;
import com.bralefen.utils.DeviceUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalMaterialServer server;
    private Context context;
    /**
     * Callback results in arrival order, kept across calls within one test, so sendCookieRequest
     * waits on a running total.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        write("categories.json", "{\"error\":0,\"data\":[{\"cid\":\"3\",\"title\":\"Fun\"}]}");
        String payload = "{\"error\":0}";
        // The prefix is the digest of different content, so the digest check on this payload
        // fails; the cookie tests expect failure code 1 from this file.
        write("bad.txt", DeviceUtils.md5(payload + "x") + payload);
        server = new LocalMaterialServer(tmp.getRoot()).start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private SharedPreferences cookies() {
        return context.getSharedPreferences("camera_h_c", Context.MODE_PRIVATE);
    }

    /** Sends a CameraCookieRequest and runs the main looper until the callback has reported n times. */
    private void sendCookieRequest(String path, int n) throws Exception {
        CameraCookieRequest request = new CameraCookieRequest(0, server.getBaseUrl() + path,
                new BaseRequest.RequestCallback() {
                    @Override
                    public void onResponse(String payload) {
                        // The prefix records which thread ran the callback, so tests can assert
                        // delivery on the main looper.
                        events.add((Looper.myLooper() == Looper.getMainLooper() ? "main:" : "bg:") + payload);
                    }

                    @Override
                    public void onFailure(RequestError error) {
                        events.add("failure:" + error.getCode());
                    }
                });
        HttpManager.executeRequest(request).enqueue();
        // Polls for at most 500 rounds of 10 ms, about five seconds; idling the shadowed main
        // looper runs callbacks posted to it, which would otherwise stay queued.
        for (int i = 0; i < 500 && events.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void executeSyncSendsGetParamsFormFieldsAndMultipartFiles() throws Exception {
        // Method 0 sends a GET and 1 sends a POST, as the recorded requests below show.
        BaseRequest get = new BaseRequest(0, server.getBaseUrl() + "/categories", null);
        get.addParam("module", "m");
        get.addParam("q", "a b");
        ResponseData data = HttpManager.executeSync(get);
        assertEquals(200, data.getCode());
        assertTrue(data.getString().contains("\"title\":\"Fun\""));
        LocalMaterialServer.Received r = server.takeRequest();
        // Params go into the query, with the space in "a b" encoded as "+".
        assertEquals("GET /categories module=m&q=a+b", r.method + " " + r.path + " " + r.query);

        BaseRequest form = new BaseRequest(1, server.getBaseUrl() + "/upload", null);
        form.addParam("name", "snap");
        // The server has no /upload file and answers 404, but the request is still recorded for
        // the body checks.
        assertEquals(404, HttpManager.executeSync(form).getCode());
        r = server.takeRequest();
        assertEquals("POST", r.method);
        assertTrue(r.headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("name=snap", new String(r.body, StandardCharsets.UTF_8));

        File photo = tmp.newFile("photo.jpg");
        byte[] bytes = new byte[3000];
        java.util.Arrays.fill(bytes, (byte) 'z');
        Files.write(photo.toPath(), bytes);
        List<String> progress = new ArrayList<>();
        BaseRequest upload = new BaseRequest(1, server.getBaseUrl() + "/upload", null);
        upload.addParam("name", "snap");
        upload.addFile("file", photo, (written, length, done) -> progress.add(written + "/" + length + ":" + done));
        HttpManager.executeSync(upload);
        r = server.takeRequest();
        assertTrue(r.headers.getFirst("Content-Type").startsWith("multipart/form-data"));
        String body = new String(r.body, StandardCharsets.UTF_8);
        assertTrue(body.contains("filename=\"photo.jpg\""));
        assertTrue(body.contains(new String(bytes, StandardCharsets.UTF_8)));
        // A 3000-byte file reported in 1024-byte steps gives 1024, then 2048, then 3000 with done
        // set.
        assertEquals("3000/3000:true", progress.get(progress.size() - 1));
        assertEquals("1024/3000:false", progress.get(0));
        // No open descriptor of this process may still point at the photo, so the upload must have
        // closed the file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(photo.getCanonicalPath(), fd.getCanonicalPath());
        }
        java.io.InputStream unreadable = new java.io.InputStream() {
            @Override
            public int read() throws java.io.IOException {
                throw new java.io.IOException("read error");
            }
        };
        try {
            // A stream that fails on read must make writeTo throw with the stream's own message
            // instead of finishing quietly.
            new ProgressRequestBody(null, unreadable, 10, null).writeTo(new okio.Buffer());
            fail("a read error must fail the upload");
        } catch (Exception expected) {
            assertEquals("read error", expected.getMessage());
        }

        // Binding port 0 takes a free port, and closing it leaves nothing listening, so
        // executeSync must return null for the refused connection.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        assertNull(HttpManager.executeSync(new BaseRequest(0, "http://127.0.0.1:" + closed.getLocalPort() + "/", null)));
    }

    @Test
    public void cookieRequestStoresCookiesSendsThemAndChecksTheDigest() throws Exception {
        sendCookieRequest("/categories", 1);
        assertEquals("main:{\"error\":0,\"data\":[{\"cid\":\"3\",\"title\":\"Fun\"}]}", events.get(0));
        // No cookie is stored yet, so the first request carries no Cookie header.
        assertNull(server.takeRequest().headers.getFirst("Cookie"));
        String stored = cookies().getStringSet("h_c_s_v", null).iterator().next();
        assertTrue(stored.startsWith("sid="));

        sendCookieRequest("/categories", 2);
        // The stored cookie is sent back with a trailing semicolon.
        assertEquals(stored + ";", server.takeRequest().headers.getFirst("Cookie"));
        assertTrue(events.get(1).startsWith("main:{\"error\":0"));

        sendCookieRequest("/bad.txt", 3);
        assertEquals("failure:1", events.get(2));
    }

    @Test
    public void expiredCookieIsClearedAndTheRequestRetried() throws Exception {
        cookies().edit().putStringSet("h_c_s_v", new HashSet<>(Collections.singleton("sid=stale"))).commit();
        // Two events are expected: a failure for the stale cookie and a success from the retry.
        sendCookieRequest("/categories", 2);
        assertEquals("sid=stale;", server.takeRequest().headers.getFirst("Cookie"));
        LocalMaterialServer.Received retried = server.takeRequest();
        assertNotNull(retried);
        assertNull(retried.headers.getFirst("Cookie"));
        // Sorting makes the check independent of arrival order; "failure:" sorts before "main:".
        Collections.sort(events);
        assertEquals("failure:1", events.get(0));
        assertTrue(events.get(1).startsWith("main:{\"error\":0"));
        String stored = cookies().getStringSet("h_c_s_v", null).iterator().next();
        // The retry's response replaced the stale value with a new sid.
        assertTrue(stored.startsWith("sid=") && !stored.equals("sid=stale"));
    }

    private static NetworkInfo network(int type, String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // The shadow factory takes no type name, so the name is set by reflection.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    @Test
    public void networkTypeFollowsConnectivityAndQueryCarriesDeviceValues() {
        // READ_PHONE_STATE is granted here so device values can be read; the last part of the test
        // revokes it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
        // Wi-Fi maps to network type 4.
        assertEquals(4, NetworkUtils.getNetworkType(context));
        // The user id " u1 " is trimmed and appears below as userid=u1.
        String query = NetworkUtils.buildQueryString("f1", " u1 ");
        assertTrue(query.startsWith("?platform=android&version=1.0.0&vr=1.0.0&ver=1&"));
        assertTrue(query.contains("&channel=snap_official&"));
        assertTrue(query.contains("&userid=u1&deviceid=" + DeviceUtils.buildUniqueId() + "&network=wifi&"));
        assertTrue(query.contains("&device=" + Build.DEVICE + "&"));
        assertTrue(query.endsWith("&province=&city=&town=&appname=camera&fquc=f1&mlevel=7&product=sdk_exampleos"));

        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        // A mobile connection on UMTS is named 3g.
        assertEquals("3g", NetworkUtils.getNetworkTypeName(context));
        connectivity.setActiveNetworkInfo(null);
        // With no active network the type is 0 and the name is the string spelled here.
        assertEquals(0, NetworkUtils.getNetworkType(context));
        assertEquals("unkown", NetworkUtils.getNetworkTypeName(context));

        // Nulling the static uniqueId field and withdrawing phone-state permission checks that
        // buildUniqueId still yields a non-empty id and that the query then carries imei=null.
        ReflectionHelpers.setStaticField(DeviceUtils.class, "uniqueId", null);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertNotEquals("", DeviceUtils.buildUniqueId());
        assertTrue(NetworkUtils.buildQueryString("f1", "u1").contains("&imei=null&"));
    }
}
