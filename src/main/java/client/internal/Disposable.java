package client.internal;

/**
 * Represents an object that has a disposed state.
 */
public interface Disposable {

    /**
     * Returns true if this object is disposed.
     *
     * @return true if this object is disposed
     */
    public boolean getDisposed();

}
