/*
 * Holds the settings and the cached contact, message and divert data as static fields, and
 * persists the settings through a config RecordTable keyed by numeric strings. loadSettings reads
 * the settings back, but when the version entry under key "4" is not "3.8" it deletes every record
 * store and writes the current values as defaults. saveSettings writes all of them back. The
 * contact vectors are parallel and are read or changed under statusLock, and countUnreadPerContact
 * derives unreadCounts from messages. handleCorruptedSession marks the settings invalid, wipes all
 * stores and sends the exit command to the controller.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

public class AppConfig {
    protected static String loginRequired = "true";
    protected static String userPhone = "+1";
    protected static String userPassword = "";
    /**
     * Counts down from -1. nextContactKey lowers it by one for each new key and saves it under key
     * "3".
     */
    private static int lastContactKey = -1;
    protected static String nickname = "";
    protected static String contactsSyncKey = "0";
    protected static String divertAddresses = "";
    protected static String epochDate = "2004/01/01 00:00:00";
    protected static boolean debugMode = false;
    protected static boolean imAutoRefresh = true;
    protected static String pollSeconds = "30";
	/**
	 * Derived from pollSeconds in loadSettings and never saved itself. The default is 30 seconds.
	 */
	protected static long pollIntervalMs = 30000L;
    protected static boolean messageAutoRefresh = true;
    protected static String refreshMinutes = "5";
    /**
     * Derived from refreshMinutes in loadSettings. 300000 ms is the default of 5 minutes.
     */
    protected static long refreshIntervalMs = 300000L;
    protected static boolean offline = false;
    protected static String serverHost = "203.0.113.1";
    protected static String lastImKey = "";
    /**
     * Set by RecordTable when a record store is full; the controller shows its alert and clears it.
     */
    protected static boolean memoryLow = false;
    
    protected static Integer contactsLock = new Integer (0); // Lock for the contact table
    protected static Integer statusLock = new Integer (0); // Lock for the contact status vectors

    // Contact list members
    protected static Vector contactIds = new Vector (25);
    /**
     * Runs parallel to contactIds, as do onlineFlags and unreadCounts: index i of each describes
     * the same contact. onlineFlags holds "1" for online, and unreadCounts holds decimal count
     * strings.
     */
    protected static Vector contactNames = new Vector (25);
    protected static Vector onlineFlags = new Vector (25);
    protected static Vector unreadCounts = new Vector (25);

    // Cached messages
    protected static Vector messages = new Vector (20);

    // Divert channels
    protected static Vector divertIds = new Vector (3);
    /**
     * Parallel to divertIds, with one label per divert ID.
     */
    protected static Vector divertLabels = new Vector (3);

    /**
     * Null means nothing has been loaded yet, which makes isStale return true.
     */
    protected static Date lastLoadTime = null;

protected static void loadSettings () {
      RecordTable settingsTable = null;

      // Reset first, so a table without key "6" leaves it at "true".
      loginRequired = "true";
      
      settingsTable = RecordTable.createConfigTable ();
      // The fallback text never equals "3.8", so a missing version entry also takes the reset
      // path.
      if (settingsTable.getValueOr ("4", "not founded!").equals ("3.8") == false) {
          // Stored settings are missing or from another version: reset the stores and write defaults
          settingsTable.closeStore ();
          // The store is closed first because deleteRecordStore fails on an open store, and
          // clearRecordStores ignores that failure.
          AppConfig.clearRecordStores ();
          
          settingsTable.openStore ();
          // The defaults are the current field values, written together with the version marker
          // "3.8" so that the next load reads them.
          saveSettings ();
          
    	  settingsTable.closeStore ();
    	  return;
      }
      loginRequired = settingsTable.getValueOr("6", loginRequired);
      userPhone = settingsTable.getValueOr("1", userPhone);
      userPassword = settingsTable.getValueOr("2", userPassword);
      // A missing key yields -1. The stored text must be a decimal integer, or parseInt throws.
      lastContactKey = Integer.parseInt (settingsTable.getValueOr("3", "-1"));
      nickname = settingsTable.getValueOr("5", nickname);
      contactsSyncKey = settingsTable.getValueOr("8", contactsSyncKey);
      divertAddresses = settingsTable.getValueOr("15", divertAddresses);
      // Any stored text other than "true" reads as false.
      debugMode = settingsTable.getValueOr("10", (debugMode ? "true" : "false")).equals("true");
      imAutoRefresh = settingsTable.getValueOr ("11", (imAutoRefresh ? "true" : "false")).equals ("true");
      pollSeconds = settingsTable.getValueOr("12", pollSeconds);
      pollIntervalMs = Long.parseLong (pollSeconds);
	  // Converts seconds to milliseconds with a floor: "30" gives 30000, while "1" gives max(2000,
	  // 1000) = 2000.
	  pollIntervalMs = Math.max (2000, pollIntervalMs * 1000); // At least 2 seconds
      messageAutoRefresh = settingsTable.getValueOr("13", (messageAutoRefresh ? "true" : "false")).equals ("true");
      refreshMinutes = settingsTable.getValueOr("14", refreshMinutes);
      refreshIntervalMs = Long.parseLong (refreshMinutes);
      // Converts minutes to milliseconds: "5" gives 300000, while "0" gives max(10000, 0) = 10000.
      refreshIntervalMs = Math.max (10000, refreshIntervalMs * 60000); // At least 10 seconds
      
	  serverHost = settingsTable.getValueOr("16", serverHost);
	  
	  lastImKey = settingsTable.getValueOr("9", lastImKey);
      
      settingsTable.closeStore ();
  }

  /**
   * Writes every persisted field under the same keys that loadSettings reads, and always returns
   * true. The millisecond intervals are not stored, since loadSettings derives them from the text
   * fields.
   */
  protected static boolean saveSettings () {
      RecordTable settingsTable = RecordTable.createConfigTable ();

      settingsTable.upsertEntry ("4", "3.8");
      settingsTable.upsertEntry ("6", loginRequired);
      settingsTable.upsertEntry ("1", userPhone);
      settingsTable.upsertEntry ("2", userPassword);
      settingsTable.upsertEntry ("3", Integer.toString (lastContactKey));
      settingsTable.upsertEntry ("5", nickname);
      settingsTable.upsertEntry ("8", contactsSyncKey);
      settingsTable.upsertEntry ("15", divertAddresses);
      settingsTable.upsertEntry ("10", (debugMode ? "true" : "false"));
      settingsTable.upsertEntry ("11", (imAutoRefresh ? "true" : "false"));
      settingsTable.upsertEntry ("12", pollSeconds);
      settingsTable.upsertEntry ("13", (messageAutoRefresh ? "true" : "false"));
      settingsTable.upsertEntry ("14", refreshMinutes);
      
	  settingsTable.upsertEntry ("16", serverHost);
	  
	  settingsTable.upsertEntry ("9", lastImKey);

      settingsTable.closeStore ();
      return true;
  }

  /**
   * Decrements lastContactKey, persists it under key "3" and returns the new value: -1 becomes
   * "-2". A key starting with "-" marks a contact the server has not seen yet.
   */
  protected static String nextContactKey () {
      // The text is formatted before the decrement, so the returned value equals the new
      // lastContactKey.
      String contactKey = Integer.toString (lastContactKey - 1);
      AppConfig.lastContactKey --;
 
      // The key is persisted at once, so after a restart loadSettings resumes below the last key
      // handed out.
      RecordTable settingsTable = RecordTable.createConfigTable ();
      settingsTable.upsertEntry ("3", contactKey);
      settingsTable.closeStore ();

      return contactKey;
  }

  protected static void clearRecordStores() {
      // Lists every record store of the MIDlet suite, the config store included, and deletes each
      // one.
      String[] recordStores = RecordStore.listRecordStores();
      if (recordStores != null) {
          for (int i = 0; i < recordStores.length; i++) {
              try {
                  // A failure on one store is ignored, so the remaining stores are still deleted.
                  RecordStore.deleteRecordStore(recordStores[i]);
            } catch(Exception e) {
             }
          }
      }
  }

    // Recounts the unread messages of every contact
    protected static void countUnreadPerContact () {
        try {
            int unreadCount;
            // Holding statusLock keeps contactIds and unreadCounts aligned while the counts are
            // written by index.
            synchronized (AppConfig.statusLock) {
                int size = AppConfig.contactIds.size ();
                for (int i = 0; i < size; i ++) {
                    String contact = (String)AppConfig.contactIds.elementAt (i);
                    unreadCount = 0;
                    // Each contact scans all messages, so the work grows with contacts times
                    // messages. Only unread messages whose contactId matches are counted.
                    for (int j = AppConfig.messages.size () - 1; j >= 0; j --) {
                        MessageRecord message = (MessageRecord)AppConfig.messages.elementAt (j);
                        if (message.contactId.equals (contact) == false) continue;
                        if (message.read == false) unreadCount ++;
                    }
                    // unreadCounts must be at least as long as contactIds; otherwise the exception
                    // is caught and the later counts stay unchanged.
                    AppConfig.unreadCounts.setElementAt (Integer.toString (unreadCount), i);
                }
            }
        } catch (Exception e) {
        }
  }

    // True if nothing was loaded yet or the last load is older than five minutes
    protected static boolean isStale () {
        if (lastLoadTime == null) return true;
        Date now = new Date();
        long sinceLastLoad = now.getTime() - lastLoadTime.getTime();

        // Five minutes is 300000 ms. A load exactly 300000 ms ago still counts as fresh.
        if (sinceLastLoad > 1000 * 60 * 5) {
            return true;
        } else {
            return false;
        }
  }

  protected static void clearCache () {
      // The contact vectors and messages are emptied together under statusLock, so code holding
      // the lock sees them at matching lengths.
      synchronized (statusLock) {
          contactIds.removeAllElements ();
          contactNames.removeAllElements ();
          onlineFlags.removeAllElements ();
          unreadCounts.removeAllElements ();
          messages.removeAllElements ();
      }
      lastLoadTime = null;

      divertIds.removeAllElements ();
      divertLabels.removeAllElements ();
  }

  protected static void handleSessionError (RecordTable table) {
      handleCorruptedSession ();
  }

  protected static void handleCorruptedSession () {
      try {
          RecordTable configTable = RecordTable.createConfigTable ();
          // The version entry is overwritten first, so if deleting the stores fails, the next
          // loadSettings still finds no "3.8" and resets.
          configTable.upsertEntry ("4", "CORRUPTED");
          configTable.closeStore ();
      } catch (Exception e) {
      }

      clearRecordStores ();
      
      // Sends the exit command to the controller on behalf of the current screen.
      Berg.controller.commandAction (Berg.exitCommand, (Displayable)Berg.currentScreen);
  }

  /**
   * Returns true only for text that parses as an integer from 127000 to 128000 inclusive: "127500"
   * gives true, while "128001" and "abc" give false.
   */
  protected static boolean isInternalNumber(String text) {
      try {
          int number=Integer.parseInt(text);
          if(number>=127000&&number<=128000)
          return true;
      }catch(NumberFormatException e) {}
      return false;
  }
}
