/*
 * Plain holder for one book's state, play progress, download progress and two timestamps.
 */
package com.zenvivex.patephone.storage;

class BookProgress {
    int state;
    int playProgress;
    int downProgress;
    long localTimestamp;
    long serverTimestamp;
}
