package unnamed;

/** A pair. */
public final class ms0 {

    public final Object a;

    public final Object b;

    public ms0(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
