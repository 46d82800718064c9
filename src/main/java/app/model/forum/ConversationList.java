/*
 * Holds one page of Conversation objects, filled by getConversations.
 */
package app.model.forum;

import java.util.List;

/** One page of conversations. */
public class ConversationList {
    public List<Conversation> conversations;
}
