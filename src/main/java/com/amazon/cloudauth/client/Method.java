/*
 * HTTP methods a CloudAuthRequest can be built with: GET and POST.
 */
package com.amazon.cloudauth.client;

public enum Method {
    GET,
    POST,
}
