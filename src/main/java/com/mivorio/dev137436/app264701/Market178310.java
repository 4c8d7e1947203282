package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.widget.Toast;

public class Market178310 {

	// Runs the market Intent for the current Android Device
	public void runIntent(Context context) {
		// Every branch below is driven by this sublink; for Google Play, its prefix picks the web
		// address form.
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market178310_sublink);
		// ********
		// ******** YOU CAN EDIT THE CODE BELOW THIS LINE
		// ********

		
		if (MarketLinks.isAmazon()) {
			//Amazon link
			String amazonId = MarketLinks.getAmazonAppId(sublink);
			// An empty Amazon id shows a toast instead of opening anything.
			if (amazonId.length() > 0) {
				MarketLinks.openMarketLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinks.isAlternateStore()) {
			//alternative store link
			String url = MarketLinks.getAlternateStoreUrl(context, sublink);
			// A null or empty alternate store URL does nothing, with no message to the user.
			if (url != null && !url.equals(""))  {
				MarketLinks.openMarketLink(context, url, url);
			}
		} else {
			//Google Play link - default
			if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
				//link to app
				MarketLinks.openMarketLink(context, "market://" + sublink, "http://play.google.com/store/apps/" + sublink);
			} else if (sublink.startsWith("dev?")) {
				//link to developer
				MarketLinks.openMarketLink(context, "market://" + sublink, "https://play.google.com/store/apps/" + sublink);
			} else {
				//for other stuff, use old link format
				MarketLinks.openMarketLink(context, "market://" + sublink, "http://play.google.com/store/" + sublink);
			}
		}
		// ********
		// ******** YOU CAN EDIT THE CODE ABOVE THIS LINE
		// ********
	}
}
