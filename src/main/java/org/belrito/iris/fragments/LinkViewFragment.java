/*
 * Shows a web page in a WebView inside a dialog fragment. The URL lives in the arguments, so a URL
 * given by setLink or setUrl before the view exists is loaded in onCreateView, while setUrl
 * afterwards also loads it at once. Non-web links with a host are offered to
 * HomeScreenActivity.handleDeepLink. The listener hears of the fragment's destruction.
 */
package org.belrito.iris.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.model.LinkBean;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.listeners.FragmentListener;

/**
 * Opens a web link inside the app. The URL is kept in the arguments under "url"; the listener,
 * if any, is told when the screen goes away. The page's links to the app itself are handed to the
 * home screen.
 */
public class LinkViewFragment extends BaseDialogFragment {

    public static final String TAG = "LinkViewFragment";

    private FragmentListener listener;
    private WebView webView;

    public void setLink(LinkBean.Link link) {
        // Replaces all arguments. setArguments cannot be called once the fragment's state is
        // saved.
        Bundle args = new Bundle();
        args.putString("url", link.getUrl());
        setArguments(args);
    }

    public void setListener(FragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Shows another URL, for example the link's URL with the login token filled in.
     */
    public void setUrl(String url) {
        // Keeping the new URL in the arguments makes a recreated view load it instead of the old
        // one.
        if (getArguments() != null) {
            getArguments().putString("url", url);
        }
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link to the app itself (not http(s), e.g. "close" or "favorites" as host) goes to
                // the home screen; one it does not know loads here as any other link.
                Uri uri = Uri.parse(url);
                return !"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())
                        && uri.getHost() != null && ((HomeScreenActivity) getActivity()).handleDeepLink(uri, getView());
            }
        });
        if (getArguments() != null && getArguments().getString("url") != null) {
            webView.loadUrl(getArguments().getString("url"));
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so that setUrl after the view is gone only updates the arguments.
        webView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is a plain field, so an instance recreated by the system has no listener to
        // tell.
        if (listener != null) {
            listener.onFragmentDismissed(this);
        }
    }
}
