/*
 * A plain mutable holder of one update offer, with no validation. toString prints every field on
 * one line, with the URL and the possibly long content last, for logging.
 */
package com.lorvidor.calendar.util;

/**
 * A newer version offered by the update JSON.
 */
public class UpdateInfo {
    /** Where the APK is downloaded from. */
    public String url;
    /** What is new, shown in the update dialog. */
    public String content;
    /** The new versionCode. */
    public int version;
    public String versionName;
    /** 1: the update can't be declined. */
    public int isForce;
    /** The APK's size in bytes. */
    public long size;

    @Override
    public String toString() {
        return "UpdateInfo{version=" + version + ", versionName=" + versionName
                + ", isForce=" + isForce + ", size=" + size + ", url=" + url
                + ", content=" + content + "}";
    }
}
