/*
 * Shared wildcard matcher: "*" with no suffix, which queries treat as any package.
 */
package app.discovery;

public abstract class PackageMatchers {
    public static final PackageMatcher ANY_PACKAGE = new PackageMatcher("*", null);
}
