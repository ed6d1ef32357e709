package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class xl0 {

    /** A map of the pairs, keys in the given order. */
    public static Map g0(ms0[] pairs) {
        Map map = new LinkedHashMap();
        for (ms0 pair : pairs) {
            map.put(pair.a, pair.b);
        }
        return map;
    }
}
