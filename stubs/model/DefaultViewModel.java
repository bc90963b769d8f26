// Stand-in for an AndroidX view model with no state (not served by the registries here), under the
// shrunk name model.DefaultViewModel.
package model;

import androidx.lifecycle.M_2;

public class DefaultViewModel extends M_2 {
}
