package com.flurry.android;

/**
 * Stand-in for the analytics service's listener interface (com.flurry.android.b), which is not
 * served here: a() is called when the session has started.
 */
public interface b {
    void a();
}
