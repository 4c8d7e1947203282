package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.widget.Toast;

public class Market42176 {

	public void runIntent(Context context) {
        final String url = context.getApplicationContext().getResources()
                .getString(R.string.Market42176_sublink);
        // Amazon builds need an app id taken from the link. Without one, only a short toast is
        // shown.
        if (MarketLinks.isAmazon()) {
            final String id = MarketLinks.getAmazonAppId(url);
            if (id.length() > 0) {
                MarketLinks.openMarketLink(context, "amzn://apps/" + id,
                        "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                final Toast toast = Toast.makeText(context,
                        R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (MarketLinks.isAlternateStore()) {
            final String pkg = MarketLinks.getAlternateStoreUrl(context, url);
            // A null or empty alternate-store link opens nothing and shows no message.
            if (pkg != null && !pkg.equals("")) {
                MarketLinks.openMarketLink(context, pkg, pkg);
            }
        } else {
            MarketLinks.openMarketLink(context, 
            		"market://" + url, 
                    url.startsWith("details?") || url.startsWith("developer?") ? 
	                            "http://play.google.com/store/apps/" + url
	                  : url.startsWith("dev?") ?
	                		  "https://play.google.com/store/apps/" + url
	                  : "http://play.google.com/store/" + url);
        }
	}
}
