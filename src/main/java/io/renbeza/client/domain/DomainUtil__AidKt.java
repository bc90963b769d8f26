/*
 * Component accessors that destructure an Aid, in order, into its AID string, name and scheme.
 */
package io.renbeza.client.domain;

final class DomainUtil__AidKt {

    private DomainUtil__AidKt() {
    }

    // Extension

    public static final String component1(Aid $this) {
        return $this.getAid();
    }

    public static final String component2(Aid $this) {
        return $this.getName();
    }

    public static final String component3(Aid $this) {
        return $this.getScheme();
    }

}
