// Stand-in for Google Analytics (not served by any registry here): it records hits in memory and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/**
 * Describes an exception as "Type (@Class:method:line) {thread}".
 */
public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        StackTraceElement[] trace = t.getStackTrace();
        String where = trace.length == 0 ? "" : " (@" + trace[0].getClassName() + ":" + trace[0].getMethodName()
                + ":" + trace[0].getLineNumber() + ")";
        return t.getClass().getSimpleName() + where + " {" + threadName + "}";
    }
}
