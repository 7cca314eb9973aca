/*
 * Callback that receives the position of a tapped list item.
 */
package com.app.util;

public interface RvOnClickListener {
    void onItemClick(int position);
}
