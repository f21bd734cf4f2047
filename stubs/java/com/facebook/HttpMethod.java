// Stand-in for the Facebook SDK 4.x (com.facebook), plain: the method of a GraphRequest.
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
