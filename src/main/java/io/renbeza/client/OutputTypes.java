/*
 * Provides five named OutputType constants, four producing String and one producing
 * PersistableBundle, each labelled by its toString. None of them converts anything: outputFrom
 * returns null when given no Output and throws IllegalStateException for any non-null Output. The
 * flags, options and serializer arguments are ignored.
 */
package io.renbeza.client;

import android.os.PersistableBundle;

public final class OutputTypes {
    /**
     * Each constant is an anonymous subclass that does not override equals, so two constants are
     * equal only when they are the same reference.
     */
    public static final OutputType<String> JSON = new OutputType<String>() {
        @Override
        public String outputFrom(Output output, Integer flags, Integer options, String serializer) {
            // A non-null output fails with a message such as "!out:json", built from this
            // constant's toString.
            if (output != null) throw new IllegalStateException("!" + this);
            return null;
        }

        @Override
        public String toString() {
            return "out:json";
        }
    };
    public static final OutputType<String> CSV = new OutputType<String>() {
        @Override
        public String outputFrom(Output output, Integer flags, Integer options, String serializer) {
            if (output != null) throw new IllegalStateException("!" + this);
            return null;
        }

        @Override
        public String toString() {
            return "out:csv";
        }
    };
    public static final OutputType<String> STRING = new OutputType<String>() {
        @Override
        public String outputFrom(Output output, Integer flags, Integer options, String serializer) {
            if (output != null) throw new IllegalStateException("!" + this);
            return null;
        }

        @Override
        public String toString() {
            return "out:string";
        }
    };
    public static final OutputType<String> SHORT_STRING = new OutputType<String>() {
        @Override
        public String outputFrom(Output output, Integer flags, Integer options, String serializer) {
            if (output != null) throw new IllegalStateException("!" + this);
            return null;
        }

        @Override
        public String toString() {
            return "out:short-string";
        }
    };
    /**
     * This constant's result type is android.os.PersistableBundle but, like the string constants,
     * it only ever returns null.
     */
    public static final OutputType<PersistableBundle> BUNDLE = new OutputType<PersistableBundle>() {
        @Override
        public PersistableBundle outputFrom(Output output, Integer flags, Integer options, String serializer) {
            if (output != null) throw new IllegalStateException("!" + this);
            return null;
        }

        @Override
        public String toString() {
            return "out:bundle";
        }
    };

    /**
     * INSTANCE uses the implicit public constructor; the constants are static, so reading them
     * needs no instance.
     */
    public static final OutputTypes INSTANCE = new OutputTypes();
}
