// Stand-in for Nativo's NativoAdData (an ad service): one native ad.
package net.nativo.sdk;

public class NativoAdData {
    public boolean isAdContentAvailable;
    public String title;
    public String previewText;
    public String previewImageURL;
    public String sponsoredArticleURL;
    public String authorName;
}
