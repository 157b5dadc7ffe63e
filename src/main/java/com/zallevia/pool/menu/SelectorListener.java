/*
 * Receives the selector and its new index on every selection change.
 */
package com.zallevia.pool.menu;

public interface SelectorListener {
	void onSelected(MenuSelector selector, int idx);
}
