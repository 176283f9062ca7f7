/*
 * Plain mutable holder for the result of an authorization-code exchange: the raw ID, access and
 * refresh tokens, their lifetime, and the subject and claims read from the checked ID token.
 * Setters fill it and getters return the fields as stored, with no validation or derived state.
 */
package iam.oidc.sdk;

import org.jose4j.jwt.JwtClaims;

/**
 * 授权码换取的令牌及其校验后的声明
 */
public class RespToken {

    private String id_token;
    private String access_token;
    private String refresh_token;
    /**
     * A primitive, so it reads 0 until it is set.
     */
    private long expires_in;
    /**
     * Stored apart from jwtClaims, and nothing in this class keeps the two in step.
     */
    private String subject;
    private JwtClaims jwtClaims;

    public String getId_token() {
        return id_token;
    }

    public void setId_token(String id_token) {
        this.id_token = id_token;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public JwtClaims getJwtClaims() {
        return jwtClaims;
    }

    public void setJwtClaims(JwtClaims jwtClaims) {
        this.jwtClaims = jwtClaims;
    }
}
