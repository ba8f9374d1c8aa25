// Stand-in for Kotlin's one-argument function type (minified names as kotlinx.coroutines.a2.a uses it).
package e.s.b;

public interface l {
    Object b(Object argument);
}
