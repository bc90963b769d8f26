// Stand-in for AndroidX ProfileInstaller's DiagnosticsCallback under the shrunk name
// profile.InstallCallback (not served by the registries here).
package profile;

public interface InstallCallback {

    void onDiagnostic();

    void onResult(int code, Object data);
}
