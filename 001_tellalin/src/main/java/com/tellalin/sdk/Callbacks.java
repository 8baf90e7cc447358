/*
 * Generic callback shapes for asynchronous SDK work: one that reports only failure, and one that
 * reports either a result or a failure.
 */
package com.tellalin.sdk;

/**
 * Result callbacks of asynchronous SDK work.
 */
public final class Callbacks {

    private Callbacks() {
    }

    public interface WithOnlyFailure<F> {
        void onFailure(F error);
    }

    public interface WithSuccessAndFailure<S, F> {
        void onSuccess(S result);

        void onFailure(F error);
    }
}
