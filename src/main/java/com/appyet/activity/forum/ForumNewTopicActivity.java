package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.usa.latest.news.R;

import app.common.BaseAsyncTask;
import app.service.ForumService;

/**
 * Posts a new topic (subject and text) to the forum ARG_FORUM_ID of module ARG_MODULE_ID; an empty
 * subject is refused before sending. Posting sets result 1 and closes the screen.
 */
public class ForumNewTopicActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public EditText subject;
    public EditText text;
    public ForumActionTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_topic);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.forum_new_thread);

        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        subject = (EditText) findViewById(R.id.subject);
        text = (EditText) findViewById(R.id.text);

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
    }

    public void post() {
        final String s = subject.getText().toString().trim();
        if (TextUtils.isEmpty(s)) {
            Toast.makeText(this, R.string.forum_subject_required, Toast.LENGTH_LONG).show();
            return;
        }
        if (task == null || task.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
            final String body = text.getText().toString();
            task = new ForumActionTask(this) {
                @Override
                ForumService.ActionResult send() throws Exception {
                    return appContext.forumService.newTopic(moduleId, forumId, s, body);
                }

                @Override
                void onSuccess() {
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
            };
            task.execute();
        }
    }
}
