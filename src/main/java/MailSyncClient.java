/*
 * Runs every exchange with the remote service over one shared NetworkRequest. Each operation
 * builds a payload whose fields are separated by newlines or by the U+001E record separator, sends
 * it under a named command, then walks connection.response with a FieldTokenizer. The results
 * update the local RecordTables, the shared AppConfig state, or instance fields that callers read
 * after the call returns. Every request method holds the static LOCK, so one send and the parsing
 * of its response are never interleaved with another request on the shared connection and reader.
 * A failed call returns null, false or an error text when the first response token does not start
 * with "OK". The line-based requests also return early without sending when the controller's
 * cancelled flag is set.
 */
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class MailSyncClient {

  /**
   * Shared monitor for all instances. Every method that sends a request synchronizes on it,
   * because the connection response and the reader field are overwritten by each send.
   */
  protected static Integer LOCK = new Integer(0);

  /**
   * Its response field holds the whole reply to the latest send, and both start methods tokenize
   * that reply.
   */
  protected NetworkRequest connection = null;
  /**
   * Replaced right after every send by startLineReading or startRecordReading, so it always walks
   * the latest response. It stays null until the first request.
   */
  private FieldTokenizer reader = null;

  /**
   * Only syncMailbox assigns this, from the error code on the END line. It is not reset at the
   * start of a sync.
   */
  protected String errorMessage = null;

  /**
   * These four counters are zeroed at the start of syncMailbox and incremented once for each
   * message it stores or queues, split by type and by isInternalNumber.
   */
  protected int newEmailCount = 0;
  protected int newTextCount = 0;
  protected int newImCount = 0;
  protected int newCompanionCount = 0;

  /**
   * Set as a side effect of connectionErrorMessage, from the latest response.
   */
  protected boolean authFailed = false;

  /**
   * These three fields are the results of createAutoDivert: the new id on success, or the server's
   * error text and status on refusal.
   */
  protected String autoDivertId = null;
  protected String divertStatus = null;
  protected String divertError = null;

  /**
   * These two fields are the results of createFullDivert, filled the same way as the auto-divert
   * fields but with no status field.
   */
  protected String fullDivertId = null;
  protected String fullDivertError = null;

  protected MailSyncClient() {
    connection = new NetworkRequest();
  }

  /**
   * Used for replies to the newline-delimited requests. It must run after connection.send, since
   * the tokenizer is built over the response that exists at that moment.
   */
  private void startLineReading() {
    reader = new FieldTokenizer(connection.response, '\n');
  }

  /**
   * Used for the "s…" commands and companionList, whose replies are records separated by U+001E.
   * Fields inside a record are then split on U+001F.
   */
  private void startRecordReading() {
    reader = new FieldTokenizer(connection.response, '\u001e');
  }

  /**
   * Sends one query line per parameter and turns each reply line into a RecordFields. It returns
   * null when cancelled, when the header is not OK, or when the first line is "NOT FOUND". An OK
   * reply followed directly by an empty line yields an empty Vector.
   */
  protected Vector search(int timeoutSeconds, String query, String filter,
      String firstName, String lastName, String nickname) {
    synchronized (LOCK) {
      StringBuffer payload = new StringBuffer();

      payload.append("1.0").append('\n');
      payload.append(AppConfig.userPhone).append('\n');
      payload.append(AppConfig.userPassword).append('\n');
      payload.append(Integer.toString(timeoutSeconds)).append('\n');
      payload.append(query).append('\n');
      payload.append(filter).append('\n');
      payload.append(firstName).append('\n');
      payload.append(lastName).append('\n');
      payload.append(nickname).append('\n');
      // The blank line closes the payload, as in every newline-based request in this class.
      payload.append("").append('\n');

      // Checking here, after the payload is built but before the send, means a cancel never puts a
      // request on the wire.
      if (Berg.controller.cancelled) {
        return null;
      }
      connection.send("search", payload.toString());
      startLineReading();

      String header = reader.nextToken();

      if (!header.startsWith("OK")) {
        return null;
      }
      Vector searchResults = new Vector();
      String currentLine = reader.nextToken();

      if (currentLine.equals("NOT FOUND")) {
        return null;
      }
      // Result lines run until the first empty line or the end of the response.
      for (; currentLine != null && !currentLine.equals("");
          currentLine = reader.nextToken()) {
        // Each result line has ten tab-separated columns, and only the first five fill the record.
        FieldTokenizer columns = new FieldTokenizer(currentLine, '\t');
        RecordFields currentRecord = new RecordFields();

        currentRecord.id = columns.nextToken();
        currentRecord.firstName = columns.nextToken();
        currentRecord.lastName = columns.nextToken();
        currentRecord.nickname = columns.nextToken();
        currentRecord.mobilePhone = columns.nextToken();
        // The remaining five columns are read and discarded.
        columns.nextToken();
        columns.nextToken();
        columns.nextToken();
        columns.nextToken();
        columns.nextToken();

        searchResults.addElement(currentRecord);
      }
      return searchResults;
    }
  }

  /**
   * Builds the local actions reported to the server during an incremental sync. For each stored
   * message of type "1" or "2" it writes one line: command TAB type TAB key TAB flags. This is the
   * same four-column form syncMailbox parses from the server. Status "2" becomes command "2",
   * status "1" becomes "0", and any other status becomes "1". Flags put column 3 in bit 0 and
   * column 4 in bit 1. For example, read "1" and second flag "0" give 1, and both "1" give 3.
   */
  private String collectMessageActions() {
    String actionLog = "";
    RecordTable messagesTable = RecordTable.createMsTable();

    messagesTable.openEnumeration();
    while (messagesTable.nextRecord() != null) {
      String messageType = messagesTable.getValue(2);

      // Any other message type is not reported.
      if (!messageType.equals("1") && !messageType.equals("2")) {
        continue;
      }
      String messageKey = messagesTable.getValue(6);
      String status = messagesTable.getValue(1);
      String readFlag = messagesTable.getValue(3);
      String secondFlag = messagesTable.getValue(4);
      int flags = ((readFlag.equals("1")) ? 1 : 0)
          | ((secondFlag.equals("1")) ? 2 : 0);
      String command;

      if (status.equals("2")) {
        command = "2";
      } else if (status.equals("1")) {
        command = "0";
      } else {
        command = "1";
      }
      actionLog = actionLog + command + "\t" + messageType + "\t"
          + messageKey + "\t" + Integer.toString(flags) + "\n";
    }
    // The enumeration and the store are released before returning, so syncMailbox can open the
    // table afterwards.
    messagesTable.destroyEnumeration();
    messagesTable.closeStore();
    return actionLog;
  }

  /**
   * Produces a single action line with command "2", type "4" and flags "1" for the last IM key
   * saved in config, in the same four-column form. It returns an empty string when no key is
   * stored.
   */
  private String collectImAckAction() {
    String imAckAction = "";

    if (AppConfig.lastImKey.length() > 0) {
      imAckAction = "2" + "\t" + "4" + "\t" + AppConfig.lastImKey + "\t"
          + "1" + "\n";
    }
    return imAckAction;
  }

  /**
   * Works in two modes. With refreshId null, it sends "receive_st2" with the local actions and
   * applies the server's message list. Otherwise it sends "recv_full_msg" to refetch one message.
   * fetchCount acts as a bit mask: 0x20 means a divert-address line follows the header, and 8
   * means a nickname line follows. The value 82 (64+16+2) has neither bit set, and it also turns
   * off the action upload and the cleanup at the end. It returns false on cancel or a non-OK
   * header, and true otherwise.
   */
  protected boolean syncMailbox(int fetchCount, String refreshId) {
    synchronized (LOCK) {
      // The counters are zeroed so they describe only this call.
      newEmailCount = 0;
      newTextCount = 0;
      newImCount = 0;
      newCompanionCount = 0;

      boolean foundImMessage = false;
      String lastImKey = null;
      StringBuffer payload = new StringBuffer();

      // The first line carries the version, a client description, the client version and the
      // locale.
      payload.append("1.0").append("\t").append("Midlet ").append("Mailfox").append(" ")
          .append(Berg.clientVersion).append(" ").append(Berg.locale)
          .append('\n');
      payload.append(AppConfig.userPhone).append('\n');
      payload.append(AppConfig.userPassword).append('\n');

      if (refreshId == null) {
        String actions = "";
        String emailDivertActions = "";

        // With 82 no actions are uploaded. The cleanup after the loop is skipped for the same
        // value, so locally pending statuses survive until a later sync reports them.
        if (fetchCount != 82) {
          actions = collectMessageActions();
        }
        String imAckAction = collectImAckAction();

        // The request line carries fetchCount, followed by the nickname, a fixed line, and the
        // concatenated action lines. The action block is ended by its own newline, then a blank
        // line.
        payload.append("receive_st2").append("\t").append(Integer.toString(fetchCount))
            .append("\n");
        payload.append(AppConfig.nickname).append('\n');
        payload.append("1536").append("\t").append("0").append('\n');
        payload.append(actions).append(imAckAction).append(emailDivertActions)
            .append('\n');
        payload.append("").append('\n');
      } else {
        // Forcing 8 makes the reply parser expect only the nickname line before the messages. The
        // cleanup at the end is also skipped, because refreshId is not null.
        fetchCount = 8;
        payload.append("recv_full_msg").append('\n');
        payload.append(refreshId).append('\n');
        payload.append("").append('\n');
        payload.append("").append('\n');
      }
      if (Berg.controller.cancelled) {
        return false;
      }
      connection.send("syncmail", payload.toString());
      startLineReading();

      String header = reader.nextToken();

      if (!header.startsWith("OK")) {
        return false;
      }
      // The current config values are kept unless the reply carries new ones. Keeping the same
      // reference lets the identity tests after parsing skip writing the config.
      String divertAddresses = AppConfig.divertAddresses;

      if ((fetchCount & 0x20) == 32) {
        // Tab-separated addresses are stored as a comma-separated list.
        divertAddresses = reader.nextToken().replace('\t', ',');
      }
      String sanitizedNickname = AppConfig.nickname;

      // Only the first tab-separated field of the nickname line is used.
      if ((fetchCount & 8) == 8) {
        String nicknameField = reader.nextToken();
        FieldTokenizer nicknameFields = new FieldTokenizer(nicknameField, '\t');
        sanitizedNickname = nicknameFields.nextToken();
      }
      // The table is opened before the try so the finally block closes it even when parsing
      // throws.
      RecordTable messagesTable = RecordTable.createMsTable();

      try {
        if (refreshId != null) {
          // The stored type "2" copy with key refreshId is removed first, so the full version
          // parsed below replaces it instead of adding a duplicate.
          messagesTable.deleteMatchingPair(6, refreshId, 2, "2");
        }
        String currentLine;

        // The loop stops at the end of the response, a line starting with "END", or an empty line.
        // currentLine keeps that terminator for the summary check after the loop.
        while ((currentLine = reader.nextToken()) != null
            && !currentLine.startsWith("END")
            && !currentLine.equals("")) {
          // Per-message defaults: status "0" and other recipients "0". The two composed names stay
          // null for IMs, which never set them.
          int flags = 0;
          String senderAddress = "";
          String sentDate = "";
          String remoteId = "";
          String account = "";
          String firstName = "";
          String lastName = "";
          String nickname = "";
          String email = "";
          String subject = "";
          String messageBody = "";
          String messageStatus = "0";
          String phoneNumber = "";
          String recentAction = "";
          String sender = "";
          String fromAccount = "";
          String composedName = null;
          String composedReadableName = null;
          String otherRecipients = "0";
          FieldTokenizer fields = new FieldTokenizer(currentLine, '\t');
          String command = fields.nextToken();
          String messageType = fields.nextToken();
          String messageKey = fields.nextToken();
          String flagsText = fields.nextToken();
          // The fifth column is optional and defaults to "0".
          String partial = fields.nextToken();

          if (partial == null) {
            partial = "0";
          }
          // A non-numeric flags column leaves flags at 0, so both derived flags become "0".
          try {
            flags = Integer.parseInt(flagsText);
          } catch (NumberFormatException exp) {
          }
          // Bit 0 gives readFlag and bit 1 gives secondFlag. For example, flags 2 gives "0" and
          // "1".
          String readFlag = ((flags & 1) == 0) ? "0" : "1";
          String secondFlag = ((flags & 2) == 0) ? "0" : "1";

          // Command "2" deletes the local message with this key and type.
          if (command.equals("2")) {
            messagesTable.deleteMatchingPair(6, messageKey, 2, messageType);
            continue;
          } else if (command.equals("0")) {
            if (messagesTable.containsPair(6, messageKey, 2, messageType)) {
              messagesTable.setValue(3, readFlag);
              messagesTable.setValue(4, secondFlag);
              messagesTable.setValue(1, "0");
              messagesTable.flushValues();
            }
            continue;
          } else if (command.equals("1")) {
            String metadataBlock = reader.nextToken();
            FieldTokenizer metadataFields = new FieldTokenizer(metadataBlock, '\t');
            String metadataKey;

            // The value is read even for unknown or non-numeric codes (-1), which keeps the
            // code/value pairs aligned.
            while ((metadataKey = metadataFields.nextToken()) != null) {
              int metadataCode = -1;

              try {
                metadataCode = Integer.parseInt(metadataKey);
              } catch (NumberFormatException exp) {
              }
              String metadataValue = metadataFields.nextToken();

              switch (metadataCode) {
                case 1026:
                  nickname = metadataValue;
                  break;
                case 1851:
                  phoneNumber = metadataValue;
                  break;
                case 1057:
                  account = metadataValue;
                  break;
                case 1024:
                  firstName = metadataValue;
                  break;
                case 1025:
                  lastName = metadataValue;
                  break;
                case 1040:
                  email = metadataValue;
                  break;
                case 1536:
                  remoteId = metadataValue;
                  break;
                case 1537:
                  sentDate = metadataValue;
                  break;
                case 1850:
                  messageStatus = metadataValue;
                  break;
                case 1543:
                  otherRecipients = metadataValue;
                  break;
                case 1540:
                  fromAccount = metadataValue;
                  break;
                case 1056:
                  senderAddress = metadataValue;
                  break;
                case 1852:
                  recentAction = metadataValue;
                  break;
                case 1853:
                  sender = metadataValue;
                  break;
                default:
                  break;
              }
            }
            // An IM key is remembered so it is stored as lastImKey after the sync. If bit 0 of the
            // status is set, a notice is put in front of the body. That gives "The next IM could
            // not be delivered:\n\n" followed by the first body line, because the body loop adds a
            // newline after the notice's own newline.
            if (messageType.equals("4")) {
              foundImMessage = true;
              lastImKey = messageKey;

              int imStatus;

              try {
                imStatus = Integer.parseInt(messageStatus);
              } catch (NumberFormatException exp) {
                imStatus = 0;
              }

              if ((imStatus & 1) == 1) {
                messageBody = "The next IM could not be delivered:" + "\n";
              }
            } else {
              // For type "2", the sender shown is the address from code 1056 instead of code 1853.
              if (messageType.equals("2")) {
                sender = senderAddress;
              }
              // With first "Ann" and last "Lee" this gives "Lee, Ann". With only one part present,
              // it is that part alone.
              String computedFullName = "";

              if (lastName.length() > 0 && firstName.length() > 0) {
                computedFullName = lastName + ", " + firstName;
              } else if (lastName.length() > 0 || firstName.length() > 0) {
                computedFullName = lastName + firstName;
              }

              // With nickname "al" and the example above this gives "al (Lee, Ann)". Without any
              // name it falls back to the phone, then the email, then the sender.
              if (nickname.length() > 0 && computedFullName.length() > 0) {
                composedName = nickname + " (" + computedFullName + ")";
              } else if (nickname.length() > 0 || computedFullName.length() > 0) {
                composedName = nickname + computedFullName;
              } else {
                if (phoneNumber.length() > 0) {
                  composedName = phoneNumber;
                } else if (email.length() > 0) {
                  composedName = email;
                } else {
                  composedName = sender;
                }
              }

              // The readable form prefers the nickname, then "Ann Lee" order, then the same phone,
              // email and sender fallbacks.
              if (nickname.length() > 0) {
                composedReadableName = nickname;
              } else if (firstName.length() > 0 && lastName.length() > 0) {
                composedReadableName = firstName + " " + lastName;
              } else if (lastName.length() > 0 || firstName.length() > 0) {
                composedReadableName = firstName + lastName;
              } else {
                if (phoneNumber.length() > 0) {
                  composedReadableName = phoneNumber;
                } else if (email.length() > 0) {
                  composedReadableName = email;
                } else {
                  composedReadableName = sender;
                }
              }
            }
            String subjectLine;

            // Subject lines are joined with newlines until a line holding only "." or the end of
            // the response.
            while ((subjectLine = reader.nextToken()) != null
                && !subjectLine.equals(".")) {
              if (subject.length() > 0) {
                subject = subject + "\n";
              }
              subject = subject + subjectLine;
            }
            String bodyLine;

            while ((bodyLine = reader.nextToken()) != null
                && !bodyLine.equals(".")) {
              if (messageBody.length() > 0) {
                messageBody = messageBody + "\n";
              }
              messageBody = messageBody + bodyLine;
            }
            // IMs are not written to the table. They are appended to the in-memory
            // AppConfig.messages under statusLock and counted only when remoteId is a known
            // contact id.
            if (messageType.equals("4")) {
              MessageRecord newMessage = new MessageRecord();

              newMessage.contactId = remoteId;
              newMessage.body = messageBody;
              newMessage.read = false;
              newMessage.incoming = true;
              // Synchronized access to shared messages vector
              synchronized (AppConfig.statusLock) {
                AppConfig.messages.addElement(newMessage);
                if (AppConfig.contactIds.contains(remoteId)) {
                  if (AppConfig.isInternalNumber(remoteId)) {
                    newCompanionCount++;
                  } else {
                    newImCount++;
                  }
                }
              }
            } else {
              // Every other type is stored in the table. Type "2" counts as a companion or an
              // email depending on isInternalNumber, type "1" counts as a text, and other types
              // are stored without being counted.
              messagesTable.writeEntry(messageType, messageKey, remoteId,
                  account, sentDate, subject, messageBody,
                  composedReadableName, composedName, sender, recentAction,
                  email, readFlag, secondFlag, fromAccount, partial,
                  otherRecipients);
              if (messageType.equals("2")) {
                if (AppConfig.isInternalNumber(remoteId)) {
                  newCompanionCount++;
                } else {
                  newEmailCount++;
                }
              } else if (messageType.equals("1")) {
                newTextCount++;
              }
            }
            continue;
          }
        }
        // Lines with any other command were skipped. Here the terminator line is examined: "END"
        // with code "2" or "3" in its second column sets errorMessage, and other codes leave it as
        // it was.
        FieldTokenizer summaryFields = new FieldTokenizer(currentLine, '\t');
        String summaryHeader = summaryFields.nextToken();

        if (summaryHeader.equals("END")) {
          String errorCode = summaryFields.nextToken();

          if (errorCode != null) {
            if (errorCode.equals("2")) {
              errorMessage = "Not all diverted accounts have been synchronized this time.";
            } else if (errorCode.equals("3")) {
              errorMessage = "Email quota exceeded: delete messages to continue receiving";
            }
          }
        }

        // This runs only for incremental syncs that uploaded actions. Once the server has accepted
        // them, rows with status "2" are deleted and column 1 is set back to "0", so the same
        // actions are not sent again.
        if (fetchCount != 82 && refreshId == null) {
          messagesTable.deleteMatching(1, "2");
          messagesTable.replaceMatching(1, "0");
        }
      } finally {
        if (messagesTable != null) {
          messagesTable.closeStore();
          messagesTable = null;
        }
      }

      // The config store is opened only when a value changed or an IM arrived. Persisting
      // lastImKey makes the next sync's collectImAckAction acknowledge it, and the unread counts
      // are recomputed for the new IMs.
      if (AppConfig.nickname != sanitizedNickname
          || AppConfig.divertAddresses != divertAddresses || foundImMessage) {
        RecordTable configTable = RecordTable.createConfigTable();

        if (AppConfig.nickname != sanitizedNickname) {
          configTable.upsertEntry("5", sanitizedNickname);
          AppConfig.nickname = sanitizedNickname;
        }
        if (AppConfig.divertAddresses != divertAddresses) {
          configTable.upsertEntry("15", divertAddresses);
          AppConfig.divertAddresses = divertAddresses;
        }
        if (foundImMessage) {
          AppConfig.lastImKey = lastImKey;
          configTable.upsertEntry("9", lastImKey);
          AppConfig.countUnreadPerContact();
        }
        configTable.closeStore();
        configTable = null;
      }
      return true;
    }
  }

  /**
   * Kind "11" builds recipients from newline-separated lists, putting "5" before each To entry and
   * "6" before each Cc entry. For example, To "a\nb" and Cc "c" become "5\ta\t5\tb\t6\tc". For any
   * other kind, the line is toList plus the sanitized ccList. A group is appended to the "0" line
   * only for kinds "2" and "11". The subject and the body are each followed by a "." line.
   */
  protected boolean sendMessage(String messageKind, String toList,
      String ccList, String subject, String message, String group) {
    synchronized (LOCK) {
      String recipientLines;

      if (messageKind.equals("11")) {
        recipientLines = "";
        if (toList != null && toList.length() > 0) {
          FieldTokenizer toTokens = new FieldTokenizer(toList, '\n');
          String toEntry;

          while ((toEntry = toTokens.nextToken()) != null) {
            if (toEntry.length() > 0) {
              if (recipientLines.length() > 0) {
                recipientLines = recipientLines + "\t";
              }
              recipientLines = recipientLines + "5" + "\t" + toEntry;
            }
          }
        }
        if (ccList != null && ccList.length() > 0) {
          FieldTokenizer ccTokens = new FieldTokenizer(ccList, '\n');
          String ccEntry;

          while ((ccEntry = ccTokens.nextToken()) != null) {
            if (ccEntry.length() > 0) {
              if (recipientLines.length() > 0) {
                recipientLines = recipientLines + "\t";
              }
              recipientLines = recipientLines + "6" + "\t" + ccEntry;
            }
          }
        }
      } else {
        String displaySender = RecordTable.sanitize(ccList);

        recipientLines = toList + "\t" + displaySender;
      }
      String extraTo;

      if (group != null && group.length() > 0
          && (messageKind.equals("2") || messageKind.equals("11"))) {
        extraTo = "\t" + group;
      } else {
        extraTo = "";
      }
      StringBuffer payload = new StringBuffer();

      payload.append("1.0").append('\n');
      payload.append(AppConfig.userPhone).append('\n');
      payload.append(AppConfig.userPassword).append('\n');
      payload.append("send").append('\n');
      payload.append("0").append(extraTo).append('\n');
      payload.append(messageKind).append('\n');
      payload.append(recipientLines).append('\n');
      payload.append("").append('\n');
      payload.append(subject).append('\n');
      payload.append(".").append('\n');
      payload.append(message).append('\n');
      payload.append(".").append('\n');
      payload.append("").append('\n');
      payload.append("").append('\n');

      if (Berg.controller.cancelled) {
        return false;
      }
      connection.send("syncmail", payload.toString());
      startLineReading();
      // Success means "OK" appears anywhere in the first reply line, not only at its start.
      return reader.nextToken().indexOf("OK") != -1;
    }
  }

  /**
   * Rebuilds the contact list from the presence reply. Each row gives an id, a skipped column, an
   * online flag, a name and an alternative name, which is used when the name is empty. The unread
   * count is carried over from the old list at the same contact's index, or "0" for a new contact.
   * It returns false on cancel or a non-OK header.
   */
  protected boolean refreshPresence() {
    synchronized (LOCK) {
      String statusResponse = null;
      StringBuffer payload = new StringBuffer();

      payload.append("1.0").append('\n');
      payload.append(AppConfig.userPhone).append('\n');
      payload.append(AppConfig.userPassword).append('\n');
      payload.append("false").append('\n');
      payload.append("").append('\n');
      payload.append("").append('\n');

      if (Berg.controller.cancelled) {
        return false;
      }
      connection.send("presence", payload.toString());
      startLineReading();

      String header = reader.nextToken();

      if (!header.startsWith("OK")) {
        return false;
      }
      Vector updatedIds = new Vector(25);
      Vector updatedNames = new Vector(25);
      Vector updatedOnlineFlags = new Vector(25);
      Vector updatedUnreadCounts = new Vector(25);
      String currentLine;

      while ((currentLine = reader.nextToken()) != null
          && !currentLine.startsWith("END")) {
        FieldTokenizer columns = new FieldTokenizer(currentLine, '\t');
        String memberId = columns.nextToken();

        columns.nextToken();
        String onlineFlag = columns.nextToken();
        String memberName = columns.nextToken();
        String altName = columns.nextToken();

        if (memberName.length() == 0) {
          memberName = altName;
        }
        String unreadCount = "0";

        // A lookup failure, such as an unreadCounts list shorter than contactIds, leaves the count
        // at "0" instead of aborting the refresh.
        try {
          int contactIndex = AppConfig.contactIds.indexOf(memberId);

          if (contactIndex != -1) {
            unreadCount = (String) AppConfig.unreadCounts
                .elementAt(contactIndex);
          }
        } catch (Exception exp) {
        }
        updatedIds.addElement(memberId);
        updatedNames.addElement(memberName);
        updatedOnlineFlags.addElement(onlineFlag);
        updatedUnreadCounts.addElement(unreadCount);
      }
      // The four parallel lists are swapped together under statusLock, so readers that take the
      // same lock see matching lengths.
      synchronized (AppConfig.statusLock) {
        AppConfig.contactIds = updatedIds;
        AppConfig.contactNames = updatedNames;
        AppConfig.onlineFlags = updatedOnlineFlags;
        AppConfig.unreadCounts = updatedUnreadCounts;
      }
      AppConfig.countUnreadPerContact();
      AppConfig.lastLoadTime = new Date();
      return true;
    }
  }

  /**
   * Fetches the To and Cc lines of one message. Their tabs are turned into newlines, which is the
   * list form sendMessage takes for kind "11". The lists are put on the controller and, when a
   * type "2" copy with this id is stored, written to columns 10 and 11.
   */
  protected boolean receiveRecipients(String uniqueId) {
    synchronized (LOCK) {
      StringBuffer payload = new StringBuffer();

      payload.append("1.0").append('\n');
      payload.append(AppConfig.userPhone).append('\n');
      payload.append(AppConfig.userPassword).append('\n');
      payload.append("recv_recipients").append('\n');
      payload.append(uniqueId).append('\n');
      payload.append("").append('\n');

      if (Berg.controller.cancelled) {
        return false;
      }
      connection.send("syncmail", payload.toString());
      startLineReading();

      String header = reader.nextToken();

      if (!header.startsWith("OK")) {
        return false;
      }

      String toValue = reader.nextToken().replace('\t', '\n');
      String ccValue = reader.nextToken().replace('\t', '\n');

      if (toValue.equals("") || toValue.equals("")) {
        toValue = "";
      }
      if (ccValue.equals("") || ccValue.equals("")) {
        ccValue = "";
      }
      MessengerController controller = Berg.controller;

      controller.toRecipients = toValue;
      controller.ccRecipients = ccValue;
      RecordTable messagesTable = RecordTable.createMsTable();
      if (messagesTable.containsPair(6, uniqueId, 2, "2")) {
        messagesTable.setRawValue(10, toValue);
        messagesTable.setRawValue(11, ccValue);
        messagesTable.flushValues();
      }
      messagesTable.closeStore();
      return true;
    }
  }

  /**
   * Checks the last response for error code -2, in either the tab or the U+001F form, so it
   * applies to both line and record replies. It sets authFailed and picks the message to match. It
   * must be called only after a send.
   */
  protected String connectionErrorMessage() {
    authFailed = connection.response.startsWith("ERROR\t-2\t")
        || connection.response.startsWith("ERROR\u001f-2\u001f");

    return authFailed
        ? "Your password is wrong. You can change it in the menu 'My personal info'"
        : "Connection not available, please try later";
  }

  /**
   * Two-way contact sync. Rows with status "2" are deletions: their keys are sent unless they
   * start with "-", and their record ids are deleted locally once the server answers OK. Rows with
   * status "1" are sent whole. The reply carries the new sync key, the keys the server deleted,
   * the confirmed keys for rows it accepted, and then the changed contact records. The new key and
   * a possibly changed debug flag are persisted only if everything was reached.
   */
  protected boolean syncContacts() {
    synchronized (LOCK) {
      StringBuffer payload = null;
      FieldTokenizer keys = null;
      String currentKey = null;
      boolean successfulLookup;
      boolean debugModeEnabled = AppConfig.debugMode;
      String syncKey = AppConfig.contactsSyncKey;
      String newSyncKey;
      RecordTable contactTable = RecordTable.createCntTable();

      try {
        StringBuffer deletedRecordIds = new StringBuffer(200);
        StringBuffer deletedKeys = new StringBuffer(200);
        StringBuffer changedRows = new StringBuffer(1500);
        String changedRecordIds = "";
        // Maps each live row's key (column 2) to its record id (column 0), so server keys can be
        // resolved to local records.
        Hashtable recordIds = new Hashtable(47);
        contactTable.openEnumeration();
        while (contactTable.nextRecord() != null) {
          String status = contactTable.getValue(1);
          String key = contactTable.getValue(2);

          if (status.equals("2")) {
            if (!key.startsWith("-")) {
              if (deletedKeys.length() != 0) {
                deletedKeys.append(",");
              }
              deletedKeys.append(key);
            }
            deletedRecordIds.append(contactTable.getValue(0)).append(",");
          } else {
            recordIds.put(contactTable.getValue(2), contactTable.getValue(0));
            if (key.equals("0")) {
              if (status.equals("1")) {
                changedRows.append(contactTable.current).append("\u001e");
                changedRecordIds = changedRecordIds + contactTable.getValue(0) + ",";
              }
            } else {
              if (status.equals("1")) {
                changedRows.append(contactTable.current).append("\u001e");
                changedRecordIds = changedRecordIds + contactTable.getValue(0) + ",";
              }
            }
          }
        }
        contactTable.destroyEnumeration();
        payload = new StringBuffer(2000);
        // The fields in order are version, locale, phone, password, sync key, a fixed "1", the
        // comma-separated deleted keys, and the changed rows, each row ending with U+001E.
        payload.append(Berg.clientVersion).append("\u001e").append(Berg.locale)
            .append("\u001e").append(AppConfig.userPhone).append("\u001e")
            .append(AppConfig.userPassword).append("\u001e").append(syncKey).append("\u001e")
            .append("1").append("\u001e").append(deletedKeys)
            .append("\u001e").append(changedRows).append("\u001e");
        changedRows = null;
        if (Berg.controller.cancelled) {
          return false;
        }
        connection.send("scontacts", payload.toString());
        payload = null;
        startRecordReading();

        String header = reader.nextToken();

        if (!header.startsWith("OK")) {
          return false;
        }
        newSyncKey = reader.nextToken();

        // Local deletions wait until after the OK, so a failed sync keeps the rows and reports
        // them again next time.
        if (deletedRecordIds.length() != 0) {
          FieldTokenizer slotTokenizer = new FieldTokenizer(deletedRecordIds
              .toString(), ',');

          while ((currentKey = slotTokenizer.nextToken()) != null) {
            if (currentKey.length() != 0) {
              try {
                contactTable.deleteRecord(Integer.parseInt(currentKey));
              } catch (NumberFormatException exception) {
              }
            }
          }
        }
        // The server's deleted keys are resolved through recordIds. Keys with no local row are
        // ignored.
        String token = reader.nextToken();
        if (token.length() != 0) {
          keys = new FieldTokenizer(token, ',');
          while ((currentKey = keys.nextToken()) != null) {
            String recordId = (String) recordIds.get(currentKey);

            if (recordId == null || recordId.length() == 0) {
              continue;
            }
            try {
              contactTable.deleteRecord(Integer.parseInt(recordId));
            } catch (NumberFormatException exception) {
            }
          }
        }
        // Comma-separated triplets of record id, confirmed key and registered number. For example,
        // "12,abc,xyz" loads record 12, puts "abc" in column 2 and "xyz" in column 3, and sets its
        // status to "0".
        token = reader.nextToken();
        if (token.length() != 0) {
          keys = new FieldTokenizer(token, ',');
          while ((currentKey = keys.nextToken()) != null) {
            String confirmedKey = keys.nextToken();
            String registeredNumber = keys.nextToken();
            contactTable.loadRecord(currentKey);
            contactTable.setRawValue(2, confirmedKey);
            contactTable.setRawValue(3, registeredNumber);
            contactTable.setRawValue(1, "0");
            contactTable.flushValues();
          }
        }
        // The remaining records are contacts changed on the server, each split on U+001F with its
        // key first. An unknown key is saved as a new row with an empty leading field. A known key
        // rewrites the row as id, "0", then the record, which keeps id, status and key in columns
        // 0, 1 and 2.
        while ((currentKey = reader.nextToken()) != null
            && !currentKey.equals("")) {
          FieldTokenizer fieldTokenizer = new FieldTokenizer(currentKey, '\u001f');
          String changedKey = fieldTokenizer.nextToken();
          String recordId = (String) recordIds.get(changedKey);

          if (recordId == null) {
            contactTable.saveRecord("\u001f" + currentKey);
            continue;
          }
          String newEntry = recordId + "\u001f" + "0" + "\u001f" + currentKey;

          try {
            contactTable.updateRecord(Integer.parseInt(recordId), newEntry);
          } catch (NumberFormatException exception) {
          }
          // The record with key "0" sets the debug flag, turned on when its upper-cased text
          // contains "DEBUG".
          if (changedKey.equals("0")) {
            debugModeEnabled = newEntry.toUpperCase().indexOf("DEBUG") != -1;
          }
        }
        // The rows uploaded as changed are marked "0" now that the server has processed them.
        if (changedRecordIds.length() != 0) {
          FieldTokenizer updatedTokenizer = new FieldTokenizer(changedRecordIds, ',');

          while ((currentKey = updatedTokenizer.nextToken()) != null) {
            if (currentKey.length() != 0) {
              contactTable.loadRecord(currentKey);
              contactTable.setRawValue(1, "0");
              contactTable.flushValues();
            }
          }
        }
        // This is reached only when no early return or exception left the try, so the persistence
        // below runs only after a full sync.
        successfulLookup = true;
      } finally {
        if (contactTable != null) {
          contactTable.closeStore();
        }
      }
      if (successfulLookup) {
        AppConfig.contactsSyncKey = newSyncKey;
        RecordTable configTable = RecordTable.createConfigTable();

        configTable.upsertEntry("8", newSyncKey);
        if (AppConfig.debugMode != debugModeEnabled) {
          AppConfig.debugMode = debugModeEnabled;
          configTable.upsertEntry("10", (debugModeEnabled) ? "true" : "false");
        }
        configTable.closeStore();
        configTable = null;
      }
      return successfulLookup;
    }
  }

  /**
   * Registers a new account from the controller's form fields. The phone kept locally is the typed
   * phone when it contains '+', otherwise the country code and the phone joined: "12" and "345"
   * give "12345". The payload always sends the two fields separately. It returns "" on success and
   * an error text otherwise.
   */
  protected String createNewUser() {
    synchronized (LOCK) {
      String logonPassword = null;
      String logonNickname = null;
      String logonPhone = null;

      logonPassword = Berg.controller.passwordField.getString().trim();
      logonNickname = Berg.controller.registrationNicknameField.getString().trim();
      if (Berg.controller.phoneField.getString().indexOf('+') != -1) {
        logonPhone = Berg.controller.phoneField.getString().trim();
      } else {
        logonPhone = Berg.controller.countryCodeField.getString().trim()
            + Berg.controller.phoneField.getString().trim();
      }
      StringBuffer payload = new StringBuffer(200);

      payload.append(Berg.clientVersion).append("\u001e").append(Berg.locale)
          .append("\u001e").append(Berg.controller.countryCodeField
              .getString().trim())
          .append("\u001e").append(Berg.controller.phoneField.getString().trim())
          .append("\u001e").append(logonPassword).append("\u001e").append(logonNickname)
          .append("\u001e").append("\u001e");
      connection.send("snewuserBerg", payload.toString());
      payload = null;
      startRecordReading();

      String serverResponse = reader.nextToken();

      // An error record is "ERROR", a code, then a message, separated by U+001F. The server's
      // message is preferred, with the generic text as a fallback.
      if (serverResponse.startsWith("ERROR")) {
        FieldTokenizer errorTokenizer = new FieldTokenizer(serverResponse, '\u001f');

        errorTokenizer.nextToken();
        errorTokenizer.nextToken();
        String errorMsg = errorTokenizer.nextToken();

        if (errorMsg != null) {
          return errorMsg;
        } else {
          return connectionErrorMessage();
        }
      } else if (!serverResponse.startsWith("OK")) {
        return connectionErrorMessage();
      } else {
        // Only an OK reply stores the credentials and clears the login requirement.
        AppConfig.loginRequired = "false";
        Berg.controller.storeLoginInfo(logonPhone,
            logonPassword, logonNickname);
        return "";
      }
    }
  }

  /**
   * Replaces AppConfig.divertIds and divertLabels with one id and label pair per record until an
   * empty record. The lists are cleared only after an OK header, so a failure keeps the previous
   * lists.
   */
  protected boolean loadDiverts() {
    synchronized (LOCK) {
      StringBuffer payload = new StringBuffer(200);

      payload.append(Berg.clientVersion).append("\u001e").append(Berg.locale)
          .append("\u001e").append(AppConfig.userPhone).append("\u001e")
          .append(AppConfig.userPassword).append("\u001e").append("\u001e");
      connection.send("sdivertslist", payload.toString());
      payload = null;
      startRecordReading();

      String serverResponse = reader.nextToken();

      if (!serverResponse.startsWith("OK")) {
        return false;
      }
      AppConfig.divertIds.removeAllElements();
      AppConfig.divertLabels.removeAllElements();
      String nextLine;

      while ((nextLine = reader.nextToken()) != null && !nextLine.equals("")) {
        FieldTokenizer lineTokenizer = new FieldTokenizer(nextLine, '\u001f');

        AppConfig.divertIds.addElement(lineTokenizer.nextToken());
        AppConfig.divertLabels.addElement(lineTokenizer.nextToken());
      }
      return true;
    }
  }

  /**
   * Asks the server to remove one divert and reports whether the first record starts with "OK". It
   * changes no local state.
   */
  protected boolean deleteDivert(String divertId) {
    synchronized (LOCK) {
      StringBuffer payload = new StringBuffer(200);

      payload.append(Berg.clientVersion).append("\u001e").append(Berg.locale)
          .append("\u001e").append(AppConfig.userPhone).append("\u001e")
          .append(AppConfig.userPassword).append("\u001e").append(divertId).append("\u001e")
          .append("\u001e");
      connection.send("sdeletedivert", payload.toString());
      payload = null;
      startRecordReading();

      String serverResponse = reader.nextToken();

      if (!serverResponse.startsWith("OK")) {
        return false;
      }
      return true;
    }
  }

  /**
   * After OK, a record of "1" is followed by the new id. Any other value is followed by the error
   * text and the status, and in that case autoDivertId keeps its old value. On success,
   * divertStatus and divertError are left as they were. The record after that must be empty,
   * otherwise the call is treated as a failure with the connection message and status "0".
   */
  protected boolean createAutoDivert() {
    synchronized (LOCK) {
      StringBuffer payload = new StringBuffer(200);
      MessengerController controller = Berg.controller;

      payload.append(Berg.clientVersion).append("\u001e").append(Berg.locale)
          .append("\u001e").append(AppConfig.userPhone).append("\u001e")
          .append(AppConfig.userPassword).append("\u001e").append(controller.emailAccountField
          .getString().trim())
          .append("\u001e").append(controller.passwordAccountField
          .getString().trim())
          .append("\u001e").append("\u001e");
      connection.send("snewdivertauto", payload.toString());
      controller = null;
      payload = null;
      startRecordReading();

      String serverResponse = reader.nextToken();

      if (!serverResponse.startsWith("OK")) {
        divertStatus = "0";
        divertError = connectionErrorMessage();
        return false;
      }
      boolean accepted = reader.nextToken().equals("1");

      if (accepted) {
        autoDivertId = reader.nextToken();
      } else {
        divertError = reader.nextToken();
        divertStatus = reader.nextToken();
      }
      if (!reader.nextToken().equals("")) {
        accepted = false;
        divertStatus = "0";
        divertError = connectionErrorMessage();
      }
      return accepted;
    }
  }

  /**
   * Same exchange as createAutoDivert, but it also sends the lower-cased protocol, port, server
   * and user name. The outcome goes to fullDivertId or fullDivertError.
   */
  protected boolean createFullDivert() {
    synchronized (LOCK) {
      StringBuffer payload = new StringBuffer(200);
      MessengerController controller = Berg.controller;

      payload.append(Berg.clientVersion).append("\u001e").append(Berg.locale)
          .append("\u001e").append(AppConfig.userPhone).append("\u001e")
          .append(AppConfig.userPassword).append("\u001e").append(controller.emailLoginField
          .getString().trim())
          .append("\u001e").append(controller.passwordLoginField
          .getString().trim())
          .append("\u001e")
          .append(controller.protocol.toLowerCase()).append("\u001e")
          .append(controller.portField.getString().trim())
          .append("\u001e").append(controller.serverField.getString().trim())
          .append("\u001e").append(controller.userField.getString().trim())
          .append("\u001e").append("\u001e");
      connection.send("snewdivertfull", payload.toString());
      controller = null;
      payload = null;
      startRecordReading();

      String serverResponse = reader.nextToken();

      if (!serverResponse.startsWith("OK")) {
        fullDivertError = connectionErrorMessage();
        return false;
      }
      boolean accepted = reader.nextToken().equals("1");

      if (accepted) {
        fullDivertId = reader.nextToken();
      } else {
        fullDivertError = reader.nextToken();
      }
      if (!reader.nextToken().equals("")) {
        accepted = false;
        fullDivertError = connectionErrorMessage();
      }
      return accepted;
    }
  }

  /**
   * Only after an OK header is the companion store deleted and rebuilt from the records up to the
   * first empty one. A failed request leaves the old store in place. The rebuild holds
   * contactsLock, so other code that takes the same lock does not see a half-filled store.
   */
  protected boolean loadCompanions() {
    synchronized (LOCK) {
      StringBuffer payload = new StringBuffer(200);

      payload.append(Berg.clientVersion).append("\u001e").append(Berg.locale)
          .append("\u001e").append(AppConfig.userPhone).append("\u001e")
          .append(AppConfig.userPassword).append("\u001e").append("\u001e");
      connection.send("companionList", payload.toString());
      payload = null;
      startRecordReading();

      String serverResponse = reader.nextToken();

      if (!serverResponse.startsWith("OK")) {
        return false;
      }
      synchronized (AppConfig.contactsLock) {
        RecordTable.createAcTable().deleteStore();
        RecordTable acTable = RecordTable.createAcTable();
        String companion;
        while ((companion = reader.nextToken()) != null && !companion.equals("")) {
          acTable.addCompanion(companion);
        }
        acTable.closeStore();
        acTable = null;
      }

      return true;
    }
  }

}
