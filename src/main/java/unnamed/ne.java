package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ne {

    /** The array as a List. */
    public static List H(Object[] array) {
        return Arrays.asList(array);
    }
}
