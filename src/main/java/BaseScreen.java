import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;

/**
 * Shared by ListScreen and TextInputScreen; getTitle comes from Displayable.
 */
public interface BaseScreen {
  String getTitle ();
  int getScreenId ();
  BaseScreen getPrevious ();
  void setPrevious (BaseScreen previous);
  void show (int screenId, CommandListener listener);
  void showSelf ();
  void showAlertWithId (Alert alert, int screenId, CommandListener listener);
  void showAlert (Alert alert);
}
