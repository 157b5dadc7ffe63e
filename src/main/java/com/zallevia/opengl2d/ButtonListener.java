/*
 * Receives press and release events for a Button2 from the scene.
 */
package com.zallevia.opengl2d;

public interface ButtonListener {
	public void onButtonPressed(Button2 b);

	public void onButtonReleased(Button2 b);
}
