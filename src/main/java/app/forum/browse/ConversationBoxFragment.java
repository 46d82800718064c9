/*
 * Shows a paged list of forum conversations for one module and lets the user open one, refresh the
 * list or start a new one. A background load task fetches page `page + 1`, and on success appends
 * it to the adapter and advances `page`. A scroll listener starts the next task once the last row
 * is visible, as long as the previous task has finished and more pages are expected. Refresh and a
 * result from the new-conversation screen both reset `page`, `hasMore`, the adapter and the
 * loading footer before loading again. The fields outlive the view, so when the view is rebuilt
 * the existing adapter is rebound instead of fetching again.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.usa.latest.news.R;

import app.service.ForumService;
import app.common.BaseAsyncTask;
import app.common.MenuIconTinter;
import app.model.forum.Conversation;
import app.model.forum.ConversationList;
import app.data.forum.ForumModule;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.DimenUtils;
import app.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ConversationBoxFragment extends Fragment {
    public ApplicationContext appContext;
    public ForumModule module;
    /**
     * -1 means no page has been loaded yet. Each load asks for `page + 1`, so the first request is
     * page 0.
     */
    public int page = -1;
    /**
     * Any page that returns fewer than this many conversations ends paging.
     */
    public int pageSize = 20;
    /**
     * Cleared once a page comes back shorter than pageSize. A refresh, or a reload after a new
     * conversation, sets it back to true.
     */
    public boolean hasMore = true;

    public long moduleId;
    /**
     * Set in onAttach from the host activity.
     */
    public OnConversationSelectedListener listener;
    public ConversationAdapter adapter;

    /**
     * The scroll listener does not start a task while this is true. onPostExecute resets it to
     * false after a successful load.
     */
    public boolean loading = false;
    /**
     * Null means nothing has been requested yet. onActivityCreated uses this to decide between
     * starting the first load and rebinding the existing adapter.
     */
    public ConversationLoadTask loadTask;
    public ListView listView;
    public TextView emptyView;
    public View footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_conversation_box, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        // Any exception during setup is logged, and the remaining setup steps are skipped.
        try {
            // Set up actionbar
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            // Bundle.getLong returns 0 when the argument is missing.
            this.moduleId = getArguments().getLong("ARG_MODULE_ID");
            // appContext is assigned in onCreate, which runs before this method.
            this.module = this.appContext.forumService.getModule(this.moduleId);

            this.emptyView = (TextView) view.findViewById(R.id.empty);
            // The empty view and the list both stay hidden until a load result or a rebind decides
            // which one to show.
            this.emptyView.setVisibility(View.GONE);
            if (this.appContext.themeManager.isDarkTheme()) {
                this.emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                this.emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            this.listView = (ListView) view.findViewById(R.id.list);
            this.listView.setVisibility(View.GONE);

            // Header spacer as tall as the action bar
            View v = new View(getActivity());
            // The height is the action bar height plus 2dp in pixels. For example, if the action
            // bar is 112px and dpToPx gives 4px, the spacer is 116px.
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimenUtils.dpToPx(this.appContext, 2.0F)));
            v.setMinimumHeight(getActionBarHeight());
            v.setClickable(true);
            // The header takes list position 0, so every adapter index is the list position minus
            // one.
            this.listView.addHeaderView(v);

            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position still counts the header row; openConversation subtracts it.
                    openConversation(position);
                }
            });

            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last visible row is the last row, header and footer included.
                    // Example: with 1 header, 20 items and 1 footer there are 22 rows, so
                    // firstVisibleItem 15 plus 7 visible rows reaches 22 and triggers a load.
                    if (hasMore && visibleItemCount > 0 && (totalItemCount > 0) && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                        // Requiring a finished task keeps requests from overlapping. A null task
                        // means the first load has not been started, and onActivityCreated starts
                        // that one.
                        if (!loading && loadTask != null && loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                            loadTask = new ConversationLoadTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // If paging had already ended before the view was rebuilt, no footer is added.
            if (this.hasMore) {
                this.footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, this.listView, false);
                // Clickable like the spacer header, so its taps do not reach the item click listener.
                this.footerView.setClickable(true);
                this.listView.addFooterView(this.footerView);
            }


            // A non-null task means this instance already loaded data before its view was rebuilt.
            // The adapter is reattached to the new list instead of fetching again. If the task is
            // still running, its onPostExecute binds the adapter.
            if (this.loadTask != null) {
                if (this.loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                    if (this.adapter != null) {
                        if (this.adapter.getCount() > 0) {
                            this.listView.setAdapter(this.adapter);
                            this.listView.setVisibility(View.VISIBLE);
                            this.emptyView.setVisibility(View.GONE);
                        } else {
                            this.listView.setAdapter(this.adapter);
                            this.listView.setVisibility(View.GONE);
                            this.emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A null adapter after a finished task means the first load failed, so the
                        // empty view is shown.
                        this.listView.setAdapter(this.adapter);
                        this.listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return;
    }

    public final void openConversation(int position) {
        // Subtracts one for the spacer header.
        Conversation item = this.adapter.getItem(position - 1);

        // The session is updated before the listener runs, so whatever the listener shows can read
        // the chosen conversation.
        this.appContext.forumSession.currentConversation = item;
        this.listener.onConversationSelected(this.moduleId, item.id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8 is the request code used when the new-conversation screen is opened. Only
        // RESULT_FIRST_USER triggers a reload.
        if (requestCode == 8) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                if (this.adapter != null) {
                    this.adapter.clear();
                    this.adapter.notifyDataSetChanged();
                    this.listView.setVisibility(View.GONE);
                    this.emptyView.setVisibility(View.GONE);
                }
                // Same reset as refresh: the next task asks for page 0. The footer is re-added
                // only if an earlier short page removed it, so it is never added twice.
                this.page = -1;
                if (this.listView.getFooterViewsCount() == 0) this.listView.addFooterView(this.footerView);
                this.hasMore = true;
                this.loadTask = new ConversationLoadTask();
                this.loadTask.execute();
            }
        }
    }

    /**
     * Stored in each row's tag, so findViewById runs only when a row is first inflated.
     */
    public class ConversationViewHolder {
        public TextView title;
        public TextView author;
        public SimpleDraweeView avatar;
        public TextView content;
        public TextView time;
    }

    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * doInBackground fetches `page + 1`, and onPostExecute updates the adapter, paging state and
     * views.
     */
    public class ConversationLoadTask extends BaseAsyncTask<Void, Void, ForumService.PagedResult<ConversationList>> {

        public ConversationLoadTask() {
        }

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public ForumService.PagedResult<ConversationList> doInBackground(Void... params) {
            try {
                // `page` is read here but only incremented in onPostExecute after a successful
                // result. A failed fetch therefore leaves it unchanged, and the next attempt asks
                // for the same page.
                int iPage = page + 1;
                return appContext.forumService.getConversations(moduleId, iPage, pageSize);
            } catch (Exception e) {
                ErrorLogger.log(e);
                // A null result sends onPostExecute down its error branch with the standard
                // message.
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ForumService.PagedResult<ConversationList> result) {
            // If the fragment is no longer attached, nothing is updated and `page` stays as it
            // was.
            if (!isAdded())
                return;

            if (result != null && result.success && result.data != null && (result.data.conversations != null) && result.data.conversations.size() >= 0) {
                page++;
                // The first successful load creates the adapter around the returned list, and
                // later loads append to it. The card layout chosen by theme is the one getView
                // inflates.
                if (ConversationBoxFragment.this.adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        ConversationBoxFragment.this.adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        ConversationBoxFragment.this.adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    ConversationBoxFragment.this.listView.setAdapter(ConversationBoxFragment.this.adapter);
                } else {
                    ConversationBoxFragment.this.adapter.addAll(result.data.conversations);
                    // After the view is rebuilt, the new ListView may not have an adapter yet.
                    if (ConversationBoxFragment.this.listView.getAdapter() == null) {
                        ConversationBoxFragment.this.listView.setAdapter(ConversationBoxFragment.this.adapter);
                    }
                }

                // Example with pageSize 20: a page of 13 sets this to false, which removes the
                // footer and stops scroll loads. A full page of 20 allows another request; if that
                // one returns 0, paging stops then.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // Jumps to the first item only for page 0, so appended pages keep the current
                // scroll position.
                if (page == 0)
                    listView.setSelectionAfterHeaderView();

                loading = false;

                fadeOutProgress();
            } else {
                // Conversations already loaded stay visible, so a scroll can ask for the page again.
                listView.setVisibility(adapter != null && adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
                emptyView.setVisibility(adapter != null && adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                String message;
                // Uses the server's message when it is non-empty, otherwise a generic error
                // string.
                if (result != null && result.message != null && result.message.length() > 0)
                    message = result.message;
                else
                    message = getString(R.string.standard_error_message);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
            fadeOutProgress();
        }
    }

    /**
     * `items` is the same list passed to ArrayAdapter, so addAll and clear made through the
     * adapter are seen by getView.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public ApplicationContext appContext;
        public List<Conversation> items;
        public int layoutResId;
        public LayoutInflater inflater;

        public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> objects, int _layoutResId) {
            super(context, textViewResourceId, objects);
            // The application context supplies the theme manager and the inflater, so the cast
            // requires it to be an ApplicationContext.
            appContext = (ApplicationContext) context.getApplicationContext();
            this.items = objects;
            layoutResId = _layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            try {
                ConversationViewHolder holder = null;
                if (v == null) {
                    v = inflater.inflate(layoutResId, null, false);
                    holder = new ConversationViewHolder();
                    holder.author = (TextView) v.findViewById(R.id.conversationauthor);
                    holder.time = (TextView) v.findViewById(R.id.conversationtime);
                    holder.title = (TextView) v.findViewById(R.id.conversationtitle);
                    holder.content = (TextView) v.findViewById(R.id.shortcontent);
                    holder.avatar = (SimpleDraweeView) v.findViewById(R.id.usericon);
                    v.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) v.getTag();
                }

                // The holder is reused for recycled rows, so every field below is set on each call
                // to overwrite the previous row's values.
                final Conversation item = items.get(position);

                String iconUrl = null;
                String username = null;
                // participants is keyed by participant id, and the author is looked up by
                // authorId. icon_url is read as a String, and username as bytes decoded with the
                // platform default charset.
                if (item.participants != null) {
                    if (item.participants.containsKey(item.authorId)) {
                        HashMap<String, Object> participant = item.participants.get(item.authorId);
                        if (participant.containsKey("icon_url"))
                            iconUrl = (String) participant.get("icon_url");
                        if (participant.containsKey("username"))
                            username = new String((byte[]) participant.get("username"));
                    }
                }

                if (iconUrl != null && iconUrl.length() > 0) {
                    Uri uri = Uri.parse(iconUrl);
                    AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
                    builder.setAutoPlayAnimations(true);
                    // Passing the old controller lets the drawee view reuse it when a recycled row
                    // gets a new image.
                    builder.setOldController(holder.avatar.getController());
                    AbstractDraweeController controller = builder.build();
                    holder.avatar.setController(controller);
                } else {
                    // The themed default avatar also replaces an image left over from a recycled
                    // row.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.avatar.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatar.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // Falls back to the raw author id when no username was found.
                if (username == null)
                    username = item.authorId;
                holder.author.setText(username);

                if (item.date != null) {
                    holder.time.setVisibility(View.VISIBLE);
                    // Items from today show only the time; older items show the date. Both use the
                    // device's time zone.
                    if (DateUtils.isSameDay(item.date, new Date())) {
                        holder.time.setText(DateUtils.formatTime(appContext, item.date, TimeZone
                                .getDefault()));
                    } else {
                        holder.time.setText(DateUtils.formatDate(appContext, item.date, TimeZone
                                .getDefault()));
                    }
                } else {
                    holder.time.setVisibility(View.VISIBLE);
                    // Clears the text a recycled row may still show.
                    holder.time.setText("");
                }

                if (appContext.themeManager.isDarkTheme()) {
                    holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.time.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.content.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.time.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.content.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // An empty or missing title hides the title view.
                if (item.title != null && item.title.length() > 0) {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(item.title);
                } else {
                    holder.title.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return v;
        }
    }

    /**
     * View animations do not change visibility, so without this listener the bar would be drawn
     * again once the fade finishes.
     */
    public class ProgressFadeListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar _progressBar) {
            super();
            progressBar = _progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    public final void fadeOutProgress() {
        try {
            // Skips the fade when the view is gone, for example after the view has been destroyed.
            if (getView() == null)
                return;
            final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            anim.setAnimationListener(new ProgressFadeListener(progressBar));
            progressBar.startAnimation(anim);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void showProgressBar() {
        try {
            // getView() can be null here, in which case the exception is caught and logged.
            final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnConversationSelectedListener. If it does not,
            // attaching fails with a ClassCastException.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the framework to call onCreateOptionsMenu and onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
        // Must be set here because onActivityCreated and the load task both use it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            MenuItem newCnv = menu.findItem(R.id.menu_new_conversation);

            // A white action bar gets grey icons and every other color gets white icons, so the
            // icons contrast with the bar.
            if (ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refresh, R.color.grey600);
                newCnv.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newCnv, R.color.grey600);
            } else {
                refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refresh, R.color.white);
                newCnv.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newCnv, R.color.white);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_refresh) {
            // A refresh while a task is running is ignored, which keeps two loads from appending
            // to the same list.
            if (this.loadTask == null || this.loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                if (this.adapter != null) {
                    this.adapter.clear();
                    this.adapter.notifyDataSetChanged();
                    this.listView.setVisibility(View.GONE);
                    this.emptyView.setVisibility(View.GONE);
                }
                this.page = -1;
                if (this.listView.getFooterViewsCount() == 0) this.listView.addFooterView(this.footerView);
                this.hasMore = true;
                this.loadTask = new ConversationLoadTask();
                this.loadTask.execute();
            }


        } else if (itemId == R.id.menu_new_conversation) {
            // A user who is not signed in goes to the sign-in screen, started without a result.
            // Otherwise the new-conversation screen opens with request code 8, which
            // onActivityResult checks.
            if (!this.module.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", this.moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                intent.putExtra("ARG_MODULE_ID", this.moduleId);
                getActivity().startActivityForResult(intent, 8);
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        setMenuVisibility(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the theme's actionBarSize attribute in pixels, or -1 if it does not resolve. recycle
     * frees the TypedArray after the single read.
     */
    public int getActionBarHeight() {
        // Calculate ActionBar height
        int actionBarSize = 0;
        TypedValue typedValue = new TypedValue();
        int[] attrs = {R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, attrs);
        actionBarSize = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarSize;
    }

}
