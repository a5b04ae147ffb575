/*
 * One callback that receives a BackgroundTask while a named task is being constructed.
 */
package com.lorvidor.calendar.util;

public interface TaskAttachListener {

    void attach(BackgroundTask<?, ?, ?> task);
}
