// Stand-in for AndroidX Activity's ActivityResultRegistry under its shrunk name n_2 (not served by
// the registries here): its maps of request codes, keys, callbacks and pending results.
package androidx.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class n_2 {

    /** Keys by request code. */
    public final LinkedHashMap a = new LinkedHashMap();
    /** Request codes by key. */
    public final LinkedHashMap b = new LinkedHashMap();
    /** Lifecycle containers by key. */
    public final LinkedHashMap c = new LinkedHashMap();
    /** Keys whose launch is under way. */
    public final ArrayList d = new ArrayList();
    /** Callbacks and contracts by key. */
    public final LinkedHashMap e = new LinkedHashMap();
    /** Parsed results waiting for their callback, by key. */
    public final LinkedHashMap f = new LinkedHashMap();
    /** Raw results waiting for their callback, by key. */
    public final Bundle g_2 = new Bundle();
}
