/*
 * Reads the fields of a received message by position, parsing numbers and unescaping text with
 * TextFilter.
 */
package com.zallevia.mpclient.net;

import com.shared.lib.util.TextFilter;

public class MessageParser {

    private String[] fields;

    public MessageParser(String[] fields) {

        this.fields = fields;
    }

    public static String unescape(String text) {

        return TextFilter.unescape(text);
    }

    public long getLong(int index) {

        return Long.valueOf(fields[index]);
    }

    public int getInt(int index) {

        return Integer.valueOf(fields[index]);
    }

    public String getString(int index) {

        String result = unescape(fields[index]);

        // The literal text null, after unescaping, stands for a null value.
        if (result.equals("null")) {

            return null;
        } else {

            return result;
        }
    }
}
