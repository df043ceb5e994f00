/*
 * Callers set the link and the forceRefresh flag. onCreateView builds a WebView with JavaScript
 * enabled, clears its cache when forceRefresh is set, and loads the link through reload. Loads
 * started by this class go through loadUrl, which shows the progress bar, and the WebViewClient
 * hides the bar when a page finishes. The view references are dropped in onDestroyView, so the
 * methods that use them do nothing until the view is built again.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrito.android.umslibrary.model.LinkBean;

/**
 * The web view landing page: shows the URL of its link in a WebView, with a progress indicator
 * while a page loads.
 */
public class WebViewFragment extends Fragment {

    public static final String TAG = "WebViewFragment";

    /**
     * setLink and setLandingPageLink only store the link; loadLandingPage stores it and loads it.
     */
    private LinkBean.Link link;
    private boolean forceRefresh;
    private int navigationState;
    /**
     * Null outside the view's lifetime, so every use checks for null first.
     */
    private WebView webView;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient also keeps link navigation inside this WebView instead of
        // handing the URLs to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This fires for every page that finishes. The bar is shown again only through
                // loadUrl, not for pages reached by tapping links.
                setLoading(false);
            }
        });
        progressBar = new ProgressBar(inflater.getContext());
        layout.addView(webView);
        // Added after the WebView, so the bar is drawn on top of it, centred.
        layout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The flag is read once for each view creation; clearCache(true) also deletes the cached
        // files on disk.
        if (forceRefresh) {
            webView.clearCache(true);
        }
        // When no link has been set, reload loads nothing and the WebView stays blank.
        reload();
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these makes later calls do nothing instead of touching a WebView whose view has
        // been destroyed.
        webView = null;
        progressBar = null;
    }

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    public void setLandingPageLink(LinkBean.Link link) {
        setLink(link);
    }

    /**
     * With true the cached pages are dropped before the first load.
     */
    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    /**
     * 101 when the user is back on the landing page, 100 when the services start again.
     */
    public void setNavigationState(int navigationState) {
        this.navigationState = navigationState;
    }

    /**
     * The URL of the link this page shows.
     */
    public String getUrl() {
        return link != null ? link.getUrl() : null;
    }

    /**
     * The URL loaded in the WebView, or the link's URL before anything loaded.
     */
    public String getCurrentUrl() {
        return webView != null && webView.getUrl() != null ? webView.getUrl() : getUrl();
    }

    public String getTitle() {
        // Null while there is no view.
        return webView != null ? webView.getTitle() : null;
    }

    public void loadLandingPage(LinkBean.Link link) {
        setLink(link);
        // Without a view only the link is stored; onCreateView loads it when the view is built.
        reload();
    }

    public void loadUrl(String url) {
        // With no view, the URL is dropped, not queued for later.
        if (webView != null) {
            setLoading(true);
            webView.loadUrl(url);
        }
    }

    /**
     * Loads the link's URL again.
     */
    public void reload() {
        // A null or empty URL loads nothing.
        if (!TextUtils.isEmpty(getUrl())) {
            loadUrl(getUrl());
        }
    }

    public void reloadPage() {
        reload();
    }

    /**
     * Reloads the page currently shown.
     */
    public void refreshPage() {
        if (webView != null) {
            // This reloads whatever the WebView shows now, which may be a different page after
            // navigation; reload loads the link's URL instead.
            webView.reload();
        }
    }

    /**
     * Goes back in the WebView's history; false when there is nothing to go back to.
     */
    public boolean handleBackNavigation() {
        // Returning false leaves the back press for the caller to handle.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void setLoading(boolean loading) {
        setProgressVisible(loading);
    }

    public void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            // GONE means the hidden bar takes up no space in the layout.
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setViewVisibility(int visibility) {
        if (webView != null) {
            webView.setVisibility(visibility);
        }
    }
}
