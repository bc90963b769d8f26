// Stand-in for AndroidX Lifecycle's ViewModel under its shrunk name M_2 (not served by the
// registries here).
package androidx.lifecycle;

public abstract class M_2 {
}
