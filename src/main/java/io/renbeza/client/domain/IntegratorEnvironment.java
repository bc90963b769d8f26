/*
 * Holds an integrator's description and normalized app id, with one nested subclass each for Java,
 * Kotlin and Xamarin. Each subclass passes its description together with a name supplier to
 * ClientUtil.ifNotAvailable before calling the base constructor. The one-argument Java and Kotlin
 * constructors use the shared HardwareAppId, so their app id becomes "androidId". Equality
 * requires the same runtime class, an identical app id and a case-insensitive description match,
 * and hashCode lowercases the description to agree with that.
 */
package io.renbeza.client.domain;

import io.renbeza.client.ClientUtil;

import java.util.Locale;
import java.util.Objects;

import text.BinaryFormat;

public abstract class IntegratorEnvironment {

    /**
     * The integrator specification for Java environments.
     */
    public static final class JavaEnvironment extends IntegratorEnvironment {

        @SuppressWarnings("unused")
        public JavaEnvironment(final String description) {
            // Passing the shared HardwareAppId makes the stored app id its string form,
            // "androidId".
            this(description, HardwareAppId);
        }

        @SuppressWarnings("unused")
        public JavaEnvironment() {
            // The null description goes to ClientUtil.ifNotAvailable together with the JavaAppName
            // supplier.
            this(null);
        }

        public JavaEnvironment(final String description, final Object appId) {
            // JavaAppName's invoke returns "java", which is the supplier handed over with the
            // description.
            super(ClientUtil.ifNotAvailable(description, JavaAppName.INSTANCE), appId);
        }

    }

    /**
     * The integrator specification for Kotlin environments.
     */
    public static final class KotlinEnvironment extends IntegratorEnvironment {

        @SuppressWarnings("unused")
        public KotlinEnvironment(final String description) {
            this(description, HardwareAppId);
        }

        public KotlinEnvironment() {
            this(null);
        }

        @SuppressWarnings("unused")
        public KotlinEnvironment(final String description, final Object appId) {
            // KotlinAppName supplies "kotlin" to ClientUtil.ifNotAvailable alongside the given
            // description.
            super(ClientUtil.ifNotAvailable(description, KotlinAppName.INSTANCE), appId);
        }

    }

    /** The integrator specification for Xamarin environments. */
    public static final class XamarinEnvironment extends IntegratorEnvironment {

        public XamarinEnvironment(final String description, final Object appId) {
            // Unlike Java and Kotlin, Xamarin has only this constructor, so the caller always
            // gives the app id.
            super(ClientUtil.ifNotAvailable(description, XamarinAppName.INSTANCE), appId);
        }

    }

    /** Placeholder app id whose string form is the Android id key. */
    public static final class HardwareAppId {

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public String toString() {
            return "androidId";
        }

    }

    /**
     * Same text as HardwareAppId.toString().
     */
    static public final String ANDROID_ID = "androidId";

    /**
     * Shared instance used as the app id by the one-argument Java and Kotlin constructors.
     */
    static public final IntegratorEnvironment.HardwareAppId HardwareAppId = new IntegratorEnvironment.HardwareAppId();

    public final String appId;

    public final String description;

    /**
     * @param description the description of this environment.
     * @param appId       the app id; its trimmed string form is used, or null when that is blank.
     */
    public IntegratorEnvironment(final String description, final Object appId) {
        this.description = description;
        // A null appId stays null here without toString being called, so the stored appId is also
        // null.
        final String appIdString = appId != null ? appId.toString() : null;
        final String trimmed = appIdString != null ? BinaryFormat.trim(appIdString).toString() : null;
        // A string that is blank after trimming is stored as null, so toString never has to print
        // an empty id.
        this.appId = trimmed == null || BinaryFormat.isBlank(trimmed) ? null : trimmed;
    }

    @Override
    public boolean equals(final Object o) {
        //CSOFF: EqualsAvoidNull
        //CSOFF: HiddenField
        if (this == o) return true;
        // Comparing getClass means a JavaEnvironment never equals a KotlinEnvironment, even when
        // both fields match.
        if (o == null || getClass() != o.getClass()) return false;
        final IntegratorEnvironment that = (IntegratorEnvironment) o;
        // App ids compare exactly and null-safely, while descriptions ignore case, so "Java"
        // equals "java".
        return Objects.equals(appId, that.appId)
                && description.equalsIgnoreCase(that.description);
        //CSON: EqualsAvoidNull
        //CSON: HiddenField
    }

    public final String getAppId() {
        return appId;
    }

    public final String getDescription() {
        return description;
    }

    @Override
    public int hashCode() {
        // The class and the Locale.US lowercase description are hashed to stay in line with the
        // class check and the case-insensitive description check in equals.
        return Objects.hash(getClass(), appId, description.toLowerCase(Locale.US));
    }

    @Override
    public String toString() {
        // With app id "x1" and description "java" this gives "x1 java", and with a null app id it
        // gives just "java".
        return appId == null || BinaryFormat.isBlank(appId) ? description : appId + " " + description;
    }

}
