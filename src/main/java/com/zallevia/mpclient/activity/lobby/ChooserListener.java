/*
 * Callback a ChooserView calls with the index of a successfully selected dialog item.
 */
package com.zallevia.mpclient.activity.lobby;

public interface ChooserListener
{
	public void onChosen(ChooserView chooser, int selected);
}
