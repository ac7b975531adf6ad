package com.renlefen.wesnap.apiobject;

/**
 * Password change request; Username may also be the e-mail.
 */
public class ChangePasswordForm {
	public String Username;
	public String Password;
	public String NewPassword;
}
