/*
 * Lets the parser read a VAST tag through any fetcher, such as HttpUrlFetcher.
 */
package com.tellalin.vast;

/**
 * Reads a VAST tag URL. Returns null or "" when nothing could be read.
 */
public interface UrlFetcher {

    String fetch(String url);
}
