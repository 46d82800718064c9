package com.appyet.activity.forum;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.usa.latest.news.R;

import app.common.BaseAsyncTask;
import app.service.ForumService;
import app.util.ErrorLogger;

/**
 * Sends one forum action of a screen in the background. On success onSuccess runs; otherwise the
 * server's message, or the standard error when there is none, is shown.
 */
abstract class ForumActionTask extends BaseAsyncTask<Void, Void, ForumService.ActionResult> {
    private final Activity activity;

    ForumActionTask(Activity activity) {
        this.activity = activity;
    }

    abstract ForumService.ActionResult send() throws Exception;

    abstract void onSuccess();

    @Override
    public ForumService.ActionResult doInBackground(Void... params) {
        try {
            return send();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    @Override
    public void onPostExecute(ForumService.ActionResult result) {
        if (result != null && result.success) {
            onSuccess();
        } else if (result != null && !TextUtils.isEmpty(result.message)) {
            Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, R.string.standard_error_message, Toast.LENGTH_LONG).show();
        }
    }
}
