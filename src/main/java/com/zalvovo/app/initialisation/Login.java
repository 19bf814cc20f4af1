/*
 * Builds the login screen configuration from an XML element. It hands any user ID and password it
 * finds to AccountUtil, so reading the element has a side effect on stored credentials. It also
 * picks up link targets for forgotten-password and register actions, plus a background and a text
 * colour from child elements.
 */
package com.zalvovo.app.initialisation;

import android.annotation.SuppressLint;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.Frame;

public class Login extends Frame {
    private String userId;
    private String password;
    public String forgotPassword;
    public String register;
    public Background background;


    @SuppressLint("DefaultLocale")
    public Login(XmlElement element) {
        super(element, null);

        if (element.attributes != null) {
            // Each of these spellings of the attribute name is accepted.
            String id = element.getAttribute("userID", "userid", "userId");
            if (id != null) {
                userId = id;
            }

            String password = element.getAttribute("password");
            if (password != null) {
                this.password = password;
            }

            String forgot = element.getAttribute("forgotpassword", "forgotPassword");
            if (forgot != null) {
                forgotPassword = forgot;
            }

            String reg = element.getAttribute("register");
            if (reg != null) {
                register = reg;
            }

            // Here password is the local value read above, not the field. Both values present
            // stores the pair together and sets the login status flag to true; only one present
            // stores just that credential and leaves the flag alone.
            if (userId != null && password != null) {
                AccountUtil.storeCredentials(userId, password);
                LoginActivity.saveStatusFlagStatic(true);
            } else if (userId != null) {
                AccountUtil.putCredential(AccountUtil.Credential.USERNAME, userId);
            } else if (password != null) {
                AccountUtil.putCredential(AccountUtil.Credential.PASSWORD, password);
            }
        }

        // A font child only supplies textColor; other font attributes are not read here.
        if (element.children != null) {
            XmlElement child = element.getXmlElement("background");
            if (child != null) {
                background = new Background(child);
            }

            child = element.getXmlElement("font");
            if (child != null) {
                textColor = child.getAttribute("color");
            }
        }

    }

    public boolean hasUsername() {
        return userId != null;
    }

    public boolean hasPassword() {
        return password != null;
    }

}
