package com.dalvevan.telecardian.client.controllers.db;

/**
 * The callback to update progress of a long operation
 * @param <T> Type of data to send to listener
 */
public interface ProgressCallback<T> {
    /**
     * There is no error method, only start, update and completion.
     */
    void onStart();
    void onUpdate(T data);
    void onComplete();
}
