/*
 * Normalizes one key=value string by URL-decoding it, HTML-unescaping it only if it contains
 * "&quot;", and then URL-encoding only the value. For example, "id=a%20b" decodes to "id=a b" and
 * returns "id=a+b".
 */
package com.zalnotra.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringEscapeUtils;

public class BreakUrlMachining {

    public static String machiningUrl(String breakurl) {
        // A null argument throws here; an empty one returns an empty string.
        if (breakurl.isEmpty()) {
            return "";
        }
        String jumpInfo = "";
        try {
            jumpInfo = URLDecoder.decode(breakurl);

            // Only unescapes HTML when "&quot;" is present, covering URLs passed in HTML-escaped
            // form.
            if (jumpInfo.contains("&quot;")) {
                jumpInfo = StringEscapeUtils.unescapeHtml4(jumpInfo);
            }

        } catch (Exception e1) {
            e1.printStackTrace();
            jumpInfo = "";
        }

        // The string must contain exactly one '=' with a non-empty value: "a=b=c" splits into
        // three parts and "a=" into one, and both return "".
        String[] split = jumpInfo.split("=");
        if (split.length == 2) {
            String encode = URLEncoder.encode(split[1]);

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(split[0]);
            stringBuffer.append("=");
            stringBuffer.append(encode);
            jumpInfo = stringBuffer.toString();
        } else {
            jumpInfo = "";
        }

        return jumpInfo;


    }
}
