// Stand-in for Kotlin's Unit (minified names as kotlinx.coroutines.a2.a calls them).
package e;

public final class m {
    public static final m a = new m();

    private m() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
