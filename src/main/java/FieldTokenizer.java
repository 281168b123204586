// string tokenizer to split record fields
public class FieldTokenizer
{
  private String text;
  private char separator;
  private int length;
  private int position;
  private boolean finished;
  
  protected FieldTokenizer( final String text, char onChar )
  {
    this.text = text;
    this.separator = onChar;
    this.length = text.length();
    this.position = 0;
    this.finished = false;
  }
  
  /**
   * Returns the text up to the next separator and moves past it; once no separator remains it
   * returns the rest exactly once, possibly empty, then null. For example "a,,b" split on ','
   * yields "a", "", "b", then null.
   */
  protected String nextToken()
  {
    if (this.finished) return null;
    int pos = this.text.indexOf(this.separator, this.position);
    String result;
    if (pos == -1) {
      result = this.text.substring(this.position);
      this.finished = true;
    }
    else {
      result = this.text.substring(this.position, pos);
      this.position = pos + 1;
    }
    return result;
  }
  
  /**
   * Returns all unread text, separators included, and ends tokenizing, so later calls to either
   * method return null.
   */
  protected String remainder()
  {
    if (this.finished) return null;
    final String result = this.text.substring(this.position);
    this.finished = true;
    return result;
  }
}
