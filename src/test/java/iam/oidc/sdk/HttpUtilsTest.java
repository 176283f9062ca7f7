/*
 * Checks the GET and POST builders of HttpUtils against a live MockOAuth2Server. Each test sends
 * real HTTP requests, then takes them back from the server in arrival order with takeRequest and
 * compares headers, cookies and bodies. The server is started before each test and shut down after
 * it.
 */
package iam.oidc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import kong.unirest.Cookie;
import kong.unirest.JsonNode;
import kong.unirest.json.JSONObject;
import no.nav.security.mock.oauth2.MockOAuth2Server;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpUtilsTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own server.
     */
    private final MockOAuth2Server server = new MockOAuth2Server();

    @Before
    public void start() {
        server.start();
    }

    @After
    public void stop() {
        server.shutdown();
    }

    @Test
    public void getSendsHeadersAndCookiesAndReadsTheBody() throws Exception {
        String url = server.wellKnownUrl("default").toString();
        String body = HttpUtils.get(url)
                .header("X-One", "1")
                .headers(Collections.singletonMap("X-Two", "2"))
                .cookie(new Cookie("a", "1"))
                .cookie(Arrays.asList(new Cookie("b", "2")))
                .asString();
        // A second GET of the same URL, where asObject(Map.class) maps the discovery JSON into a
        // Map. Its recorded request stays queued and is never taken.
        Map<?, ?> config = HttpUtils.get(url).asObject(Map.class);

        RecordedRequest request = server.takeRequest();
        assertEquals("1", request.getHeader("X-One"));
        assertEquals("2", request.getHeader("X-Two"));
        // Cookies from the single form and the list form of cookie() each arrive as their own
        // Cookie header, in the order they were added.
        assertEquals(Arrays.asList("a=1", "b=2"), request.getHeaders().values("Cookie"));
        assertTrue(body, body.contains(server.issuerUrl("default").toString()));
        assertEquals(server.issuerUrl("default").toString(), config.get("issuer"));
    }

    @Test
    public void postSendsEachKindOfBody() throws Exception {
        String url = server.tokenEndpointUrl("default").toString();
        // The mock token endpoint answers this client_credentials form with an access_token.
        Map<?, ?> token = HttpUtils.post(url)
                .headers(Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"))
                .body("grant_type=client_credentials&client_id=app&client_secret=s&scope=api")
                .asObject(Map.class);
        assertTrue(token.toString(), token.containsKey("access_token"));
        assertEquals("grant_type=client_credentials&client_id=app&client_secret=s&scope=api", bodyOf(server.takeRequest()));

        // A Map body is sent as JSON, so the entry k=v becomes {"k":"v"}.
        HttpUtils.post(url).body(Collections.singletonMap("k", "v")).asString();
        assertEquals("{\"k\":\"v\"}", bodyOf(server.takeRequest()));
        HttpUtils.post(url).body(new JsonNode("{\"k\":1}")).asString();
        assertEquals("{\"k\":1}", bodyOf(server.takeRequest()));
        HttpUtils.post(url).body(new JSONObject("{\"k\":2}")).asString();
        assertEquals("{\"k\":2}", bodyOf(server.takeRequest()));
        HttpUtils.post(url).body(new byte[]{1, 2, 3}).asString();
        assertArrayEquals(new byte[]{1, 2, 3}, server.takeRequest().getBody().readByteArray());

        // With no body() call the POST still goes out, carrying the header and a zero-length body.
        HttpUtils.post(url).header("X-One", "1").asString();
        RecordedRequest empty = server.takeRequest();
        assertEquals("1", empty.getHeader("X-One"));
        assertEquals(0, empty.getBodySize());
    }

    /**
     * Decodes the recorded request body as UTF-8 text so it can be compared as a string.
     */
    private static String bodyOf(RecordedRequest request) {
        return request.getBody().readUtf8();
    }
}
