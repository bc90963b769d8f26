/*
 * Static helpers that build client errors and messages tagged with the integrator environment,
 * collect the types of a class assignable to an interface, and pick the first granted privilege.
 * createError and prefixPlatform handle Maui and Xamarin specially and fall back to
 * ClientSupport.environmentName for every other environment; the other helpers stand alone.
 */
package app.dispatch2;

import client.internal.ClientSupport;
import text.Strings;
import io.renbeza.client.CapabilitiesUtil;
import io.renbeza.client.Privileges;
import io.renbeza.client.RequestUtil;
import io.renbeza.client.domain.IntegratorEnvironment;
import io.renbeza.client.domain.MauiEnvironment;

import java.util.LinkedHashSet;
import java.util.Locale;

public abstract class RenbezaUtils {

    /**
     * One shared instance holding null in both positions.
     */
    public static final kotlin.Pair EMPTY_PAIR = new kotlin.Pair(null, null);

    /**
     * Matches any single character that is not an ASCII letter or digit, so replacing all matches
     * keeps only letters and digits.
     */
    public static final kotlin.text.Regex ALPHANUMERIC_FILTER = new kotlin.text.Regex("[^a-zA-Z0-9]");

    /**
     * Matches any character outside ASCII letters, digits and the symbols * + . / = - _ and
     * backslash; the doubled backslashes in the Java literal become the regex escapes for the
     * hyphen and the backslash.
     */
    public static final kotlin.text.Regex SAFE_CHARS_FILTER = new kotlin.text.Regex("[^a-zA-Z0-9*+./=\\-_\\\\]");

    public static final PrivilegeConstant createError(IntegratorEnvironment clientEnvironment, Integer code, String message, Integer statusCode, Throwable cause) {

        if (clientEnvironment instanceof MauiEnvironment) {
            // Maui and Xamarin get a RequestFailure with a fixed name, which must be a
            // PrivilegeConstant subtype to fit the return type; other environments get a plain
            // PrivilegeConstant named by environmentName.
            return new RequestFailure("Maui", code, message, statusCode, cause);
        }

        if (clientEnvironment instanceof IntegratorEnvironment.XamarinEnvironment) {
            return new RequestFailure("Xamarin", code, message, statusCode, cause);
        }

        String environmentName = ClientSupport.environmentName(clientEnvironment);
        return new PrivilegeConstant(environmentName, code, message, statusCode, cause);
    }

    public static final String prefixPlatform(IntegratorEnvironment clientEnvironment, String message) {
        // Only Maui and Xamarin messages are ever prefixed; any other environment, including null,
        // returns the message unchanged.
        if (!(clientEnvironment instanceof MauiEnvironment) && !(clientEnvironment instanceof IntegratorEnvironment.XamarinEnvironment)) {
            return message;
        }

        // prepend the capitalized environment name, unless already present
        String environmentName = ClientSupport.environmentName(clientEnvironment);
        // The check ignores case, so a message that already names the environment in any casing is
        // left as it is.
        if (kotlin.text.StringsKt.contains(message, environmentName, true)) {
            return message;
        }

        // The capitalized name is joined with no separator, so name n and message m give
        // capitalize(n) immediately followed by m.
        return Strings.concat(RequestUtil.capitalize(environmentName, Locale.US), message);
    }

    // Adds clazz and its supertypes that are assignable to the interface anchor, walking interfaces and superclasses.
    public static final void collectInterfaces(Class anchor, Class clazz, LinkedHashSet interfaces) {

        // clazz itself is added when it is assignable and anchor is an interface; with a class
        // anchor the walk still recurses but adds nothing.
        if (anchor.isAssignableFrom(clazz)) {
            if (anchor.isInterface()) {
                interfaces.add(clazz);
            }
        }

        for (Class interfaceValue : clazz.getInterfaces()) {
            // Skipping types already in the set avoids walking a shared superinterface twice;
            // types that were never added, such as non-assignable ones, can be visited again.
            boolean contained = kotlin.collections.CollectionsKt.contains(interfaces, interfaceValue);
            if (!contained) {
                collectInterfaces(anchor, interfaceValue, interfaces);
            }
        }

        Class superClass = clazz.getSuperclass();
        if ((superClass != null) && !kotlin.collections.CollectionsKt.contains(interfaces, superClass)) {
            collectInterfaces(anchor, superClass, interfaces);
        }
    }

    /**
     * Returns the first given privilege which the client has access to, if any was granted.
     * 
     * @return the first privilege granted, or null;
     */
    public static final Privileges firstGranted(RenbezaClient client, Privileges... privil) {
        // CapabilitiesUtil.contains decides access for each candidate in argument order; an empty
        // argument list, or no granted privilege, falls through to null.
        for (Privileges targ : privil) {
            boolean hasAccess = CapabilitiesUtil.contains(client, targ);
            if (hasAccess) {
                return targ;
            }
        }

        return null;
    }
}
