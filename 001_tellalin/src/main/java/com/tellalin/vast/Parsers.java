/*
 * Each helper trims before parsing. A null value throws inside the try and ends in the default,
 * just like bad text.
 */
package com.tellalin.vast;

/**
 * Number parsing that falls back to a default instead of throwing.
 */
final class Parsers {

    private Parsers() {
    }

    static VersionValue<Double> optionalDouble(String value) {
        try {
            // Example: " 2.0 " gives a present 2.0, and "abc" or null gives an absent value.
            return new VersionValue<>(Double.valueOf(value.trim()));
        } catch (RuntimeException e) {
            return new VersionValue<>(null);
        }
    }

    static Long toLong(String value, Long defaultValue) {
        try {
            // A decimal such as "1.5" fails here and gives the default.
            return Long.valueOf(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    static Double toDouble(String value, Double defaultValue) {
        try {
            return Double.valueOf(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    static int toInt(String value, int defaultValue) {
        try {
            // A value outside int range also fails and gives the default.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
