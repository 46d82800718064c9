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
 * Starts a private conversation (recipient, subject, text) in module ARG_MODULE_ID; sending sets
 * result 1 and closes the screen.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText recipient;
    public EditText subject;
    public EditText text;
    public ForumActionTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.forum_new_conversation);

        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        recipient = (EditText) findViewById(R.id.recipient);
        subject = (EditText) findViewById(R.id.subject);
        text = (EditText) findViewById(R.id.text);

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    public void send() {
        final String to = recipient.getText().toString().trim();
        final String s = subject.getText().toString().trim();
        if (TextUtils.isEmpty(to)) {
            Toast.makeText(this, R.string.forum_recipient_required, Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(s)) {
            Toast.makeText(this, R.string.forum_subject_required, Toast.LENGTH_LONG).show();
            return;
        }
        if (task == null || task.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
            final String body = text.getText().toString();
            task = new ForumActionTask(this) {
                @Override
                ForumService.ActionResult send() throws Exception {
                    return appContext.forumService.newConversation(moduleId, to, s, body);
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
