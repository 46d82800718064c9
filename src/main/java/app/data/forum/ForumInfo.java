package app.data.forum;

/** The forum's settings (get_config). */
public class ForumInfo {
    /** Guests may search. */
    public boolean guestSearch;
    /** The forum tracks read and unread topics. */
    public boolean readStatus;
    /** Some forums are open to some members only. */
    public boolean accessRestricted;
}
