/*
 * One shared instance keeps the last URL, retry URL, web type and animation type of the root web
 * view, plus a pending flag. The setters replace null with an empty string or ignore it, so the
 * getters never return null.
 */
package net.pelvitec.sevenfw;

/**
 * Process-wide record of the root web view's last page, retry page, type and animation, from which
 * a paused or dropped view is rebuilt.
 */
public class WebViewHolder {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final WebViewHolder instance = new WebViewHolder();

    private String url = "";
    private String retryUrl = "";
    /**
     * These defaults hold until a setter runs with a non-null value.
     */
    private CustomRootWebView.WebType webType = CustomRootWebView.WebType.WEB_TYPE_FULL;
    private CustomRootWebView.AnimeType animeType = CustomRootWebView.AnimeType.WEB_ANIME_TYPE_NODE;
    private boolean pending;

    public static WebViewHolder getInstance() {
        return instance;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = (url != null) ? url : "";
    }

    public String getRetryUrl() {
        return retryUrl;
    }

    public void setRetryUrl(String retryUrl) {
        this.retryUrl = (retryUrl != null) ? retryUrl : "";
    }

    public CustomRootWebView.WebType getWebType() {
        return webType;
    }

    public void setWebType(CustomRootWebView.WebType type) {
        if (type != null) {
            webType = type;
        }
    }

    public CustomRootWebView.AnimeType getAnimeType() {
        return animeType;
    }

    public void setAnimeType(CustomRootWebView.AnimeType type) {
        if (type != null) {
            animeType = type;
        }
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
