/*
 * Builds ACTION_VIEW intents for store and web links and starts them. openMarketLink tries the
 * store app's uri first and falls back to the browser, while the Amazon and alternate-store
 * helpers give fixed answers in this build.
 */
package com.mivorio.dev137436.app264701;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links. This build is for Google Play: it is neither an Amazon build nor one for an
 * alternate store.
 */
public final class MarketLinks {
    private MarketLinks() {
    }

    public static boolean isAmazon() {
        return false;
    }

    public static boolean isAlternateStore() {
        return false;
    }

    /**
     * The Amazon form of an app link: "details?id=PKG" gives "android?p=PKG". Any other sublink
     * gives an empty string.
     */
    public static String getAmazonAppId(String sublink) {
        // Uses the text after the "details?id=" prefix as it stands, without checking it.
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring("details?id=".length()) : "";
    }

    /**
     * The alternate store's URL for a sublink; this build has no alternate store, so null.
     */
    public static String getAlternateStoreUrl(Context context, String sublink) {
        // Callers must check for null before they use the result as a URL.
        return null;
    }

    /**
     * Opens the store app's uri (market:// or amzn://); when no app takes it, opens the web URL.
     */
    public static void openMarketLink(Context context, String marketUri, String webUrl) {
        try {
            open(context, marketUri);
        } catch (ActivityNotFoundException e) {
            // An ActivityNotFoundException from the browser attempt goes on to the caller.
            openInBrowser(context, webUrl);
        }
    }

    /**
     * Throws ActivityNotFoundException when no browser takes the URL.
     */
    public static void openInBrowser(Context context, String url) {
        open(context, url);
    }

    private static void open(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // FLAG_ACTIVITY_NEW_TASK lets these links start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
