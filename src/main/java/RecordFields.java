/**
 * Container for five string record fields.
 * Use member access to these variables to assign them.
 */
public class RecordFields
{
  protected String firstValue = "";
  protected String secondValue = "";
  protected String thirdValue = "";
  protected String fourthValue = "";
  protected String fifthValue = "";
}
