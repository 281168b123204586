/*
 * Common contract of the screens: each one keeps a screen ID and a previous screen, and can show
 * itself, go back, or show an alert over itself.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;

public interface BaseScreen {
  String getTitle ();
  int getAction ();
  BaseScreen getPrevious ();
  void setPrevious (BaseScreen previous);
  void showForm (int screenId, CommandListener listener);
  void goBack ();
  void showForm (Alert alert, int screenId, CommandListener listener);
  void showAlert (Alert alert);
}
