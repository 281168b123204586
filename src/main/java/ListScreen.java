/*
 * Builds IMPLICIT selection lists from record tables and from AppConfig's cached contact and
 * divert data. Each row is paired by index with an entry in itemIds and, for some lists, in
 * itemTypes. A load method fills the rows and these vectors together, and showForm or goBack puts
 * the list on screen. Callers then read getSelectedId or getSelectedType and can adjust rows with
 * removeItem, updateItemImage or clearList. Message lists are ordered by descending sort key and
 * end with a marker row whose ID is null, while buddy lists are kept in case-insensitive label
 * order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// Implements the BaseScreen interface.

public class ListScreen extends List implements BaseScreen {
// Screen ID
  private int screenId = -1;
// Previous screen
  private BaseScreen previous = null;
// Item IDs (used for commands)
  private Vector itemIds = null;
// Item types (used for UI logic)
  private Vector itemTypes = null;
  
  /**
   * Stored by loadFiltered. When true, that list holds only unread messages.
   */
  protected boolean onlineOnly = false;

  /**
   * previous is taken from the screen that is current at construction, so the list must be built
   * before showForm replaces that screen.
   */
  protected ListScreen (String title) {
      super (title, List.IMPLICIT);
      
      this.previous = Berg.currentScreen;
  }

  public int getAction () {
      return this.screenId;
  }
  
  public BaseScreen getPrevious () {
      return this.previous;
  }

  public void setPrevious (BaseScreen previous) {
      this.previous = previous;
  }

  /**
   * The ID is stored before showing, so getAction reports it to the listener.
   */
  public void showForm (int screenId, CommandListener listener) {
      this.screenId = screenId;
      this.setCommandListener (listener);

      Berg.currentScreen = this;
      Display.getDisplay (Berg.midlet).setCurrent (this);
  }

  /**
   * The rebuilt screen receives this screen's previous screen. Any other ID just redisplays this
   * list unchanged.
   */
  public void goBack () {
      // Some screens are rebuilt by the controller instead of being shown again
      if (this.screenId == 28) {
          Berg.controller.showInbox (this.previous);
      } else if (this.screenId == 29) {
          Berg.controller.showBuddies (this.previous, Berg.controller.buddyFlag);
      } else if (this.screenId == 4) {
          Berg.controller.showContacts (this.previous);
      } else if (this.screenId == 6) {
          Berg.controller.showPersonalInfo (this.previous);
      } else if (this.screenId == 51) {
         Berg.controller.showAlertCompanion (this.previous);
      } else if (this.screenId == 52) {
         Berg.controller.showIMThread (this.previous,Berg.controller.selectedAccount);
      } else {
        Berg.currentScreen = this;
        Display.getDisplay (Berg.midlet).setCurrent (this);
      }
  }

  /**
   * The list becomes current before MessengerController.pause runs, and setCurrent(alert, this)
   * returns to this list when the alert is dismissed.
   */
  public void showForm (Alert alert, int screenId, CommandListener listener) {
      this.screenId = screenId;
      this.setCommandListener (listener);
      Berg.currentScreen = this;
      Display.getDisplay (Berg.midlet).setCurrent (this);

      MessengerController.pause ();
      Display.getDisplay (Berg.midlet).setCurrent (alert, this);
  }

  /**
   * Works like the alert form of showForm but leaves the screen ID and listener unchanged.
   */
  public void showAlert (Alert alert) {
      Berg.currentScreen = this;
      Display.getDisplay (Berg.midlet).setCurrent (this);

      MessengerController.pause ();
      Display.getDisplay (Berg.midlet).setCurrent (alert, this);
  }

  protected void addExitOrBackCommand () {
      // Without a parent screen only "Exit" is offered, otherwise "Back"
      if (previous == null) addCommand (Berg.exitCommand);
      else addCommand (Berg.backCommand);
  }

  /**
   * Item actions are offered only when the first ID is non-null. A message list holding just its
   * null-ID end marker gets Back alone.
   */
  protected void addFullCommands () {
      if ((itemIds.size () > 0) && (itemIds.firstElement () != null)) {
          addCommand (Berg.readCommand);
          addCommand (Berg.deleteCommand);
          addCommand (Berg.deleteAllCommand);
          addCommand (Berg.markReadCommand);
      }
      addCommand (Berg.backCommand);
  }

  protected void addPartialCommands () {
      // Delete needs a real first item, while New and Back are always added.
      if ((itemIds.size () > 0) && (itemIds.firstElement () != null)) {
          addCommand (Berg.deleteCommand);
      }
      addCommand (Berg.newCommand);
      addCommand (Berg.backCommand);
  }

  /**
   * Returns null for an empty list, for the null-ID end marker, or for a row with no ID, such as
   * the placeholder of loadUnreadOrOnline, where elementAt throws and the exception is caught.
   */
  protected String getSelectedId() {
      String selectedId = null;
      if (size () < 1) return null;
      try {
        selectedId = (String) itemIds.elementAt(getSelectedIndex());
      } catch(Exception e) {
    }

      return selectedId;
  }

  /**
   * Unlike getSelectedId, this catches nothing: itemTypes must be filled and must hold an entry
   * for the selected index.
   */
  protected String getSelectedType() {
      if (size () < 1) return null;
      return (String) itemTypes.elementAt(getSelectedIndex());
  }

  /**
   * Builds one row per alert companion. itemIds holds the companion's number and itemTypes its
   * type.
   */
  protected void loadCompanions () {
      RecordTable recordTable = null;
      // Starts with "|" so that every collected number sits between bars. "|127001|127002|"
      // contains "|127002|" but not "|12700|", so only whole numbers match.
      String unreadNumbers = "|";
      
      itemIds = new Vector(10);
      itemTypes = new Vector(10);
      
      recordTable = RecordTable.createMsTable ();
      // First pass: collect the numbers of matching message records
      recordTable.openEnumeration ();
      while (recordTable.nextRecord () != null) {
          String number = recordTable.getValue (7);
          // Only internal numbers are collected, and only from records whose field 3 is "0", field
          // 1 is not "2" and field 2 is "2". These are the same tests loadByGroup uses for unread
          // entries.
          if (AppConfig.isInternalNumber (number) == false) continue;
          if (    recordTable.getValue (3).equals ("0")
               && recordTable.getValue (1).equals ("2") == false
               && recordTable.getValue (2).equals ("2") == true) {
              unreadNumbers += (number + "|");
          }
      }
      recordTable.destroyEnumeration ();
      recordTable.closeStore ();
      
      // contactsLock is held across the whole table read and statusLock is taken inside it, so the
      // two locks are acquired in that order.
      synchronized (AppConfig.contactsLock) {
          recordTable = RecordTable.createAcTable ();
          recordTable.openEnumeration ();

          while (recordTable.nextRecord () != null) {
              String status = recordTable.getValue (1);
              String number = recordTable.getValue (2);
              String recordType = recordTable.getValue (3);
              String contactName = recordTable.getValue (4);
              // Records with status "2" are left out, as in loadBuddies and loadByGroup.
              if (status.equals ("2")) continue;

              Image alertImage = Berg.imageA;
              // Type "1" rows look up their number in AppConfig's contact vectors. An online
              // contact adds " (Online)" and imageB, a non-zero unread count overrides the image
              // with imageU, and an unknown number keeps imageA.
              if (recordType.equals ("1")) {
                  synchronized (AppConfig.statusLock) {
                      int size = AppConfig.contactIds.size ();
                      for (int i = 0; i < size; i ++) {
                          if (number.equals ((String)AppConfig.contactIds.elementAt (i)) == false) continue;
                          String unreadStr = (String)AppConfig.unreadCounts.elementAt (i);
                          if (((String)AppConfig.onlineFlags.elementAt (i)).equals ("1")) {
                              contactName += " (Online)";
                              alertImage = Berg.imageB;
                          }
                          if (unreadStr.equals("0") == false) alertImage = Berg.imageU;
                          break;
                      }
                  }
              } else if (recordType.equals ("2")) {
                  // Mark entries whose number was collected in the first pass
                  if (unreadNumbers.indexOf ("|"+number+"|") != -1) alertImage = Berg.imageU;
              }

              // ID, type and row are appended together, keeping their indexes equal.
              itemIds.addElement (number);
              itemTypes.addElement (recordType);
              this.append (contactName, alertImage);
          }

         recordTable.destroyEnumeration ();
          recordTable.closeStore ();
      }
  }

    protected void loadEmailAddresses() {
         itemIds = new Vector(4);
         
         String ownAddress = AppConfig.userPhone.substring(1) + "@messenger.example";
          
                  // The own address gets an empty-string ID, which tells it apart from the divert
                  // rows, whose ID is the address itself.
                  itemIds.addElement("");      
              this.append(ownAddress, null);
              // Then one row per comma-separated divert address, with the address as its ID.
              FieldTokenizer addresses=new FieldTokenizer(AppConfig.divertAddresses,',');
              String address="";
              while ((address=addresses.nextToken())!= null)
              {	  
                  itemIds.addElement(address);      
                  this.append(address, null);
                  
              }
      }

  /**
   * Splits on the same separator character that joinValidAddresses uses, so the address string
   * loadBuddies stores in itemTypes can be listed here. Each row's ID is its own text.
   */
  protected void loadTokens (String valuesString) {
      itemIds = new Vector (4);
      FieldTokenizer strTokenizer = new FieldTokenizer (valuesString, '\u001f');
      String value = null;

      while ((value = strTokenizer.nextToken ()) != null) {
          itemIds.addElement (value);
          this.append (value, null);
      }
  }

   // Appends the address to the list if it looks like a valid address
   private String joinValidAddresses (String firstPart, String address) {
      address = address.trim ();
      if (   address.length () > 5
          && address.indexOf ('@') != -1
          && address.indexOf ('.') != -1) {
          if (firstPart == null) {
              firstPart = address;
          } else {
              firstPart += "\u001f" + address;
          }
      }
      return firstPart;
  }

  protected void loadBuddies (boolean onlineOption, boolean addressesOption) {
      RecordTable recordTable = null;
      String buddyKey = null;
      String buddyNumber = null;
      String onlineFlag = null;
      String itemValue = null;
      itemIds = new Vector();
      itemTypes = new Vector();

      recordTable = RecordTable.createCntTable ();
      recordTable.openEnumeration ();
      while (recordTable.nextRecord () != null) {
          buddyKey = recordTable.getValue (1);
          buddyNumber = recordTable.getValue (2);
          onlineFlag = recordTable.getValue (3);
          // Records with field 1 equal to "2" or field 2 equal to "0" are skipped. With
          // onlineOption, records with field 3 equal to "0" are skipped too.
          if (buddyKey.equals ("2") || buddyNumber.equals ("0")) continue;

          if (onlineOption == true && onlineFlag.equals ("0")) continue;
          itemValue = recordTable.getValue (6);
          // Label fallback: field 6 first, then fields 4 and 5 joined by a space ("Ann" and "Lee"
          // give "Ann Lee"), then the trimmed phone in field 7 unless it is empty or "+1".
          if (itemValue.length () == 0) {
              String firstName = recordTable.getValue (4);
              if (firstName.length() != 0) firstName += " ";
              String lastName = recordTable.getValue (5);
              itemValue = firstName + lastName;
              if (itemValue.length() == 0) {
                  String phoneNumber = recordTable.getValue (7).trim ();
                  itemValue = phoneNumber;
                  if ((itemValue.length() == 0)
                   || (itemValue.equals ("+1"))) {
                      // Fall back to the first non-empty field from 8 to 28
                      itemValue = "";
                      for (int i = 8; ((itemValue.length() == 0) && (i <= 28)); i ++) {
                          itemValue = recordTable.getValue (i).trim ();
                      }
                      if (itemValue.length() == 0) {
                          // When fields 8 to 28 are all empty, the label falls back to the phone,
                          // even "+1", or to "?" when the phone is empty.
                          if (phoneNumber.length() != 0) itemValue = phoneNumber; else itemValue = "?";
                      }
                  }
              }
          }
          // With onlineOption, the row ID is field 3 instead of field 2.
          String localBuddyNumber = (onlineOption == true) ? onlineFlag : buddyNumber;
          
          if (addressesOption == true) {
              String buddyAddresses =  null;
              // Fields are tried in the order 10, 11, 12, 16, 14, which sets the order of the
              // addresses in the joined string.
              buddyAddresses = joinValidAddresses (buddyAddresses, recordTable.getValue (10));
              buddyAddresses = joinValidAddresses (buddyAddresses, recordTable.getValue (11));
              buddyAddresses = joinValidAddresses (buddyAddresses, recordTable.getValue (12));
              buddyAddresses = joinValidAddresses (buddyAddresses, recordTable.getValue (16));
              buddyAddresses = joinValidAddresses (buddyAddresses, recordTable.getValue (14));

              // Entries without an address are skipped
              if ((buddyAddresses == null) || (buddyAddresses.length () == 0)) continue;

              // The same index is used for the ID, the address string and the row, keeping all
              // three aligned in sorted order.
              int insertIndex = findInsertIndex (itemValue);
              itemIds.insertElementAt (localBuddyNumber, insertIndex);
              itemTypes.insertElementAt (buddyAddresses, insertIndex);
              this.insert (insertIndex, truncateLabel (itemValue), null);
          } else {
              int insertIndex = findInsertIndex (itemValue);
              itemIds.insertElementAt (localBuddyNumber, insertIndex);
              this.insert (insertIndex, truncateLabel (itemValue), null);
          }
      }
      recordTable.destroyEnumeration ();
      recordTable.closeStore ();

      if (size() > 0) setSelectedIndex (0, true);
  }

  // Returns the index that keeps the list sorted case-insensitively
  protected int findInsertIndex (String itemName) {
      itemName = itemName.toLowerCase ();
      // Scans back from the last row and stops at the first displayed label not greater than the
      // name, so equal names go after existing ones. With rows "alice" and "carol", "Bob" stops at
      // "alice" and returns 1.
      int insertIndex = size () - 1;
      while (insertIndex >= 0) {
          if (getString(insertIndex).toLowerCase().compareTo (itemName) <= 0) break;
          insertIndex -= 1;
      }
      return insertIndex + 1;
  }

  protected void removeItem (String id) {
      // id must be in itemIds, since its index also selects the row to delete.
      int itemIndex = itemIds.indexOf (id);
      if (itemIndex < itemIds.size ()) itemIds.removeElementAt (itemIndex);
      if (itemTypes != null) {
          if (itemIndex < itemTypes.size ()) itemTypes.removeElementAt (itemIndex);
      }
      this.delete (itemIndex);

      // With one row left, Delete all is removed; with none left, Read and Delete are removed too.
      if (size () <= 1) {
          this.removeCommand (Berg.deleteAllCommand);
      }
      if (size () == 0) {
          this.removeCommand (Berg.readCommand);
          this.removeCommand (Berg.deleteCommand);
      }
  }
  
  protected void clearList () {
      this.removeCommand (Berg.readCommand);
      this.removeCommand (Berg.deleteCommand);
      this.removeCommand (Berg.deleteAllCommand);
      this.removeCommand (Berg.markReadCommand);
      // The last entry is kept
      for (int itemIndex = size () - 2; itemIndex >= 0; itemIndex --) {
          this.delete (itemIndex);
      }
      // The ID vectors are emptied completely even though the last row stays.
      if (itemIds != null) itemIds.removeAllElements ();
      if (itemTypes != null) itemTypes.removeAllElements ();
  }
  
  protected void updateItemImage (String id, Image newImage) {
      // Keeps the row text and replaces only its image. id must be in itemIds.
      int itemIndex = itemIds.indexOf (id);
      this.set (itemIndex, this.getString (itemIndex), newImage);
  }
  
  protected void loadByGroup (String listType) {
      RecordTable recordTable = null;
      String recordEntry = null;

      Image alertImage = null;
      itemIds = new Vector ();
      Vector itemSortIds = new Vector ();

      recordTable = RecordTable.createMsTable ();
      recordTable.openEnumeration ();
      while (recordTable.nextRecord () != null) {
      	// Only records with field 1 not "2", field 2 equal to "2" and field 7 equal to listType
      	// are listed. A field 3 of "0" marks a record as unread.
      	recordEntry = recordTable.getValue (1);
      	if (recordEntry.equals ("2")) continue;
          recordEntry = recordTable.getValue (2);
          if (recordEntry.equals ("2") == false) continue;
      
          recordEntry = recordTable.getValue (7);
          if (listType.equals (recordEntry) == false) continue;

          boolean unread = recordTable.getValue (3).equals ("0");

          // Field 6 is the row ID, field 12 the sort key and field 13 the label.
          String itemId = recordTable.getValue (6);
          String itemSortId = recordTable.getValue (12);
          String itemValue = recordTable.getValue (13);

          if (unread) alertImage = Berg.imageU;
          else alertImage = Berg.imageR;

          // Insert in descending order of the sort key
          int size = itemSortIds.size ();
          // Walks past the keys greater than the new one, giving descending String order with ties
          // placed before older entries: keys "30" and "20" with a new "25" give index 1. Because
          // the keys compare as text, "9" sorts above "10".
          int insertIndex = 0;
          while (insertIndex < size) {
              String sortId = (String)itemSortIds.elementAt (insertIndex);
              if (itemSortId.compareTo (sortId) < 0) insertIndex += 1;
              else break;
          }
          itemSortIds.insertElementAt (itemSortId, insertIndex);
          itemIds.insertElementAt (itemId, insertIndex);
          this.insert (insertIndex, truncateLabel (itemValue), alertImage);
      }
      recordTable.destroyEnumeration ();
      recordTable.closeStore ();

      // End marker entry
      itemIds.addElement (null);
      this.append ("  -----  ", null);
      
      // The marker guarantees at least one row, so the first row is always selected.
      if (size() > 0) setSelectedIndex(0, true);
   
  } 

  protected void loadFiltered (String listType, boolean onlineOnly, String filter) {
     this.onlineOnly = onlineOnly;
     
      RecordTable recordTable = null;

      String itemId = null;
      String itemSortId = null;
      String itemValue = null;
      String recordEntry = null;

      Image alertImage = null;
      boolean unread = false;
      itemIds = new Vector ();
      Vector itemSortIds = new Vector ();

      recordTable = RecordTable.createMsTable ();
      recordTable.openEnumeration ();
      while (recordTable.nextRecord () != null) {
      	recordEntry = recordTable.getValue (1);
          if (recordEntry.equals ("2")) continue;
          recordEntry = recordTable.getValue (2);
          // Unlike loadByGroup, field 2 must equal listType, and filter, when given, must equal
          // field 8.
          if (recordEntry.equals (listType) == false) continue;
          if (filter != null) {
              recordEntry = recordTable.getValue (8);
              if (recordEntry.equals(filter) == false) continue;
          }

          recordEntry = recordTable.getValue (7);
          // Internal numbers are excluded here, the reverse of loadCompanions.
          if (AppConfig.isInternalNumber(recordEntry) == true) continue;

          recordEntry = recordTable.getValue (3);
          unread = recordEntry.equals ("0");
          // With onlineOnly set, only unread records stay, all shown with imageU; otherwise read
          // records get imageR.
          if (onlineOnly == true) {
              if (unread == false) continue; else alertImage = Berg.imageU;
          } else {
              if (unread == true) alertImage = Berg.imageU; else alertImage = Berg.imageR;
          }

          itemId = recordTable.getValue (6);
          itemSortId = recordTable.getValue (12);
          // listType "2" takes its label from field 13; any other type takes it from field 14.
          if (listType.equals ("2")) {
              itemValue = recordTable.getValue (13);
          } else {
              itemValue = recordTable.getValue (14);
          }
          
          // Insert in descending order of the sort key
          int size = itemSortIds.size ();
          int insertIndex = 0;
          // Uses the same descending insertion by sort key as loadByGroup.
          while (insertIndex < size) {
              String sortId = (String)itemSortIds.elementAt (insertIndex);
              if (itemSortId.compareTo (sortId) < 0) insertIndex += 1;
              else break;
          }
          itemSortIds.insertElementAt (itemSortId, insertIndex);
          itemIds.insertElementAt (itemId, insertIndex);
          this.insert (insertIndex, truncateLabel (itemValue), alertImage);
      }
      recordTable.destroyEnumeration ();
      recordTable.closeStore ();
      
      // End marker entry
      itemIds.addElement (null);
      this.append ("  -----  ", null);
      if (size() > 0) setSelectedIndex(0, true);

  }

  protected void loadUnreadOrOnline( boolean bUnread ) {
      String onlineFlag = null;
      String unreadFlag = null;
      String itemId = null;
      String placeholder = null;
      String contactNick = null;
      int itemEntries = 0;
      int focusItemIndex = -1;
      itemIds = new Vector ();
      itemTypes = new Vector ();

      // Any exception inside, such as vectors of unequal length, is caught, and the rows appended
      // so far remain.
      try {
          synchronized (AppConfig.statusLock) {
              int size = AppConfig.contactIds.size ();
              for (int i = 0; i < size; i ++) {
                  contactNick = (String)AppConfig.contactNames.elementAt (i);
                  onlineFlag = (String)AppConfig.onlineFlags.elementAt (i);
                  unreadFlag = (String)AppConfig.unreadCounts.elementAt (i);
                  itemId = (String)AppConfig.contactIds.elementAt (i);
                  if (AppConfig.isInternalNumber (itemId)) continue;
                  // A contact is listed when its unread count is not "0", or, with bUnread false,
                  // when it is online.
                  if ((unreadFlag.equals ("0") == false) || (bUnread == false && onlineFlag.equals ("1"))) {
                      Image alertImage = null;
                      if (unreadFlag.equals ("0")) {
                          alertImage = Berg.imageN;
                      } else {
                          alertImage = Berg.imageU;
                          if (unreadFlag.equals ("1")) {
                              contactNick += " (1 new message)";
                          } else {
                              contactNick += " (" + unreadFlag + " " + "new messages" + ")";
                          }
                          // size() is read before the append, so it is the index of the row about
                          // to be added. Only the first unread row sets the focus.
                          if (focusItemIndex == -1) focusItemIndex = size ();
                      }
                      this.append (contactNick, alertImage);
                      itemIds.addElement (itemId);
                      // The plain name is fetched again because contactNick now carries the
                      // message suffix; itemTypes keeps the name without it.
                      contactNick = (String)AppConfig.contactNames.elementAt (i);
                      itemTypes.addElement (contactNick);
                      itemEntries ++;
                  }
              }
          }
      } catch (Exception e) {
      }

      // The placeholder row has no ID, so getSelectedId returns null for it.
      if (itemEntries == 0) {
          placeholder = (bUnread ? "No unread IMs" : "No buddies online");
          this.append (placeholder, null);
      }
      if (focusItemIndex != -1) {
          this.setSelectedIndex (focusItemIndex, true);
      }
  }

  protected void loadDivertList () {
      Object divertId = null;
      String divertLabel = null;
      int divertFocusIndex = -1;
      int divertEntries = 0;
      itemIds = new Vector ();
      itemTypes = new Vector ();

      // The divert vectors are read without a lock, and divertLabels must be at least as long as
      // divertIds.
      int size = AppConfig.divertIds.size ();
      for (int i = 0; i < size; i ++) {
          divertLabel = (String)AppConfig.divertLabels.elementAt (i);
          this.append (divertLabel, null);
          divertId = AppConfig.divertIds.elementAt (i);
          itemIds.addElement (divertId);
          divertLabel = (String)AppConfig.divertLabels.elementAt (i);
          itemTypes.addElement (divertLabel);
          divertEntries ++;
      }
      if (divertEntries == 0) {
          divertLabel = "No diverts configured";
          this.append (divertLabel, null);
      }

      int listRowNumber = size ();
      // A single row, whether a divert or the placeholder, gets no explicit selection call.
      if (listRowNumber > 1) this.setSelectedIndex (0, true);
  }

    // Shortens long labels and puts line breaks on one line
    private String truncateLabel (String labelText) {
        // Labels over 25 characters keep their first 23 plus "...", so a 30-character label
        // becomes 26 characters. Newlines are replaced after the cut.
        int maxLength = 25;
        if (labelText.length () > maxLength) labelText = labelText.substring (0, maxLength - 2) + "...";
        labelText = labelText.replace ('\n', ' ');
        return labelText;
    }
}
