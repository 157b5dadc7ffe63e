/*
 * Joins numbers and escaped text into one message with ":" between fields; each append adds the
 * value and a trailing separator, and build cuts the last one off. E.g.
 * append(5).appendEscaped("ab") holds "5:ab:" and builds "5:ab".
 */
package com.zallevia.mpclient.net;

import com.shared.lib.util.TextFilter;

public class MessageBuilder {

    private String buffer = "";

    /**
     * Add a ":" at the end.
     */
    private void appendSeparator() {
        buffer += ":";
    }

    public MessageBuilder append(long num) {

        buffer += num;
        appendSeparator();

        return this;
    }

    public MessageBuilder appendEscaped(String text) {

        String escapedText = TextFilter.escape(text);
        buffer += escapedText;
        appendSeparator();

        return this;
    }

    /**
     * At least one append is needed, since on an empty buffer the end index is -1 and substring
     * throws.
     */
    public String build() {

        // remove last ":"
        return buffer.substring(0, buffer.length() - 1);
    }

    @Override
    public String toString() {

        return build();
    }
}
