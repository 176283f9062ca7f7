/*
 * Performs the authorization-code step of an OpenID Connect login. exchangeIdToken posts the code
 * and client credentials as a form to the token endpoint, parses the JSON reply with Gson and
 * copies the tokens into a RespToken. It then checks the id_token with validateToken and compares
 * its audience with the client id. validateToken verifies the JWS signature with a key read from a
 * JWK JSON string and rejects tokens that have no expiry or whose expiry has passed. sendPost does
 * the form encoding and sends the request through HttpUtils. Every failed check is logged and then
 * thrown as a plain Exception.
 */
package iam.oidc.sdk;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OidcUtils {

    private final static Logger logger = LoggerFactory.getLogger(OidcUtils.class);

    /**
     *  通过授权码code换取id_token
     * @param serverUrl  授权服务器地址
     * @param clientId  应用id
     * @param clientSecret  应用密钥
     * @param code OP颁发的授权码 发往AP  AP值得到授权码code  AP用code去换取id_token
     * @param publicKeyStr  授权中心的公钥
     */
    public RespToken exchangeIdToken(String serverUrl, String clientId ,String clientSecret, String code,String publicKeyStr,String redirectUri) throws Exception {
        RespToken token = new RespToken();
        Map<String,String> paramMap = new HashMap<>();
        paramMap.put("client_id",clientId);
        paramMap.put("client_secret",clientSecret);
        paramMap.put("code",code);
        paramMap.put("redirect_uri",redirectUri);
        paramMap.put("grant_type", "authorization_code");
            String resp = sendPost(serverUrl, paramMap);
            Map respMap = new Gson().fromJson(resp, Map.class);
            // Only the response keys are logged, so token values stay out of the log.
            logger.info("response ==> {}",respMap.keySet());
            // An error field in the reply, as in the OAuth token error response, stops the method
            // before any token is read.
            if (respMap.get("error") != null){
                logger.error("Token request failed! error:{} description:{}", respMap.get("error"), respMap.get("error_description"));
                throw new Exception("Token request failed! " + respMap.get("error") + ": " + respMap.get("error_description"));
            }
            String idToken = (String)respMap.get("id_token");
            token.setId_token(idToken);
            token.setAccess_token((String)respMap.get("access_token"));
            token.setRefresh_token((String)respMap.get("refresh_token"));
            // Gson parses JSON numbers in a raw Map as Double, so the value is read through
            // Number: 3600.0 becomes 3600L.
            token.setExpires_in(((Number)respMap.get("expires_in")).longValue());

            // Only the id_token goes through the signature and expiry check. The access and
            // refresh tokens are stored as they were received.
            JwtClaims jwtClaims = validateToken(idToken, publicKeyStr);
            // aud may list several clients. The token passes if any entry equals clientId.
            if (!jwtClaims.getAudience().contains(clientId)){
                logger.error("Invalid audience! aud:{} clientId: {} ", jwtClaims.getAudience(), clientId);
                throw new Exception("Invalid audience!");
            }
            token.setSubject(jwtClaims.getSubject());
            token.setJwtClaims(jwtClaims);
            return token;


    }

    private String encodeValue(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, Charset.forName("UTF-8").displayName());
    }

    /**
     * 验证token合法性
     * @param publicKeyStr 授权服务器的公钥
     */
    public JwtClaims validateToken(String jwtTicket, String publicKeyStr) throws Exception{
        JsonWebSignature jws = new JsonWebSignature();
        jws.setCompactSerialization(jwtTicket);
        // publicKeyStr must be a single JWK in JSON form. Its kid is used only in log messages.
        JsonWebKey jsonWebKey = JsonWebKey.Factory.newJwk(publicKeyStr);
        String keyId = jsonWebKey.getKeyId();
        jws.setKey(jsonWebKey.getKey());
        if (!jws.verifySignature()){
            logger.error("Invalid signature! jwtTicket:{} keyId: {} ", jwtTicket, keyId);
            throw new Exception("Invalid signature!");
        }
        // The claims are parsed only after the signature check has passed.
        JwtClaims claims = JwtClaims.parse(jws.getPayload());
        NumericDate expirationTime = claims.getExpirationTime();
        if (expirationTime == null){
            logger.error("Invalid signature! jwtTicket:{} keyId: {} ", jwtTicket, keyId);
            throw new Exception("Invalid signature!");
        }
        // The expiry is compared with the current time without leeway, so a token whose exp equals
        // now is rejected.
        if (!expirationTime.isAfter(NumericDate.now())){
            logger.error("Jwt ticket expired! jwtTicket:{} keyId: {} ", jwtTicket, keyId);
            throw new Exception("Jwt ticket expired!");
        }
        return claims;
    }

    /**
     * Builds the body from key=value pairs joined by '&', with each side URL-encoded as UTF-8. The
     * pairs follow the map's iteration order and end with a trailing '&'. For example, {code: "a
     * b", state: "x/y"} gives code=a+b&state=x%2Fy& (the order may differ). A null value is sent
     * as the text null.
     */
    public static String sendPost(String url, Map<String, ?> paramMap) throws IOException{
        String param = "";
        Iterator<String> it = paramMap.keySet().iterator();

        while (it.hasNext())
        {
            String key = it.next();
            param += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(String.valueOf(paramMap.get(key)), "UTF-8") + "&";
        }
        String result = HttpUtils.post(url)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .body(param)
                .asString();
        HttpUtils.get(url).asString();
        return result;
    }

}
