/*
 * Wraps Unirest GET and POST requests in one fluent builder, HTTP, which the static get and post
 * factories create. Each HTTP holds either a GET request or a POST request. Header and cookie
 * calls go to whichever request is set. A body call on a POST stores the resulting body entity,
 * which asString and asObject then execute in place of the bare POST. Both return only the
 * response body, so status and headers are not passed back.
 */
package iam.oidc.sdk;

import java.util.Collection;
import java.util.Map;

import kong.unirest.Cookie;
import kong.unirest.GetRequest;
import kong.unirest.HttpRequestWithBody;
import kong.unirest.JsonNode;
import kong.unirest.RequestBodyEntity;
import kong.unirest.Unirest;
import kong.unirest.json.JSONElement;

public class HttpUtils {

    public static HTTP get(String url){
        return new HTTP(Unirest.get(url));
    }

    public static HTTP post(String url){
        return new HTTP(Unirest.post(url));
    }

    /**
     * Each constructor sets just one of getRequest or post, and that field decides where every
     * later call is routed. requestBodyEntity stays null until a body method is called.
     */
    public static class HTTP{
        private GetRequest getRequest;
        private HttpRequestWithBody post;
        private RequestBodyEntity requestBodyEntity;

        public HTTP(GetRequest getRequest) {
            this.getRequest = getRequest;
        }

        public HTTP(HttpRequestWithBody post) {
            this.post = post;
        }

        /**
         * The header and cookie methods return this so calls can be chained. A call on an instance
         * with neither request set is silently ignored.
         */
        public HTTP header(String name, String value) {
            if (getRequest != null){
                getRequest.header(name, value);
            }else if (post != null){
                post.header(name, value);
            }
            return this;
        }

        public HTTP headers(Map<String, String> headers) {
            if (getRequest != null){
                getRequest.headers(headers);
            }else if (post != null){
                post.headers(headers);
            }
            return this;
        }

        public HTTP cookie(Cookie cookie) {
            if (getRequest != null){
                getRequest.cookie(cookie);
            }else if (post != null){
                post.cookie(cookie);
            }
            return this;
        }
        public HTTP cookie(Collection<Cookie> cookies) {
            if (getRequest != null){
                getRequest.cookie(cookies);
            }else if (post != null){
                post.cookie(cookies);
            }
            return this;
        }

        /**
         * Sends the request and returns the body text. For a POST, the entity from the last body
         * call is sent if there is one, otherwise the POST without a body. With neither request
         * set it throws a RuntimeException.
         */
        public String asString() {
            if (getRequest != null){
                return getRequest.asString().getBody();
            }else if (post != null){
                return requestBodyEntity != null ? requestBodyEntity.asString().getBody() : post.asString().getBody();
            }
            throw new RuntimeException("HTTP 请求发生参数错误");
        }

        /**
         * Picks the request to send in the same way as asString. Unirest maps the response body to
         * clazz with its configured object mapper.
         */
        public <T> T asObject(Class<T> clazz) {
            if (getRequest != null){
                return getRequest.asObject(clazz).getBody();
            }else if (post != null){
                return requestBodyEntity != null ? requestBodyEntity.asObject(clazz).getBody() : post.asObject(clazz).getBody();
            }
            throw new RuntimeException("HTTP 请求发生参数错误");
        }

        /**
         * Each body overload replaces any earlier entity, so only the last call takes effect. They
         * all read post, which only the POST constructor sets.
         */
        public HTTP body(String body) {
            requestBodyEntity = post.body(body);
            return this;
        }

        public HTTP body(Object body) {
            requestBodyEntity = post.body(body);
            return this;
        }

        public HTTP body(byte[] body) {
            requestBodyEntity = post.body(body);
            return this;
        }

        public HTTP body(JsonNode body) {
            requestBodyEntity = post.body(body);
            return this;
        }

        public HTTP body(JSONElement body) {
            requestBodyEntity = post.body(body);
            return this;
        }
    }
}
