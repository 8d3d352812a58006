// Stand-in for the Nativo SDK (an ad service): answers a section URL with one native ad built from that
// URL, and a blank or malformed section with a failure.
package net.nativo.sdk;

import android.content.Context;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

public class NativoSDK {
    private static NativoSDK instance;

    public interface NativoAdListener {
        void nativoAdResponseSuccess(List<NativoAdData> ads);

        void nativoAdResponseFailure(Exception e);
    }

    public static synchronized NativoSDK sharedInstance(Context context) {
        if (instance == null) {
            instance = new NativoSDK();
        }
        return instance;
    }

    /**
     * Answers synchronously with an ad built from the URL and makes no request, unlike Nativo,
     * which fetches ads from its servers.
     */
    public void adContentForSection(String sectionUrl, NativoAdListener listener) {
        Uri section = sectionUrl == null ? null : Uri.parse(sectionUrl.trim());
        if (section == null || section.getScheme() == null || section.getHost() == null) {
            listener.nativoAdResponseFailure(new IllegalArgumentException("Invalid section URL: " + sectionUrl));
            return;
        }
        NativoAdData ad = new NativoAdData();
        ad.isAdContentAvailable = true;
        ad.title = "Sponsored on " + section.getHost();
        ad.previewText = "Sponsored content for " + section.getPath();
        ad.previewImageURL = section.buildUpon().appendPath("nativo-preview.png").build().toString();
        ad.sponsoredArticleURL = section.buildUpon().appendPath("sponsored").build().toString();
        ad.authorName = section.getHost();
        listener.nativoAdResponseSuccess(Collections.singletonList(ad));
    }
}
