package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringJoiner;

public final class me {

    /** The items' strings joined with the separator, between prefix and postfix when they are given. */
    public static String N(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Object transform, int mask) {
        StringJoiner joiner = new StringJoiner(separator, prefix == null ? "" : prefix, postfix == null ? "" : postfix);
        for (Object item : items) {
            joiner.add(String.valueOf(item));
        }
        return joiner.toString();
    }

    /** The distinct items, in their first order. */
    public static List X(List list) {
        return new ArrayList(new LinkedHashSet(list));
    }

    /** The last item. */
    public static Object O(List list) {
        return list.get(list.size() - 1);
    }
}
