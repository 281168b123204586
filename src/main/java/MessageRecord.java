// A cached message.

public class MessageRecord {
    /**
     * Matched against AppConfig.contactIds when unread messages are counted.
     */
    protected String contactId;
    protected String body;
    protected boolean read;
    protected boolean incoming;
  }
