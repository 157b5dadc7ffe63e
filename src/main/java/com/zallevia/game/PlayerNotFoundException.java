/*
 * Checked Throwable, outside the Exception hierarchy, carrying only a message.
 */
package com.zallevia.game;

public class PlayerNotFoundException extends Throwable {
    private static final long serialVersionUID = 7018590964681478914L;

    public PlayerNotFoundException(String msg) {
        super(msg);
    }
    
}
