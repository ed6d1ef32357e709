/*
 * Carries a request's outcome: d a result, a an error.
 */
package unnamed;

/** The answer that MainActivity's caller hands in: one result or one error a request. */
public interface kn0 {

    void d(Object result);

    void a(String code, String message, Object details);
}
