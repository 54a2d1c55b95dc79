/*
 * Callback the list managers call when an asynchronous list update ends.
 */
package com.zenvivex.patephone.sync;

public interface OnCompleteListener {
    void onComplete();
}
