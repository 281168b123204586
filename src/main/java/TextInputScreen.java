/*
 * A free-text TextBox screen that follows the same screen contract as the list screens. It records
 * the screen it was created over, remembers the screen ID given to showForm, and makes itself the
 * current screen when shown. Unlike ListScreen, goBack always redisplays this box and never asks
 * the controller to rebuild it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Implements the BaseScreen interface.

public class TextInputScreen extends TextBox implements BaseScreen {
// Screen ID
  private int screenId = -1;
// Previous screen
  private BaseScreen previous = null;

  /**
   * TextField.ANY accepts any characters, and maxSize caps the length. previous is the screen that
   * is current at construction.
   */
  protected TextInputScreen (String title, String text, int maxSize) {
      super (title, text, maxSize, TextField.ANY);

      this.previous = Berg.currentScreen;
  }

  public int getAction () {
      return this.screenId;
  }

  public BaseScreen getPrevious () {
      return previous;
  }

  public void setPrevious (BaseScreen previous) {
      this.previous = previous;
  }

  public void showForm (int screenId, CommandListener listener) {
      this.screenId = screenId;
      this.setCommandListener (listener);

      Berg.currentScreen = this;
      Display.getDisplay (Berg.midlet).setCurrent (this);
  }

  public void goBack () {
      Berg.currentScreen = this;
      Display.getDisplay (Berg.midlet).setCurrent (this);
  }

  public void showForm (Alert alert, int screenId, CommandListener listener) {
      this.screenId = screenId;
      this.setCommandListener (listener);

      Berg.currentScreen = this;
      Display.getDisplay (Berg.midlet).setCurrent (this);

      // The box is made current before pausing, so it is shown again once the alert is dismissed.
      MessengerController.pause ();
      Display.getDisplay (Berg.midlet).setCurrent (alert, this);
  }

  public void showAlert (Alert alert) {
      Berg.currentScreen = this;
      Display.getDisplay (Berg.midlet).setCurrent (this);

      MessengerController.pause ();
      Display.getDisplay (Berg.midlet).setCurrent (alert, this);
  }
}
