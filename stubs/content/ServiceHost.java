// Stand-in for AndroidX Core's ContentInfoCompat.BuilderCompatImpl (the builder used below API 31)
// under the shrunk name content.ServiceHost (not served by the registries here): collects the
// clip, source, link and extras and builds the platform android.view.ContentInfo from them.
package content;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public final class ServiceHost implements ContentBuilder {
    public ClipData clip;
    public int source;
    public Uri linkUri;
    public Bundle extras;

    @Override
    public void setLinkUri(Uri linkUri) {
        this.linkUri = linkUri;
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public ContentInfo build() {
        return new ContentInfo.Builder(clip, source).setLinkUri(linkUri).setExtras(extras).build();
    }
}
