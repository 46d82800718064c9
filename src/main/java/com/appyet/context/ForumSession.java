/*
 * Two plain public fields with no synchronisation, copying or clearing here; each screen sets or
 * reads them directly.
 */
package com.appyet.context;

import app.data.forum.ForumItem;
import app.model.forum.Conversation;

/** What the forum screens hand to the screen they open. */
public class ForumSession {
    public ForumItem selectedItem;
    public Conversation currentConversation;
}
