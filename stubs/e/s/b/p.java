// Stand-in for Kotlin's two-argument function type (minified names as kotlinx.coroutines.a2.a uses it).
package e.s.b;

public interface p {
    Object d(Object first, Object second);
}
