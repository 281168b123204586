/*
 * Base form that remembers the screen that was current when it was built. When shown, it records
 * itself as Berg.currentScreen and becomes the displayed screen, with an optional alert on top.
 * The action code given to showForm later decides where goBack leads.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public class NavigableForm extends Form implements BaseScreen {
	private int action = -1;
	private BaseScreen previous = null;

	/**
	 * Constructor for this screen.
	 * @param label
	 */
	protected NavigableForm(String label) {
		super(label);
		// Captured at construction, so the form must be built before it replaces
		// Berg.currentScreen.
		previous = Berg.currentScreen;
	}

	public int getAction() {
		return action;
	}
	
	public BaseScreen getPrevious() {
		return previous;
	}

	public void setPrevious(BaseScreen prev) {
		previous = prev;
	}

	public void showForm(int action, CommandListener cl) {
		this.action = action;
		setCommandListener(cl);
		Berg.currentScreen = this;
		Display.getDisplay(Berg.midlet).setCurrent(this);
	}

	public void goBack() {
		// Action 15 reopens the contact info for controller.currentContactId, and action 31
		// reopens the buddy chat, both handing on the stored previous screen; any other code shows
		// this form again.
		switch ( action ) {
			case 15:
				Berg.controller.showContactInfo(
					Berg.controller.currentContactId, previous);
				break;
			case 31:
				Berg.controller.showBuddyChat(previous);
				break;
			default:
				Berg.currentScreen = this;
				Display.getDisplay(Berg.midlet).setCurrent(this);
				break;
		}
	}

	public void showForm(Alert alert, int action, CommandListener cl) {
		this.action = action;
		setCommandListener(cl);
		Berg.currentScreen = this;
		Display.getDisplay(Berg.midlet).setCurrent(this);
		MessengerController.pause();
		// The form is made current first, then the alert is shown over it with this form as the
		// screen to return to when the alert is dismissed.
		Display.getDisplay(Berg.midlet).setCurrent(alert, this);
	}

	public void showAlert(Alert alert) {
		Berg.currentScreen = this;
		Display.getDisplay(Berg.midlet).setCurrent(this);
		MessengerController.pause();
		Display.getDisplay(Berg.midlet).setCurrent(alert, this);
	}
}
