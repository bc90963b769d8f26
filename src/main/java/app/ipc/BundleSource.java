/*
 * Anything named that can turn itself into a PersistableBundle for sending.
 */
package app.ipc;

import android.os.PersistableBundle;

import client.internal.Named;

public interface BundleSource extends Named
{

   public PersistableBundle toBundle();
}
