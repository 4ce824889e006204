package com.dorsavia.passenger.model;

import android.text.TextUtils;

/**
 * A notification to show: a null title means the generic error title; displayTime in ms, -1 keeps
 * it until tapped; requestId -1 when no request caused it.
 */
public class AlertDialogInfo {

    public final String title;
    public final String message;
    public final boolean isError;
    public final int displayTime;
    public final int requestId;

    public AlertDialogInfo(String title, String message, boolean isError, int displayTime, int requestId) {
        this.title = title;
        this.message = message;
        this.isError = isError;
        this.displayTime = displayTime;
        this.requestId = requestId;
    }

    public boolean isSameAs(AlertDialogInfo other) {
        return other != null && isError == other.isError && TextUtils.equals(title, other.title)
                && TextUtils.equals(message, other.message);
    }
}
