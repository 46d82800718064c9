package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.usa.latest.news.R;

import app.core.enums.BrowseMode;
import app.data.forum.ForumItem;
import app.forum.browse.ForumTopicFragment;
import app.service.ForumService;

/**
 * Lists the topics of module ARG_MODULE_ID that match ARG_SEARCH_QUERY (ForumTopicFragment in
 * Search mode); a picked topic opens on the forum's site.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {
    public ApplicationContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        appContext = (ApplicationContext) getApplicationContext();

        long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(query);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", BrowseMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.forum_search_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        ForumItem item = appContext.forumSession.selectedItem;
        appContext.openUrl(ForumService.getTopicUrl(appContext.forumService.getModule(moduleId), topicId,
                item.title, forumId, item.announcement));
    }
}
