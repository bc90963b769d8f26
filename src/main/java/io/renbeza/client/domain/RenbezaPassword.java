package io.renbeza.client.domain;

/**
 * A password held as an int array.
 * <br/>
 * Its string form is always empty, so the password never shows up in text.
 */
public abstract sealed class RenbezaPassword permits EncryptedPassword, LateEncryptedPassword {

    public final int[] password;

    public RenbezaPassword(final int[] password) {
        // Held by reference. The LateEncryptedPassword copy constructor passes a separate copy for
        // this reason.
        this.password = password;
    }

    public final int[] getPassword() {
        return password;
    }
    @Override
    public final String toString() {
        // Final, so no subclass can print the password.
        return "";
    }

}
