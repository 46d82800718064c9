/*
 * Holds the signed-in user's id and name; ForumModule.isSignedIn tests for it.
 */
package app.data.forum;

/** The signed-in user. */
public class UserInfo {
    public String userId;
    public String userName;
}
