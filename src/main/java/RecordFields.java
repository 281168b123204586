/**
 * A contact found by a search: its id, first name, last name, nickname and mobile phone.
 * Use member access to these variables to assign them.
 */
public class RecordFields
{
  protected String id = "";
  protected String firstName = "";
  protected String lastName = "";
  protected String nickname = "";
  protected String mobilePhone = "";
}
