// Stand-in for Kotlin's Result (minified names as kotlinx.coroutines.a2.a calls them): a result
// value is the value itself, or an e.j.Failure holding the throwable.
package e;

public final class i {
    public static final a e_4 = new a();

    private i() {
    }

    /** Wraps a value (or a failure made by e.j.a) as a result. */
    public static Object a(Object value) {
        return value;
    }

    /** The companion object. */
    public static final class a {
        private a() {
        }
    }
}
