/*
 * Records the id and name of the thread that constructs it, whether that id equals the number held
 * by MainThread.mainHandler, and a flag supplied by the caller.
 */
package app.dispatch2;

import io.renbeza.client.meta.CallbackStat;
import text.Strings;

public final class ThreadSnapshot implements CallbackStat.Thread {
    public final boolean unexpected;
    public final long id;
    public final String name;
    public final boolean main;

    public ThreadSnapshot(boolean unexpected) {
        this.unexpected = unexpected;
        Thread thread = Thread.currentThread();
        this.id = thread.getId();
        this.name = thread.getName();
        MainThread mainThread = MainThread.instance;
        // Computed once in the constructor, so a snapshot keeps describing the thread that created
        // it even when read from another thread.
        this.main = this.id == ((Number) ((kotlin.Lazy) MainThread.mainHandler).getValue()).longValue();
    }

    @Override
    public final long getId() {
        return this.id;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final boolean getMain() {
        return this.main;
    }

    @Override
    public final boolean getUnexpected() {
        return this.unexpected;
    }

    @Override
    public final int hashCode() {
        // Hashing on id alone stays consistent with equals, which also compares name and
        // unexpected but not main.
        return Long.hashCode(this.id);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ThreadSnapshot)) {
            return false;
        }
        if (other == this) {
            return true;
        }
        ThreadSnapshot threadSnapshot = (ThreadSnapshot) other;
        if (this.id != threadSnapshot.id || !kotlin.jvm.internal.Intrinsics.areEqual(this.name, threadSnapshot.name) || this.unexpected != threadSnapshot.unexpected) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        String str = this.id + "=" + this.name;
        // Plain "id=name", with "!" appended through Strings.withSuffix when the thread is the
        // main one or is marked unexpected.
        if (this.unexpected || this.main) {
            return Strings.withSuffix(str, "!");
        }
        return str;
    }
}
