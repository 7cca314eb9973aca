/*
 * Callback that receives whether an operation succeeded and a message about it.
 */
package com.app.util;

public interface WatchListClickListener {
    void onItemClick(boolean success, String message);
}
