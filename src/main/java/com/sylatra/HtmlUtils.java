/*
 * String helpers for building line-separated text or HTML and for splitting a query string into a
 * map.
 */
package com.sylatra;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class HtmlUtils {
    /**
     * Appends only when the builder already holds text, so a separator never ends up at the start.
     * The content argument itself is not checked.
     */
    public static void appendIfNotEmpty(StringBuilder builder, CharSequence content) {
        if (!TextUtils.isEmpty(builder)) {
            builder.append(content);
        }
    }

    public static void appendLineBreak(StringBuilder builder) {
        appendIfNotEmpty(builder, "<br/>");
    }

    public static void appendNewline(StringBuilder builder) {
        appendIfNotEmpty(builder, "\n");
    }

    /**
     * Splits on '&' and then at the first '='. Pairs with no '=' or an empty key are skipped, a
     * later key overwrites an earlier one, and nothing is URL-decoded. For example
     * "a=1&=2&b&a=x=y" gives {a: "x=y"}.
     */
    public static Map parseQuery(String query) {
        Map parameters = new HashMap<String, String>();
        for (String keyValue: query.split("&")) {
            int pos = keyValue.indexOf("=");
            if (pos > 0) {
                parameters.put(keyValue.substring(0, pos), keyValue.substring(pos + 1));
            }
        }
        return parameters;
    }

    public static String trimOrNull(String string) {
        return string != null? string.trim(): null;
    }
}
