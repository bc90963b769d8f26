// Stand-in for AndroidX Lifecycle's ViewModelProvider.Factory under its shrunk name P_2 (not served
// by the registries here).
package androidx.lifecycle;

public interface P_2 {

    /** Creates the view model of modelClass. */
    M_2 c(Class modelClass);
}
