package com.ixberel.api;

/**
 * Thrown by HttpRequest when the server gives no response or a status other than 200.
 */
public class HttpRequestFailException extends Exception {
    public HttpRequestFailException(String message) {
        super(message);
    }
}
