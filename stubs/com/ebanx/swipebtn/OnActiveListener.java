// Stand-in for com.ebanx:swipe-button (not served by any registry here): only what Alarm calls.
package com.ebanx.swipebtn;

public interface OnActiveListener {
    void onActive();
}
