/*
 * A checked exception for SDK failures that carries only a message.
 */
package com.tellalin.app.pokktsdk.exceptions;

public class TellalinException extends Exception {

    public TellalinException(String message) {
        super(message);
    }
}
