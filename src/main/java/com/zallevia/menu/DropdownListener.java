/*
 * Callback for a choice made in a DropdownButton, given that button and the chosen index.
 */
package com.zallevia.menu;

public interface DropdownListener {
	public void onDropdownSelected(DropdownButton button, int index);
}
