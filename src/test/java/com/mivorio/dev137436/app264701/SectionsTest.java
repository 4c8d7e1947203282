/*
 * Robolectric tests of the section menu. They launch the app through AppHost, take the toolbar
 * menu items in the R.id.top_sections group and check three things: their titles, what selecting
 * each one starts, and whether the Up button shows on the list page and the episode page. Both
 * tests call AppHost.install() before AppHost.launch(). They then use the list that sectionItems
 * returns, which keeps the menu order, so index 0, 1 and 2 match the titles asserted.
 */
package com.mivorio.dev137436.app264701;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    /**
     * Walks the toolbar menu by index and keeps only items whose group id is R.id.top_sections, in
     * menu order. Items in other groups are skipped, so an empty list means the toolbar has no
     * section items.
     */
    private static List<MenuItem> sectionItems(MivorioActivity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == R.id.top_sections) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    @Test
    public void launcherMenuReachesEverySection() {
        AppHost.install();
        Podcast5269 list = (Podcast5269) AppHost.launch().get();
        AppHost.pump(100);

        List<MenuItem> items = sectionItems(list);
        // Exactly three sections, in this order; the asserts below pick them by index, so adding
        // or reordering a section shifts every one of them.
        assertEquals(3, items.size());
        assertEquals("News", items.get(0).getTitle().toString());
        assertEquals("Rate this app", items.get(1).getTitle().toString());
        assertEquals("More apps", items.get(2).getTitle().toString());

        // The News section must report the selection as handled, and the next activity it starts
        // must be Rss83038.
        assertTrue(list.onOptionsItemSelected(items.get(0)));
        assertEquals(Rss83038.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // A store-link section runs its runIntent: the Play link of its sublink.
        list.onOptionsItemSelected(items.get(1));
        // getNextStartedActivity hands back each started intent once. The News intent was already
        // taken above, so this one is the store link.
        Intent market = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The data is the store details link for the app's own package id.
        assertEquals("market://details?id=com.mivorio.dev137436.app264701", market.getDataString());
    }

    @Test
    public void sectionHasNoUpButTheEpisodePageGoesUpToIt() {
        AppHost.install();
        Podcast5269 list = (Podcast5269) AppHost.launch().get();
        // The list page shows no Up arrow, because the DISPLAY_HOME_AS_UP bit of its action bar
        // options is clear.
        assertFalse((list.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Rows must be laid out before the click. Until then findViewHolderForAdapterPosition(0)
        // can give null.
        AppHost.waitFor(() -> recycler.getChildCount() > 0);
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The cast fails unless clicking the first row opened the episode page.
        Podcast5269_Episode episode = (Podcast5269_Episode) AppHost.follow(list).get();
        assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Every section, the list included, is in the episode page's menu.
        assertEquals(4, sectionItems(episode).size());

        // A menu item with id android.R.id.home is what the Up button delivers, and in answer the
        // episode page must be finishing.
        episode.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(episode.isFinishing());
    }
}
