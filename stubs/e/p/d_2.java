// Stand-in for Kotlin's Continuation (minified names as kotlinx.coroutines.a2.a calls them).
package e.p;

public interface d_2 {
    /** Resumes with a result value, or an e.j failure. */
    void f(Object result);
}
