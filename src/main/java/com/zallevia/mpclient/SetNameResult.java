/*
 * Enumerates the possible results of setting a name: success or one of the rejection cases.
 */
package com.zallevia.mpclient;

public enum SetNameResult {
	SUCCESS, TOO_SHORT, TOO_LONG, BANNED_WORDS, EXISITNG
}
