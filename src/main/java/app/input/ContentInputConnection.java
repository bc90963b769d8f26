/*
 * Wraps an InputConnection so that rich content an IME commits through commitContent goes to the
 * editor first. The InputContentInfo is boxed in nested ConfigFactory payloads, read permission is
 * requested when the grant flag is set, and the content URI is turned into a one-item ClipData. A
 * version-specific ContentBuilder receives the clip, the link URI and the extras: ConfigFactory on
 * API 31 and up, ServiceHost below. CallbackEvent.dispatch then hands the built result to the
 * editor. Apart from a failed permission request, the wrapped connection is reached only when that
 * dispatch returns something non-null.
 */
package app.input;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import app.bundle.LogIdCallback;
import common.ConfigFactory;
import compat.CallbackEvent;
import content.ContentBuilder;
import content.ServiceHost;
import editor.EditorHost;

public final class ContentInputConnection extends InputConnectionWrapper {
    public final EditorHost host;

    public ContentInputConnection(InputConnection ic, EditorHost host) {
        super(ic, false);
        this.host = host;
    }

    @Override // android.view.inputmethod.InputConnectionWrapper, android.view.inputmethod.InputConnection
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // The InputContentInfo ends up as the payload of the inner ConfigFactory, which is why
        // later steps read payload.payload.
        ConfigFactory contentInfo = inputContentInfo == null ? null : new ConfigFactory(7, new ConfigFactory(6, inputContentInfo));

        LogIdCallback editor = (LogIdCallback) host.editor;
        Bundle bundle = opts;
        // Flag bit 1: the IME asks for read permission on the content URI.
        if ((flags & 1) != 0) {
            try {
                ((InputContentInfo) ((ConfigFactory) contentInfo.payload).payload).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                // When the grant fails, the call passes the original arguments to the wrapped
                // connection, and the editor is never offered the content.
                return super.commitContent(inputContentInfo, flags, opts);
            }
            InputContentInfo grantedInfo = (InputContentInfo) ((ConfigFactory) contentInfo.payload).payload;
            if (opts == null) {
                bundle = new Bundle();
            } else {
                // The Bundle copy constructor makes a new bundle, so adding the info key below
                // leaves the caller's opts untouched.
                bundle = new Bundle(opts);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", grantedInfo);
        }
        InputContentInfo info = (InputContentInfo) ((ConfigFactory) contentInfo.payload).payload;
        ClipData clipData = new ClipData(info.getDescription(), new ClipData.Item(info.getContentUri()));

        ContentBuilder builder;
        // Both branches get the same clip and source value, and later calls go through the
        // ContentBuilder interface, so setLinkUri and setExtras apply to either builder.
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new ConfigFactory(clipData, 2);
        } else {
            ServiceHost legacyBuilder = new ServiceHost();
            builder = legacyBuilder;
            legacyBuilder.clip = clipData;
            legacyBuilder.source = 2;
        }
        builder.setLinkUri(info.getLinkUri());
        builder.setExtras(bundle);

        // A null dispatch result counts as consumed and returns true without calling super; any
        // other result falls through to the wrapped connection's own commitContent.
        return CallbackEvent.dispatch(editor, builder.build()) == null || super.commitContent(inputContentInfo, flags, opts);
    }
}
