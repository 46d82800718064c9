/*
 * Checks that a freshly started MainActivity lists the articles stored for the first feed of
 * module 1. Three items are inserted before launch, and the test waits for the list to bind. It
 * then reads the row titles and checks the toolbar title, the count and the order.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.usa.latest.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsFirstModuleArticles() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        Feed feed = app.database.getFeedsByModule(1L).get(0);
        for (int i = 0; i < 3; i++) {
            FeedItem item = new FeedItem();
            item.setFeed(feed);
            item.setGuid("g" + i);
            item.setTitle("Stored article " + i);
            // Each item is one minute newer than the one before, so article 2 has the latest date
            // and is expected first in the list.
            item.setPubDate(new Date(1700000000000L + i * 60000L));
            app.database.insertFeedItem(item);
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.feeditem_recycler);
        // More than three children are awaited although only three articles exist, so at least one
        // row without a title view is expected; the loop below skips it.
        Wait.until(() -> list.getAdapter() != null && list.getChildCount() > 3);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.feeditem_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        assertEquals("Top News", activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, titles.size());
        assertTrue(titles.get(0), titles.get(0).equals("Stored article 2"));
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
