/*
 * Immutable data for one chat log row; every field is set once in the constructor.
 */
package talvator.Slate_Chat;

/**
 * One row of the chat log. isCot rows use the card layout; the pane passes true for the user's
 * own lines.
 */
public class ChatMessage {
    /**
     * Held as display text; nothing here parses it.
     */
    public final String time;
    public final String sender;
    public final String body;
    /** True when the text holds the user's own nick. */
    public final boolean mentioned;
    public final boolean isCot;

    public ChatMessage(String time, String sender, String body, boolean mentioned, boolean isCot) {
        this.time = time;
        this.sender = sender;
        this.body = body;
        this.mentioned = mentioned;
        this.isCot = isCot;
    }
}
