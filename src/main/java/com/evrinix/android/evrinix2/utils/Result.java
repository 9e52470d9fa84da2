package com.evrinix.android.evrinix2.utils;

/**
 * The outcome of background work handed to an ExecutorCallback.
 */
public abstract class Result<T> {

    public static final class Success<T> extends Result<T> {
        public final T data;

        public Success(T data) {
            this.data = data;
        }
    }
}
