package com.zalvovo.app;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.SplashScreen;
import com.zalvovo.app.activities.TermsAndConditions;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.zalvovo_app.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** B1 log in through the form, B6 the session ticket, both against the server stand-in. */
public class LoginTest extends AppTest {

	private void logInAndExpectToast(Activity login, String password, int message) {
		ShadowToast.reset();
		AppDriver.logIn(login, "demo", password);
		AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
		assertEquals(login.getString(message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logInThroughTheFormAfterAnEmptyFieldAndWrongCredentials() throws Exception {
		App.getInstance().getSharedPreferences("sharedPreferences", 0).edit().putBoolean(SplashScreen.getStaticTag(), true)
				.putBoolean(TermsAndConditions.getStaticTag(), true).commit();
		ActivityController<Activity> form = AppDriver.next(AppDriver.launch().get());
		Activity login = form.get();
		assertEquals(LoginActivity.class, login.getClass());
		// the keyboard gets text fields: an e-mail address and a password
		List<EditText> fields = AppDriver.views(login.getWindow().getDecorView(), EditText.class);
		int kind = InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION;
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, fields.get(0).getInputType() & kind);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, fields.get(1).getInputType() & kind);
		logInAndExpectToast(login, "", R.string.msg_missingRequiredFields);
		logInAndExpectToast(login, "wrong", R.string.msg_wrongCredentials);
		assertFalse(login.isFinishing());

		// turned, the screen is built again (the system restores its form fragment without the form)
		login = form.recreate().get();
		assertEquals(2, AppDriver.views(login.getWindow().getDecorView(), EditText.class).size());

		AppDriver.logIn(login, "demo", "demo");
		AppDriver.waitFor(login::isFinishing, 60000);
		assertTrue(App.getInstance().getSharedPreferences("sharedPreferences", 0).getBoolean(LoginActivity.getStaticTag(), false));
		assertTrue(AccountUtil.getCredential(AccountUtil.Credential.ALF_TICKET).startsWith("TICKET_"));
		// the first sync ran before the form closed
		assertEquals(5, StaticMetadataDB.selectAll(login).size());
	}

	@Test
	public void ticketIsReusedCheckedWithTheServerAndRenewed() throws Exception {
		Context context = App.getInstance();
		AccountUtil.storeCredentials("demo", "demo");
		String first = WebUtil.getAlfTicket(context);
		assertTrue(first.startsWith("TICKET_"));
		assertEquals(first, WebUtil.getAlfTicket(context));

		// a server that no longer knows the ticket: a new one, kept for the next calls
		server.stop();
		server = AppDriver.startServer(0);
		String second = WebUtil.getAlfTicket(context);
		assertNotEquals(first, second);
		assertEquals(second, WebUtil.getAlfTicket(context));

		// older than 120 minutes: renewed without asking the server
		context.getSharedPreferences("credentials", 0).edit()
				.putLong(AccountUtil.Credential.ALF_TICKET_EXPIRATION.name(), System.currentTimeMillis() - 121 * 60 * 1000L).commit();
		String third = WebUtil.getAlfTicket(context);
		assertNotEquals(second, third);
		assertEquals(third, WebUtil.getAlfTicket(context));
	}

	@Test
	public void productionHostIsAskedOverHttpsFromTheFirstLogin() {
		// a configuration with environment="production" and neither host nor ssl
		WebUtil.HOST = null;
		WebUtil.environment = WebUtil.Environment.PRODUCTION;
		WebUtil.uninit();
		assertEquals("https://www.app.example/repository/service/api/login", ReflectionHelpers.callStaticMethod(WebUtil.class, "getLoginUrl"));
		WebUtil.environment = WebUtil.Environment.DEV;
	}
}
