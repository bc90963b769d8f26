/*
 * Maps a Version to the MessageKey resolved for it.
 */
package app.dispatch2;

import app.ipc.MessageKey;
import app.ipc.Version;

public interface RequestResolver {
  MessageKey resolve(Version version);
}
