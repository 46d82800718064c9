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
import app.util.ErrorLogger;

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
    public SendTask task;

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
        String to = recipient.getText().toString().trim();
        String s = subject.getText().toString().trim();
        if (TextUtils.isEmpty(to)) {
            Toast.makeText(this, R.string.forum_recipient_required, Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(s)) {
            Toast.makeText(this, R.string.forum_subject_required, Toast.LENGTH_LONG).show();
            return;
        }
        if (task == null || task.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
            task = new SendTask(to, s, text.getText().toString());
            task.execute();
        }
    }

    public class SendTask extends BaseAsyncTask<Void, Void, ForumService.ActionResult> {
        public String to;
        public String subject;
        public String text;

        public SendTask(String to, String subject, String text) {
            this.to = to;
            this.subject = subject;
            this.text = text;
        }

        @Override
        public ForumService.ActionResult doInBackground(Void... params) {
            try {
                return appContext.forumService.newConversation(moduleId, to, subject, text);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result) {
            if (result != null && result.success) {
                setResult(1);
                finish();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumNewConversationActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumNewConversationActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
