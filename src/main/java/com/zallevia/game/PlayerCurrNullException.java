package com.zallevia.game;

/**
 * Extends Throwable directly, so it is checked and sits outside the Exception hierarchy.
 * placeWhite() passes it to the uncaught-exception handler instead of throwing.
 */
public class PlayerCurrNullException extends Throwable {
    private static final long serialVersionUID = 6276938491768539129L;
    public PlayerCurrNullException(String msg) {
        super(msg);
    }
    
}
