/*
 * Builds a data-entry form whose visible fields depend on the entry argument: 0 shows name and
 * password, 1 adds a password confirmation, 2 shows a friend's phone number and a referral note,
 * and any other value shows no fields. All five text fields are created every time, so each getter
 * and setter works even for a field that was not appended. Callers poll result, which stays 0
 * until a command arrives. Getters return trimmed text and setters ignore null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class AccountForm extends Form implements CommandListener {
    /**
     * 0 means no command yet, 1 means OK and -1 means any other command. The form never resets it
     * to 0 after a command.
     */
    public int result = 0;
	private int cancelResult=-1;
	private int okResult=1;
    private Command okCommand;
	private TextField nameField;
	private TextField passwordField;
	private TextField confirmPasswordField;
	private TextField phoneField;
	private TextField referralField;

	public AccountForm(Canvas parent, String title, int entry) {
        super(title);
		nameField = new TextField("名称", "", 10, TextField.ANY);
		passwordField = new TextField("密码", "", 10, TextField.PASSWORD);
		confirmPasswordField = new TextField("密码确认", "", 10, TextField.PASSWORD);
		// Holds up to 11 characters, and the PHONENUMBER constraint limits input to phone-number
		// characters.
		phoneField = new TextField("好友电话号码", "", 11, TextField.PHONENUMBER);
		referralField = new TextField("推荐注释", "", 10, TextField.ANY);

		switch (entry) {
        case 0:
			append(nameField);
			append(passwordField);
			break;

        case 1:
			append(nameField);
			append(passwordField);
			append(confirmPasswordField);
            break;
        case 2:
			append(phoneField);
			append(referralField);
			break;
        default:
			break;
        }

        // The OK command is kept in a field so commandAction can tell it apart by identity.
        addCommand(okCommand = new Command("确定", Command.OK, 0));
		addCommand(new Command("返回", Command.EXIT, 0));
		setCommandListener(this);
    }

	public final void commandAction(Command c, Displayable d) {
		// Any command other than OK, including the back command, sets cancelResult.
		result = (c == okCommand) ? okResult : cancelResult;
    }

	public final String getConfirmPassword() {
		// Leading and trailing spaces are removed, so "  ab " becomes "ab".
		return confirmPasswordField.getString().trim();
	}

	public final String getReferralNote() {
		return referralField.getString().trim();
	}

	public final String getPassword() {
		return passwordField.getString().trim();
	}
	public final String getFriendPhone() {
		return phoneField.getString().trim();
	}

	public final String getName() {
		return nameField.getString().trim();
	}

	public final void setConfirmPassword(String str) {
		if (str != null) {
			confirmPasswordField.setString(str);
		}
	}

	public final void setReferralNote(String str) {
		if (str != null) {
			referralField.setString(str);
		}
	}

	public final void setPassword(String str) {
		if (str != null) {
			passwordField.setString(str);
		}
	}
	public final void setFriendPhone(String str) {
		if (str != null) {
			phoneField.setString(str);
		}
	}

	public final void setName(String str) {
		if (str != null) {
			nameField.setString(str);
		}
	}
}
