/*
 * Callback that receives a Result of type T when a task completes.
 */
package com.evrinix.android.evrinix2.utils;

public interface ExecutorCallback<T> {

    void onComplete(Result<T> result);
}
