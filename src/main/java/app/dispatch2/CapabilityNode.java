/*
 * Links capability holders into a parent chain, so a node can resolve capabilities through its
 * ancestors and can fill in missing ones along that chain. Node identity depends only on the
 * descriptor.
 */
package app.dispatch2;

import format.Formatter2;

public final class CapabilityNode {

    public final FailureImpl descriptor;
    public CapabilityNode parent;
    public ClientCapabilities capabilities;

    public CapabilityNode(FailureImpl descriptor, ClientCapabilities clientCapabilities, CapabilityNode capabilityNode) {
        this.descriptor = descriptor;
        this.parent = capabilityNode;
        this.capabilities = clientCapabilities;
    }

    /**
     * Recurses to the parent first, so the non-null value nearest the root wins over this node's
     * own value.
     */
    public final ClientCapabilities findCapabilities() {
        CapabilityNode parent = this.parent;
        if( parent != null ) {
            ClientCapabilities parentCapability = parent.findCapabilities();
            if( parentCapability != null ) return parentCapability;
        }
        return capabilities;
    }

    /**
     * Sets a value only where none exists yet, then repeats up the chain. Existing values are
     * never replaced, and a null argument changes nothing.
     */
    public final void propagateCapabilities(ClientCapabilities capabilities) {
        if( this.capabilities == null && capabilities != null ) {
            this.capabilities = capabilities;
        }
        CapabilityNode parent = this.parent;
        if( parent == null ) return;
        parent.propagateCapabilities(capabilities);
    }

    @Override
    public final boolean equals(Object obj) {
        if(!(obj instanceof CapabilityNode)) return false;
        if( obj == this ) return true;
        FailureImpl descriptor1 = ((CapabilityNode) obj).descriptor;
        return kotlin.jvm.internal.Intrinsics.areEqual( descriptor, descriptor1);
    }

    @Override
    public final int hashCode() {
        return descriptor.hashCode();
    }

    @Override
    public final String toString() {
        return Formatter2.format(this, new Object[]{descriptor, findCapabilities()}, true);
    }
}
