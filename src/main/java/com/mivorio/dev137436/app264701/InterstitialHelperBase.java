/*
 * Base for interstitial ad helpers that holds a caller's action back until the moment chosen by
 * getState: before showing, right after show, on dismissal, or on dismissal or finish. show stores
 * the action and runs it at once when the ad can't be shown. Subclasses report closing through
 * onDismissed and onFinished, and each path calls AdManager.refresh. Static state also tracks
 * audio: the receiver added by registerReceiver records the current item from a paused-state
 * broadcast while awaitingItem is set.
 */
package com.mivorio.dev137436.app264701;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	static Context appContext;
	private static AudioServiceReceiver receiver;
	/**
	 * Stays stored until the trigger for the current state fires, then runs once and is cleared.
	 */
	private Runnable pendingAction;
	boolean ready = true;
	static boolean awaitingItem;
	static boolean paused;
	static AudioItem currentItem;

	static void registerReceiver(Context context) {
		if (receiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app264701.broadcast.STATE_CHANGED");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        receiver = new AudioServiceReceiver();
	        context.registerReceiver(receiver, filter);
		}
	}

	static void unregisterReceiver(Context context) {
		if (receiver != null) {
	        try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
	        receiver = null;
		}
	}

	protected abstract boolean isLoaded();
	protected abstract boolean shouldShow(Activity activity);
	protected abstract boolean canShow(Activity activity);
	protected abstract void load();
	//one of the AdState values, telling when the pending action runs
	protected abstract int getState();
	protected void onHidden() {
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * Returns whether the ad can show. With BEFORE_SHOW the action runs first, and because
	 * runPendingAction clears it, the later check cannot run it a second time.
	 */
	public final boolean show(Activity activity, Runnable action) {
		pendingAction = action;
		if (getState() == AdState.BEFORE_SHOW) {
			runPendingAction();
			AdManager.refresh();
		}
		boolean canShow = canShow(activity);
		if (!canShow || getState() == AdState.AFTER_SHOW) {
			runPendingAction();
			AdManager.refresh();
		}
		return canShow;
	}

	protected final void onDismissed() {
		if (getState() == AdState.ON_DISMISS || getState() == AdState.ON_DISMISS_OR_FINISH) {
			runPendingAction();
		}
		AdManager.refresh();
	}

	protected final void onFinished() {
		if (getState() == AdState.ON_DISMISS_OR_FINISH) {
			runPendingAction();
		}
		AdManager.refresh();
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.mivorio.dev137436.app264701.broadcast.STATE_CHANGED".equals(intent.getAction())) {
	    		String stateName = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.STATE");
	    		// valueOf throws if the extra is missing or names no PlaybackState constant.
	    		AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch(playbackState) {
					case Paused:
						// Only the first paused broadcast after awaitingItem is set captures the
						// item, because the flag is then cleared.
						if (awaitingItem) {
				    		currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app264701.extra.CURRENT_ITEM");
					        awaitingItem = false;
						}
						break;
				}
			}
		}
	}
}
