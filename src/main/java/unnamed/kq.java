package unnamed;

import java.util.Collections;
import java.util.List;

public final class kq {

    /** The empty List. */
    public static final List a = Collections.emptyList();
}
