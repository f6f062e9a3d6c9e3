// Stand-in for androidx.core.util.Supplier: supplies one value.
package androidx.core.util;

public interface Supplier<T> {
    T get();
}
