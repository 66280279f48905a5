package app.text;

import android.support.v4.app.Fragment;

public class Strings {

    public static String concatWithObject(String prefix, Fragment object, String postfix) {
        return prefix + object + postfix;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Returns the builder's entire contents, not just the newly formatted text.
     */
    public static String appendFormat(String format, Object[] args, StringBuilder sb) {
        sb.append(String.format(format, args));
        return sb.toString();
    }

    public static StringBuilder startBuilder(String s) {
        return new StringBuilder().append(s);
    }

    /**
     * Mutates both builders: value goes onto part, then part's whole text onto target. Returns a new
     * builder holding only next.
     */
    public static StringBuilder appendPair(StringBuilder part, String value, StringBuilder target, String next) {
        part.append(value);
        target.append(part.toString());
        return new StringBuilder().append(next);
    }
}
