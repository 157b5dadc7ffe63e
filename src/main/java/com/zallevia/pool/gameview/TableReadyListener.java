/*
 * Callback a table view invokes after it has loaded its bitmaps.
 */
package com.zallevia.pool.gameview;

public interface TableReadyListener {
	public void onTableReady();
}
