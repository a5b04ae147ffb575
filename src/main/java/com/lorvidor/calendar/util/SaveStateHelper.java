/*
 * Collects background tasks keyed by their name in a LinkedHashMap. Attaching a second task with
 * the same name replaces the first but keeps that name's original insertion position. It also
 * records the task names read back from a saved Bundle.
 */
package com.lorvidor.calendar.util;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Keeps the background tasks a fragment started, one per task name (the latest wins), and takes
 * back the task names listed under "tasks" in a saved state.
 */
public class SaveStateHelper {
    private static final String KEY_TASKS = "tasks";

    private final LinkedHashMap<String, BackgroundTask<?, ?, ?>> tasks = new LinkedHashMap<>();
    private final ArrayList<String> restoredNames = new ArrayList<>();

    public void attach(BackgroundTask<?, ?, ?> task) {
        tasks.put(task.getName(), task);
    }

    public void restore(Bundle state) {
        ArrayList<String> names = state.getStringArrayList(KEY_TASKS);
        if (names != null) {
            restoredNames.addAll(names);
        }
    }
}
