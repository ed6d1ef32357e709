package unnamed;

public final class sc1 {

    /** The index of the last '.' in the name, -1 when there is none. */
    public static int i0(String name) {
        return name.lastIndexOf('.');
    }
}
