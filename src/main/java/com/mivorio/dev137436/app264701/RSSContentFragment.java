/*
 * newInstance puts the page's strings and the flag into the fragment's arguments, and onCreateView
 * reads them back under the same keys. Because the values live in the arguments, they are still
 * there when the framework recreates the fragment.
 */
package com.mivorio.dev137436.app264701;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One pager page: an item's title, its date and its content. With openLinkInApp the web view
 * loads the item's link instead of its content.
 */
public class RSSContentFragment extends Fragment {

    public static RSSContentFragment newInstance(String title, String link, String content, String date,
                                                 boolean openLinkInApp) {
        Bundle args = new Bundle();
        // These keys must match the ones onCreateView reads.
        args.putString("TITLE", title);
        args.putString("LINK", link);
        args.putString("CONTENT", content);
        args.putString("DATE", date);
        args.putBoolean("OPEN_LINK_IN_APP", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.rss_content_title)).setText(args.getString("TITLE"));
        ((TextView) view.findViewById(R.id.rss_content_date)).setText(args.getString("DATE"));

        // The layout's rss_content_web view must be an ExtendedWebView, or this cast fails.
        ExtendedWebView webView = (ExtendedWebView) view.findViewById(R.id.rss_content_web);
        String link = args.getString("LINK");
        // A null or empty link falls back to showing the content, even when openLinkInApp is set.
        if (args.getBoolean("OPEN_LINK_IN_APP") && link != null && !link.equals("")) {
            // Pages the link leads to stay in this web view.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(link);
        } else {
            // The link is the base URL, so relative links and images in the content resolve
            // against the item's page; a null link gives no base.
            webView.loadDataWithBaseURL(link, args.getString("CONTENT"), "text/html", "UTF-8", null);
        }
        return view;
    }
}
