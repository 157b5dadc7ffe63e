/*
 * Names the side of an image that a given size fixes; the other side follows the image's aspect
 * ratio.
 */
package com.zallevia.opengl2d;

public enum BoundType {
	WIDTH, HEIGHT
}
