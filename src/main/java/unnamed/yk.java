package unnamed;

import java.util.Collections;
import java.util.List;

public final class yk {

    /** A List of the one item. */
    public static List t(Object item) {
        return Collections.singletonList(item);
    }
}
