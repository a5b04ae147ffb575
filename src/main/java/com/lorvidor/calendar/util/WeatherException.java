/*
 * Carries its error kind only as message text, so a caller can recover it with
 * ErrorKind.valueOf(getMessage()), for example "noneNetwork" when there is no connection.
 */
package com.lorvidor.calendar.util;

/**
 * A weather refresh that could not give a result. The message is the name of an ErrorKind.
 */
public class WeatherException extends Exception {

    public enum ErrorKind {
        /** No network connection. */
        noneNetwork,
        /** The weather body could not be read. */
        resultIllegal
    }

    public WeatherException(String message) {
        super(message);
    }
}
