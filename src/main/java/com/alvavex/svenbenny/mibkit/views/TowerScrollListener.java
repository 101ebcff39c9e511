/*
 * Callback given the new vertical scroll offset each time a tower scrolls.
 */
package com.alvavex.svenbenny.mibkit.views;

public interface TowerScrollListener {
    void onTowerScrolled(int scrollY);
}
