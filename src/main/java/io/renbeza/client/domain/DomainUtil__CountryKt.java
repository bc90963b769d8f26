package io.renbeza.client.domain;

final class DomainUtil__CountryKt {

    private DomainUtil__CountryKt() {
    }

    // Extension

    public static final boolean digitsOnly(CharSequence $receiver) {
        // An empty sequence returns true, and a null receiver throws. Character.isDigit also
        // accepts non-ASCII digits, so "١٢" passes while "12a" fails at index 2.
        int length = $receiver.length();
        int index = 0;
        // Walks the sequence by code point, so supplementary characters are checked as one digit.
        while (index < length) {
            int codePoint = Character.codePointAt($receiver, index);
            if (!Character.isDigit(codePoint)) {
                return false;
            }
            index += Character.charCount(codePoint);
        }
        return true;
    }

}
