/*
 * Because both methods run off the main thread, implementations must post any UI change to the
 * main thread themselves.
 */
package com.lorvidor.calendar.util;

/**
 * Result of an asynchronous weather request; called on the request's worker thread.
 */
public interface WeatherCallback<T> {

    void onSuccess(T result);

    void onError(String error);
}
