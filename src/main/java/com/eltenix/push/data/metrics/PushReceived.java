package com.eltenix.push.data.metrics;

/**
 * The metric of a push that reached the app, made from the push id.
 */
public class PushReceived {

    public final int pushId;

    public PushReceived(int pushId) {
        this.pushId = pushId;
    }
}
