/*
 * Anything kept in a list that reports a long identifier through getId.
 */
package com.zallevia.mpclient.list;

public interface ListEntry {

    long getId();
}
