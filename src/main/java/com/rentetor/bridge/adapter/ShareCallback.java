package com.rentetor.bridge.adapter;

/**
 * Answer to VNAdapter.share: success when the Facebook share dialog could be shown, failed
 * otherwise.
 */
public interface ShareCallback {
    void shareSuccess();

    void shareFailed();
}
