/*
 * Exercises OidcUtils against a MockOAuth2Server: exchanging an authorization code, validating
 * JWTs and posting URL-encoded forms. Before each test the server's first JWKS key is fetched as
 * JSON and used as the verification key. That fetch is then taken off the request queue, so
 * takeRequest inside a test sees only that test's own calls. Rejections are checked by the exact
 * exception message OidcUtils throws.
 */
package iam.oidc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;
import okhttp3.mockwebserver.RecordedRequest;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OidcUtilsTest {

    private final MockOAuth2Server server = new MockOAuth2Server();
    private final OidcUtils oidcUtils = new OidcUtils();
    private String publicKeyStr;

    @Before
    public void start() throws Exception {
        server.start();
        publicKeyStr = new JsonWebKeySet(HttpUtils.get(server.jwksUrl("default").toString()).asString())
                .getJsonWebKeys().get(0).toJson();
        server.takeRequest();
    }

    @After
    public void stop() {
        server.shutdown();
    }

    @Test
    public void exchangeIdTokenPostsTheCodeAndValidatesTheIdToken() throws Exception {
        // Arguments are the token endpoint, client id, client secret, code, verification key and
        // redirect URI. The client id "app" is the audience the ID token is expected to name.
        RespToken token = oidcUtils.exchangeIdToken(server.tokenEndpointUrl("default").toString(),
                "app", "secret", "the-code", publicKeyStr, "http://localhost/callback");

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("grant_type=authorization_code"));
        assertTrue(body, body.contains("code=the-code"));
        // The redirect URI must arrive form-encoded, with ':' as %3A and '/' as %2F.
        assertTrue(body, body.contains("redirect_uri=http%3A%2F%2Flocalhost%2Fcallback"));
        assertNotNull(token.getAccess_token());
        assertNotNull(token.getRefresh_token());
        assertTrue(token.getExpires_in() > 0);
        // The subject is expected to match the subject in the validated ID token's claims.
        assertEquals(token.getJwtClaims().getSubject(), token.getSubject());
        assertNotNull(token.getSubject());
        assertEquals(server.issuerUrl("default").toString(), token.getJwtClaims().getIssuer());

        // Makes the next token the server issues carry aud "other-app", so the second exchange
        // must fail on audience rather than on signature.
        server.enqueueCallback(new DefaultOAuth2TokenCallback("default", "user-1", "JWT", null,
                Collections.<String, Object>singletonMap("aud", "other-app")));
        try {
            oidcUtils.exchangeIdToken(server.tokenEndpointUrl("default").toString(),
                    "app", "secret", "the-code", publicKeyStr, "http://localhost/callback");
            fail("accepted an id_token issued for another client");
        } catch (Exception e) {
            assertEquals("Invalid audience!", e.getMessage());
        }
    }

    @Test
    public void validateTokenReturnsClaimsOfAValidToken() throws Exception {
        String jwt = server.issueToken("default", "user-1", "app").serialize();
        assertEquals("user-1", oidcUtils.validateToken(jwt, publicKeyStr).getSubject());
    }

    @Test
    public void validateTokenRejectsBadSignatureMissingExpAndExpiredTokens() throws Exception {
        // A fresh 2048-bit RSA key unrelated to the server, so the server's tokens cannot verify
        // against it.
        RsaJsonWebKey otherKey = RsaJwkGenerator.generateJwk(2048);
        String serverToken = server.issueToken("default", "user-1", "app").serialize();
        assertRejected(serverToken, otherKey.toJson(), "Invalid signature!");

        JwtClaims noExp = new JwtClaims();
        noExp.setSubject("user-1");
        // This token is signed and checked with the same key, yet it is still expected to fail as
        // "Invalid signature!". So a missing exp is reported under that message.
        assertRejected(sign(noExp, otherKey), otherKey.toJson(), "Invalid signature!");

        // An expiry of -60 puts the expiration in the past, so with the right key expiry is the
        // only failure left.
        String expired = server.issueToken("default", "user-1", "app",
                Collections.<String, Object>emptyMap(), -60).serialize();
        assertRejected(expired, publicKeyStr, "Jwt ticket expired!");
    }

    @Test
    public void sendPostUrlEncodesTheFormAndReturnsTheBody() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("grant_type", "client_credentials");
        params.put("scope", "api");
        // The space, the non-ASCII name and the '&' test the encoding, and the value 18 tests that
        // non-string values are turned into text.
        params.put("client_id", "张 三&");
        params.put("client_secret", 18);

        String result = OidcUtils.sendPost(server.tokenEndpointUrl("default").toString(), params);

        RecordedRequest request = server.takeRequest();
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        // Pairs follow LinkedHashMap insertion order and each one ends with '&', including the
        // last. "张 三&" becomes UTF-8 percent bytes, with '+' for the space and %26 for the '&'.
        assertEquals("grant_type=client_credentials&scope=api&client_id=%E5%BC%A0+%E4%B8%89%26&client_secret=18&",
                request.getBody().readUtf8());
        assertTrue(result, result.contains("access_token"));
    }

    /**
     * Builds an RS256 compact JWS over the claims, with no key id header.
     */
    private static String sign(JwtClaims claims, RsaJsonWebKey key) throws Exception {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.getPrivateKey());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws.getCompactSerialization();
    }

    /**
     * fail() throws AssertionError, which is an Error and not an Exception, so it gets past the
     * catch and fails the test. Only exceptions thrown by validateToken have their message
     * compared.
     */
    private void assertRejected(String jwt, String key, String message) {
        try {
            oidcUtils.validateToken(jwt, key);
            fail("accepted " + jwt);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
