/*
 * An immutable holder whose value may be null. Parsers.optionalDouble returns one, absent for
 * unparsable text.
 */
package com.tellalin.vast;

/**
 * A value that may be absent, such as a VAST version attribute that is missing or not a number.
 */
final class VersionValue<T> {

    private final T value;

    VersionValue(T value) {
        this.value = value;
    }

    boolean isPresent() {
        return value != null;
    }

    T getValue() {
        return value;
    }
}
