/*
 * Opens the store page named by the Market42176_sublink string resource in whichever store
 * MarketLinks reports, building a store-specific pair of URLs and handing them to
 * MarketLinks.openMarketLink; when no usable link can be built it shows a toast or does nothing.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.widget.Toast;

public class Market42176 {

	public void runIntent(Context context) {
        final String sublink = context.getApplicationContext().getResources()
                .getString(R.string.Market42176_sublink);
        if (MarketLinks.isAmazon()) {
            final String id = MarketLinks.getAmazonAppId(sublink);
            // An empty id means no app id could be taken from the sublink, so the user gets a
            // toast instead of a link.
            if (id.length() > 0) {
                MarketLinks.openMarketLink(context, "amzn://apps/" + id,
                        "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context,
                        R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAlternateStore()) {
            final String storeUrl = MarketLinks.getAlternateStoreUrl(context, sublink);
            // A null or empty URL ends here silently, with no toast, unlike the branch above.
            if (storeUrl != null && !storeUrl.equals("")) {
                MarketLinks.openMarketLink(context, storeUrl, storeUrl);
            }
        } else {
            MarketLinks.openMarketLink(context, 
            		"market://" + sublink, 
                    sublink.startsWith("details?") || sublink.startsWith("developer?") ? 
	                            "http://play.google.com/store/apps/" + sublink
	                  : sublink.startsWith("dev?") ?
	                		  "https://play.google.com/store/apps/" + sublink
	                  : "http://play.google.com/store/" + sublink);
        }
	}
}
