import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Record-store access layer. Owns one RecordStore and a small internal cache
// of splittable column values (the cached current row). Store access is
// serialized on a private lock object.
public class RecordTable
{

  /**
   * Monitor for the synchronized blocks around RecordStore calls; its value is never read.
   */
  private Integer lock = new Integer( 0 );
  private String storeName = null;
  /**
   * Number of columns per row; it sets the values array length and bounds every column index
   * check.
   */
  private int size = 0;
  private RecordStore store = null;
  private boolean open = false;
  private RecordEnumeration enumeration = null;
  /**
   * Id of the row last decoded, taken from column 0, or -99 when column 0 is not a number;
   * updateCurrent, deleteCurrent and setStatus act on it.
   */
  protected int currentId = -1;
  /**
   * Raw text of the row last read; null after a failed load or once an enumeration is exhausted.
   */
  protected String current = null;
  
  //array to store splittable values of current record
  private String values[];

  /**
   * Does not open the store; openStore must be called before any record access.
   */
  protected RecordTable( String name, int size )
  {
    storeName = name;
    this.size = size;
    values = new String[ size ];
  }

  /**
   * The true argument creates the store if it does not exist; on any exception open stays
   * unchanged and false is returned.
   */
  protected boolean openStore()
  {
    try {
      synchronized ( lock )
      {
        store = RecordStore.openRecordStore( storeName, true );
      }
      open = true;
      return true;
    }
    catch ( Exception e )
    {
      return false;
    }
  }

  /**
   * If closeRecordStore throws, the exception is swallowed before open is cleared, so open stays
   * true.
   */
  protected void closeStore()
  {
    try
    {
      if ( store != null )
      {
        synchronized ( lock )
        {
          store.closeRecordStore();
        }
      }
      open = false;
    }
    catch ( Exception e ) { }
  }
  
  /**
   * Returns the new record id, or -1 on any failure; a full store also sets AppConfig.memoryLow.
   */
  protected int addRecord( byte[] rec )
  {
    int recNum = -1;
    try {
      synchronized ( lock )
      {
        recNum = store.addRecord( rec, 0, rec.length );
      }
    }
    catch ( RecordStoreFullException rsfe )
    {
      AppConfig.memoryLow = true;
    }
    catch ( Exception e ) { }
    return recNum;
  }

  protected int saveRecord( String value )
  {
    int nextID;
    int recordID;
    synchronized ( lock )
    {
      try {
        nextID = store.getNextRecordID();
      }
      catch ( Exception e )
      {
        return -1;
      }
      recordID = addRecord(
                   ("" + nextID + "\u001f" + value).getBytes() );
    }
    if ( nextID != recordID )
    {
      if ( !updateRecord( recordID, "" + recordID + "\u001f" + value ) )
      {
        deleteRecord( recordID );
        return -1;
      }
    }
    return recordID;
  }

  /**
   * Replaces the whole record with value encoded by getBytes in the platform default charset;
   * returns false when the store is full (also setting AppConfig.memoryLow) or on any other
   * RecordStoreException.
   */
  protected boolean updateRecord( int id, String value )
  {
    byte[] bytes = value.getBytes();
    try {
      synchronized ( lock )
      {
        store.setRecord( id, bytes, 0, bytes.length );
      }
      return true;
    }
    catch ( RecordStoreFullException rsfe )
    {
      AppConfig.memoryLow = true;
      return false;
    }
    catch ( RecordStoreException e )
    {
      return false;
    }
  }

  protected boolean updateCurrent( String value )
  {
    return updateRecord( currentId, value );
  }

  protected boolean flushValues()
  {
    StringBuffer buff = new StringBuffer( 5000 );
    buff.append( values[ 0 ] );
    for ( int i = 1; i < size; i++ )
    {
      buff.append( "\u001f" ).append( values[ i ] );
    }
    String newValue = buff.toString();
    int id = -1;
    try {
      id = Integer.parseInt( values[ 0 ] );
    }
    catch ( NumberFormatException ne )
    {
      return false;
    }
    if ( currentId != id )
    {
      currentId = id;
    }
    return updateRecord( currentId, newValue );
  }

  private void splitValues()
  {
    FieldTokenizer ft = new FieldTokenizer( current, '\u001f' );
    String value = null;
    int i = 0;
    while ( ( value = ft.nextToken() ) != null )
    {
      if ( i < size ) values[ i ] = value;
      i++;
    }
    while ( i < size ) values[ i++ ] = "";
    try {
      this.currentId = Integer.parseInt( values[ 0 ] );
    }
    catch ( NumberFormatException ne )
    {
      values[ 0 ] = "-99";
      this.currentId = -99;
    }
  }

  /**
   * On any failure, such as a non-numeric id or a missing record, current becomes null but values
   * keep the previous row.
   */
  protected String loadRecord( String idString )
  {
    byte[] bytes = null;
    try {
      final int id = Integer.parseInt( idString );
      synchronized ( lock )
      {
        bytes = store.getRecord( id );
      }
      current = new String( bytes );
      splitValues();
      return current;
    }
    catch ( Exception e )
    {
      current = null;
      return null;
    }
  }

  /**
   * Enumerates all records with no filter or order. A closed store just returns false; any other
   * error closes the store and reports to AppConfig.handleSessionError.
   */
  protected boolean openEnumeration()
  {
    try {
      synchronized ( lock )
      {
        enumeration = store.enumerateRecords( null, null, false );
      }
      return true;
    }
    catch ( RecordStoreNotOpenException rsne )
    {
      return false;
    }
    catch ( Exception e )
    {
      if ( open ) this.closeStore();
      AppConfig.handleSessionError( this );
      return false;
    }
  }

  protected void destroyEnumeration()
  {
    try {
      synchronized ( lock )
      {
        enumeration.destroy();
      }
    }
    catch ( Exception e ) { }
  }

  /**
   * Needs openEnumeration first. A record with null data is decoded as "-99", giving currentId
   * -99; the end of the enumeration or a RecordStoreException returns null.
   */
  protected String nextRecord()
  {
    if ( enumeration.hasNextElement() )
    {
      byte[] bytes = null;
      try {
        bytes = enumeration.nextRecord();
        if ( bytes != null ) current = new String( bytes );
        else current = "-99";
        splitValues();
        return current;
      }
      catch ( RecordStoreException rse ) { }
    }
    current = null;
    return null;
  }

  // sets the column to newValue in every record where it differs
  protected void replaceMatching( int column, String newValue )
  {
    // setValue sanitizes, so a newValue containing a newline or tab never equals the stored text
    // and every row is rewritten each call.
    if ( column < 0 || column >= size ) return;
    this.openEnumeration();
    while ( this.nextRecord() != null )
    {
      if ( !newValue.equals( values[ column ] ) )
      {
        this.setValue( column, newValue );
        this.flushValues();
      }
    }
    this.destroyEnumeration();
  }

  /**
   * Stops at the first match and leaves that row in values and currentId; without a match the
   * cache holds the last row read. An exception in a comparison, such as from a null value, is
   * ignored and the scan goes on.
   */
  protected boolean containsValue( int column, String value )
  {
    if ( column < 0 || column >= size ) return false;
    if ( !this.openEnumeration() )
    {
      return false;
    }
    while ( this.nextRecord() != null ) try {
      if ( value.equals( values[ column ] ) ) {
        this.destroyEnumeration();
        return true;
      }
    } catch ( Exception e ) { }
    this.destroyEnumeration();
    return false;
  }

  /**
   * Like containsValue, but both columns must match, and comparison exceptions are not caught
   * here.
   */
  protected boolean containsPair( int column, String value,
                                  int column2, String value2 )
  {
    if ( column < 0 || column >= size ||
         column2 < 0 || column2 >= size ) return false;
    if ( !this.openEnumeration() )
    {
      return false;
    }
    while ( this.nextRecord() != null ) {
      if ( value.equals( values[ column ] ) &&
           value2.equals( values[ column2 ] ) ) {
        this.destroyEnumeration();
        return true;
      }
    }
    this.destroyEnumeration();
    return false;
  }

  /**
   * Out-of-range columns read as "" rather than failing.
   */
  protected String getValue( int column )
  {
    if ( column >= 0 && column < size ) return values[ column ];
    else return "";
  }

  /**
   * Changes only the cached row; nothing is stored until flushValues.
   */
  protected boolean setValue( int column, String value )
  {
    if ( column >= 0 && column < size )
    {
      String filtered = RecordTable.sanitize(value);
      values[ column ] = filtered;
      return true;
    }
    else return false;
  }

  protected boolean setRawValue( int column, String value )
  {
    if ( column >= 0 && column < size )
    {
      values[ column ] = value;
      return true;
    }
    else return false;
  }

  protected boolean deleteCurrent()
  {
    return this.deleteRecord( currentId );
  }

  /**
   * Every failure, whatever its kind, is reported only as false.
   */
  protected boolean deleteRecord( int recID )
  {
    synchronized ( lock )
    {
      try {
        store.deleteRecord( recID );
        return true;
      }
      catch ( RecordStoreNotOpenException e ) { }
      catch ( InvalidRecordIDException e ) { }
      catch ( RecordStoreException e ) { }
      catch ( Exception e ) { }
      return false;
    }
  }

  /**
   * Each matching row is deleted right after nextRecord decodes it, setting currentId.
   */
  protected void deleteMatching( int column, String value )
  {
    if ( column < 0 || column >= size ) return;
    this.openEnumeration();
    while ( this.nextRecord() != null ) {
      if ( value.equals( this.values[ column ] ) ) this.deleteCurrent();
    }
    this.destroyEnumeration();
  }

  protected void deleteMatchingPair( int column, String value,
                                     int column2, String value2 )
  {
    if ( column < 0 || column >= size ||
         column2 < 0 || column2 >= size ) return;
    this.openEnumeration();
    while ( this.nextRecord() != null ) {
      if ( value.equals( this.values[ column ] ) &&
           value2.equals( this.values[ column2 ] ) ) this.deleteCurrent();
    }
    this.destroyEnumeration();
  }

  /**
   * Closes first because RecordStore.deleteRecordStore fails on a store that is still open.
   */
  protected void deleteStore()
  {
    if ( open ) this.closeStore();
    try {
      synchronized ( lock )
      {
        RecordStore.deleteRecordStore( storeName );
      }
    }
    catch ( RecordStoreException e ) { }
  }
  
  /**
   * A closed store counts as 0 records.
   */
  protected int getRecordCount()
  {
    try {
      synchronized ( lock )
      {
        return store.getNumRecords();
      }
    }
    catch ( RecordStoreNotOpenException rsne ) {
      return 0;
    }
  }

  // remove newlines and tabs
  protected static String sanitize( String value )
  {
    return value.replace('\n', ' ').replace('\t', ' ');
  }

  // wrapper methods for "CNF2"
  protected static RecordTable createConfigTable()
  {
    // Rows hold id, name and value in columns 0 to 2.
    final RecordTable table = new RecordTable( "CNF2", 3 );
    table.openStore();
    return table;
  }
  protected String getValueOr( String name, String orDefault )
  {
    // Column 2 is read from the row containsValue left cached, which is the matching entry.
    if (!this.containsValue( 1, name )) return orDefault;
    return this.getValue( 2 );
  }
  protected boolean upsertEntry( String name, String value )
  {
    final String filtered = RecordTable.sanitize(value);
    if (this.getValueOr( name, null ) == null)
    {
      final StringBuffer buff = new StringBuffer(name.length() + 16);
      buff.append(name).append("\u001f").append(filtered);
      return this.saveRecord(buff.toString()) != -1;
    }
    this.setValue(2, filtered);
    return this.flushValues();
  }
  
  // wrapper methods for "MS2"
  protected static RecordTable createMsTable()
  {
    // 21 columns per row, laid out by writeEntry.
    final RecordTable table = new RecordTable( "MS2", 21 );
    table.openStore();
    return table;
  }
  protected void writeEntry( String messageType, String messageKey, String number, String account,
                             String sentDate, String subject, String body,
                             String readableName, String fullName, String sender,
                             String recentAction, String email, String readFlag,
                             String secondFlag, String fromAccount, String partial,
                             String otherRecipients )
  {
    // The record ID added by saveRecord is column 0 and the leading "0" (the status) column 1, so
    // the record has 21 columns, matching the table size.
    final StringBuffer buff = new StringBuffer(body.length() + 500);
    // The new record id and any save failure are ignored, and no field is sanitized.
    buff.append("0")
      .append("\u001f").append(messageType)     // 2
      .append("\u001f").append(readFlag)        // 3
      .append("\u001f").append(secondFlag)      // 4
      .append("\u001f").append(partial)         // 5
      .append("\u001f").append(messageKey)      // 6
      .append("\u001f").append(number)          // 7
      .append("\u001f").append(account)         // 8
      .append("\u001f").append(otherRecipients) // 9
      .append("\u001f")                         // 10 empty
      .append("\u001f")                         // 11 empty
      .append("\u001f").append(sentDate)        // 12
      .append("\u001f").append(subject)         // 13
      .append("\u001f").append(body)            // 14
      .append("\u001f").append(readableName)    // 15
      .append("\u001f").append(fullName)        // 16
      .append("\u001f").append(sender)          // 17
      .append("\u001f").append(recentAction)    // 18
      .append("\u001f").append(email)           // 19
      .append("\u001f").append(fromAccount);    // 20
    this.saveRecord(buff.toString());
  }
  
  // wrapper methods for "CNT2"
  protected static RecordTable createCntTable()
  {
    // 29 columns: id, the marker "1", key, number, then the remaining appendEntry fields in
    // parameter order.
    final RecordTable table = new RecordTable( "CNT2", 29 );
    table.openStore();
    return table;
  }
  protected String appendEntry( String key, String number, String firstName,
                                String lastName, String nickname, String mobilePhone,
                                String phoneType, String secondPhone, String email,
                                String secondEmail, String msnId, String icqId,
                                String gtalkId, String aimId,
                                String yahooId, String company,
                                String jobTitle, String fax,
                                String url, String street,
                                String postCode, String city,
                                String country, String interest, String music,
                                String books, String tv )
  {
    // The key is returned even when saveRecord fails.
    if ( key == null ) key = AppConfig.nextContactKey();
    final StringBuffer buff = new StringBuffer( 500 );
    buff.append( "1" )
      .append( "\u001f" ).append( key )
      .append( "\u001f" ).append( number )
      .append( "\u001f" ).append( firstName )
      .append( "\u001f" ).append( lastName )
      .append( "\u001f" ).append( nickname )
      .append( "\u001f" ).append( mobilePhone )
      .append( "\u001f" ).append( phoneType )
      .append( "\u001f" ).append( secondPhone )
      .append( "\u001f" ).append( email )
      .append( "\u001f" ).append( secondEmail )
      .append( "\u001f" ).append( msnId )
      .append( "\u001f" ).append( icqId )
      .append( "\u001f" ).append( gtalkId )
      .append( "\u001f" ).append( aimId )
      .append( "\u001f" ).append( yahooId )
      .append( "\u001f" ).append( company )
      .append( "\u001f" ).append( jobTitle )
      .append( "\u001f" ).append( fax )
      .append( "\u001f" ).append( url )
      .append( "\u001f" ).append( street )
      .append( "\u001f" ).append( postCode )
      .append( "\u001f" ).append( city )
      .append( "\u001f" ).append( country )
      .append( "\u001f" ).append( interest )
      .append( "\u001f" ).append( music )
      .append( "\u001f" ).append( books )
      .append( "\u001f" ).append( tv );
    this.saveRecord( buff.toString() );
    return key;
  }
  // find the record whose column 2 equals number; either overwrite it with a
  // minimal record marked "2" or delete it
  protected boolean setStatus( String number, boolean createContact )
  {
    if ( !this.containsValue( 2, number ) ) return false;
    if ( !number.startsWith("-") && !createContact )
    {
      // write a minimal record; remaining columns are left empty
      final StringBuffer buff = new StringBuffer( 15 );
      buff.append( currentId ).append( "\u001f" )
          .append( "2" )
          .append( "\u001f" ).append( number )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" )
          .append( "\u001f" );
      this.updateRecord( currentId, buff.toString() );
    }
    else
    {
      this.deleteCurrent();
    }
    return true;
  }

  // wrapper methods for "AC"
  protected static RecordTable createAcTable()
  {
    // Five columns per row, written by addCompanion.
    final RecordTable table = new RecordTable( "AC", 5 );
    table.openStore();
    return table;
  }
  /**
   * The companion text is stored as given, without sanitize, and a failed save is not reported.
   */
  protected void addCompanion( String companion )
  {
    // The companion's number, type and name are joined by US, so with the record ID prefixed by
    // saveRecord and the leading "0" this stores all five columns.
    this.saveRecord("0" + "\u001f" + companion);
  }
}
