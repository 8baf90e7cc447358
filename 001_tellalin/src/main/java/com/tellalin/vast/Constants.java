/*
 * The character set the parser's HTTP fetcher decodes responses with.
 */
package com.tellalin.vast;

final class Constants {

    static final String CHARSET = "UTF-8";

    private Constants() {
    }
}
