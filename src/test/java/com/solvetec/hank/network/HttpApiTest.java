/*
 * Tests drive OKHttpMethodWrapper against a MockWebServer and check both sides of each call. On
 * the server side they check the recorded requests' method, path, body and headers. On the client
 * side they check what reaches the Result callback, using Loopers.waitFor to poll until the call
 * has been answered. The wrapper is built with the server's /renew URL, and the tests show that a
 * 401 makes it post there for a new token before retrying once. Every HTTP status reaches
 * onResponse as JSON with body, code and isSuccess. onFailure comes when no full response is read.
 * The activity is started so the default SharedPreferences holding the token exist.
 */
package com.solvetec.hank.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solvetec.hank.Loopers;
import com.solvetec.hank.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {
    /**
     * One server per test, started in setUp and shut down in tearDown; it answers requests with
     * the enqueued responses in order.
     */
    private final MockWebServer server = new MockWebServer();
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        server.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void requestsCarryHeadersAndEveryStatusReachesOnResponse() throws Exception {
        OKHttpMethodWrapper http = OKHttpMethodWrapperBuilder.getOkHttpMethodWrapper(server.url("/renew").toString());
        server.enqueue(new MockResponse().setResponseCode(201).setBody("created"));
        Result post = new Result();
        // The second argument is a JSON list of key/value header pairs; the third is the request
        // body.
        http.post(server.url("/cups").toString(), "{\"headers\":[{\"key\":\"X-A\",\"value\":\"1\"}]}", "{\"a\":1}", post);

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST /cups HTTP/1.1", request.getRequestLine());
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
        assertEquals("1", request.getHeader("X-A"));
        // With no token stored, the token header is sent as "unknown".
        assertEquals("unknown", request.getHeader("token"));
        assertTrue(request.getHeader("User-Agent").startsWith("GululuCupHank/1.0.0;Unity/"));
        Loopers.waitFor(() -> post.response != null);
        // A 201 counts as success, so isSuccess is 1.
        assertEquals("{\"body\":\"created\",\"code\":201,\"isSuccess\":1}", post.response);

        server.enqueue(new MockResponse().setResponseCode(404).setBody("x"));
        Result get = new Result();
        // Header JSON that cannot be parsed does not stop the GET, and no header from the earlier
        // POST carries over; the 404 gives isSuccess 0.
        http.get(server.url("/missing").toString(), "{not json", get);

        request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET /missing HTTP/1.1", request.getRequestLine());
        assertNull(request.getHeader("X-A"));
        Loopers.waitFor(() -> get.response != null);
        assertEquals("{\"body\":\"x\",\"code\":404,\"isSuccess\":0}", get.response);
    }

    @Test
    public void unauthorizedRenewsTheTokenAndRetries() throws Exception {
        OKHttpMethodWrapper http = OKHttpMethodWrapperBuilder.getOkHttpMethodWrapper(server.url("/renew").toString());
        // The queue order matters: the first call's 401, then the renewal's reply with token t2,
        // then the retried call's 200.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setBody("{\"token\":\"t2\"}"));
        server.enqueue(new MockResponse().setBody("ok"));
        Result renewed = new Result();
        http.delete(server.url("/alarms").toString(), null, renewed);

        Loopers.waitFor(() -> renewed.response != null);
        assertEquals("{\"body\":\"ok\",\"code\":200,\"isSuccess\":1}", renewed.response);
        // The first request went out with "unknown". The renewal POST body starts with an
        // access_cup field. The retry carries t2, which is also saved under "token".
        assertEquals("unknown", server.takeRequest().getHeader("token"));
        RecordedRequest renew = server.takeRequest();
        assertEquals("POST /renew HTTP/1.1", renew.getRequestLine());
        assertTrue(renew.getBody().readUtf8().startsWith("{\"access_cup\":"));
        RecordedRequest retry = server.takeRequest();
        assertEquals("DELETE /alarms HTTP/1.1", retry.getRequestLine());
        assertEquals("t2", retry.getHeader("token"));
        assertEquals("t2", preferences.getString("token", null));

        // When the renewal itself answers 500, the caller gets the original 401 response and the
        // stored token stays t2.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("denied"));
        server.enqueue(new MockResponse().setResponseCode(500));
        Result refused = new Result();
        http.put(server.url("/alarms").toString(), null, "{}", refused);

        Loopers.waitFor(() -> refused.response != null);
        assertEquals("{\"body\":\"denied\",\"code\":401,\"isSuccess\":0}", refused.response);
        assertEquals("t2", preferences.getString("token", null));

        // A renewal reply that is empty or not JSON also ends with the original 401 passed to
        // onResponse.
        for (String renewal : new String[]{"", "not json"}) {
            server.enqueue(new MockResponse().setResponseCode(401).setBody("denied"));
            server.enqueue(new MockResponse().setBody(renewal));
            Result unreadable = new Result();
            http.get(server.url("/alarms").toString(), null, unreadable);
            Loopers.waitFor(() -> unreadable.response != null);
            assertEquals("{\"body\":\"denied\",\"code\":401,\"isSuccess\":0}", unreadable.response);
        }
    }

    @Test
    public void cutBodyOrUnreachableServerGivesOnFailure() throws Exception {
        String url = server.url("/cups").toString();
        // The server drops the connection part-way through the body, which must end in onFailure
        // rather than onResponse.
        server.enqueue(new MockResponse().setBody("a body cut short").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        Result cut = new Result();
        OKHttpMethodWrapperBuilder.getOkHttpMethodWrapper(url).get(url, null, cut);
        Loopers.waitFor(() -> cut.failed);

        // With the server shut down, the connection cannot be made; onFailure is called and
        // onResponse never is, so response stays null.
        server.shutdown();
        Result result = new Result();
        OKHttpMethodWrapperBuilder.getOkHttpMethodWrapper(url).get(url, null, result);

        Loopers.waitFor(() -> result.failed);
        assertNull(result.response);
    }

    /**
     * The fields are volatile so that a write made on whichever thread runs the callback is seen
     * by waitFor's checks on the test thread.
     */
    private static class Result implements OKHttpMethodWrapper.CallBack {
        volatile String response;
        volatile boolean failed;

        @Override
        public void onResponse(String result) {
            response = result;
        }

        @Override
        public void onFailure() {
            failed = true;
        }
    }
}
