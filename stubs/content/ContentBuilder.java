// Stand-in for AndroidX Core's ContentInfoCompat.BuilderCompat under the shrunk name
// content.ContentBuilder (not served by the registries here): builds the platform
// android.view.ContentInfo that a view receives.
package content;

import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public interface ContentBuilder {

    void setLinkUri(Uri linkUri);

    void setExtras(Bundle extras);

    ContentInfo build();
}
