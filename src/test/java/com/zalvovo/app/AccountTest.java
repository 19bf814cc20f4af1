/*
 * Login-related tests built on AppTest, whose server field is the stub server. configure writes a
 * small app.xml under the root directory and reruns App.onCreate so the next launch reads it.
 * login() launches the main activity and follows it to the login screen, and page() waits for an
 * opened web page before reading the screen. The logout tests start from a logged-in home screen
 * via AppDriver.home(true).
 */
package com.zalvovo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.SplashScreen;
import com.zalvovo.app.activities.TermsAndConditions;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.zalvovo_app.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login screen links and pages, credentials from the configuration, and log out (B2-B5). */
public class AccountTest extends AppTest {

	/** Delivers a configuration with the given login element as appxml/app.xml, as a sync would. */
	private void configure(String login) throws Exception {
		File file = FileUtils.newFile(SystemInfo.getRootUrl(), "appxml/app.xml");
		// The root directory may be empty at this point, so the appxml folder is created first.
		file.getParentFile().mkdirs();
		// A minimal configuration with one News tab over the /news folder and a home HTML page;
		// the login element is spliced into app-properties.
		Files.write(file.toPath(), ("<app appName=\"zalvovo\"><app-properties><titlebar><background color=\"336699\"/></titlebar>" + login
				+ "</app-properties><canvas><navigationItem titleKey=\"News\"/><folder representation=\"flat\"><path>/news</path></folder></canvas>"
				+ "<html title=\"Home\"><![CDATA[<p>home</p>]]></html></app>").getBytes(StandardCharsets.UTF_8));
		// Rerunning onCreate makes the application reload the configuration that was just written,
		// before anything is launched.
		App.getInstance().onCreate();
	}

	/** The login screen, as the launched app starts it. */
	private Activity login() throws Exception {
		// The main activity starts whatever comes next; here that must be the login screen.
		Activity login = AppDriver.next(AppDriver.launch().get()).get();
		assertEquals(LoginActivity.class, login.getClass());
		return login;
	}

	/** What the login screen shows once its page has loaded. */
	private static List<String> page(Activity login) {
		// The screen shows web page: (html) until a real page has loaded; this waits up to 10
		// seconds for that to change.
		AppDriver.waitFor(() -> !AppDriver.screen(login).contains("web page: (html)"), 10000);
		return AppDriver.screen(login);
	}

	@Test
	public void credentialsInTheConfigurationSkipTheLoginScreen() throws Exception {
		configure("<login userID=\"demo\" password=\"demo\"/>");
		MainFragmentActivity main = AppDriver.launch().get();
		// No activity is started after main, so the credentials from the configuration replaced
		// the login screen.
		assertNull(AppDriver.next(main));
		// The sync uses those credentials and brings the Summer fair document into the News tab.
		AppDriver.sync(main);
		assertTrue(AppDriver.screen(main).toString(), AppDriver.screen(main).containsAll(Arrays.asList("tab: News (selected)", "ItalicTextView: Summer fair")));
	}

	@Test
	public void forgotPasswordAndRegisterLinksOpenTheirPages() throws Exception {
		configure("<login forgotPassword=\"https://www.app-vendor.example/password\" register=\"https://www.app-vendor.example/register\"/>");
		Activity login = login();
		AppDriver.click(login, login.getString(R.string.lbl_forgotPassword));
		assertEquals(Arrays.asList("web page: https://www.app-vendor.example/password"), page(login));
		// Launched again, because the first link left the login screen showing its page.
		login = login();
		AppDriver.click(login, login.getString(R.string.lbl_register));
		assertEquals(Arrays.asList("web page: https://www.app-vendor.example/register"), page(login));
	}

	@Test
	public void loginMenuOpensItsLinksAndTheLegalPages() throws Exception {
		// Marks the splash and terms screens as already seen, keyed by their tags, so the launch
		// goes straight to login.
		App.getInstance().getSharedPreferences("sharedPreferences", 0).edit().putBoolean(SplashScreen.getStaticTag(), true)
				.putBoolean(TermsAndConditions.getStaticTag(), true).commit();
		Activity login = login();
		NavigationTest.select(NavigationTest.menu(login), "Visit us");
		// Visit us comes from the shipped configuration, and its page lives on the configured
		// host.
		assertEquals(Arrays.asList("web page: http://" + WebUtil.HOST + "/repository/service/places/town-hall.html"), page(login));
		login = login();
		NavigationTest.select(NavigationTest.menu(login), login.getString(R.string.lbl_legalInfo));
		assertEquals(Arrays.asList("web page: https://www.app-vendor.example/impressum"), page(login));
		login = login();
		NavigationTest.select(NavigationTest.menu(login), login.getString(R.string.lbl_dataProtectionRegulations));
		assertEquals(Arrays.asList("web page: https://www.app-vendor.example/datenschutz"), page(login));
	}

	@Test
	public void logoutAsksThenClearsLocalDataUnregistersAndShowsTheLogin() throws Exception {
		ActivityController<MainFragmentActivity> controller = AppDriver.home(true);
		// back in the app with a ticket, the device registers for push
		controller.pause().stop().restart().resume();
		// Push registration happens asynchronously after the resume, so the test waits for it
		// before logging out.
		AppDriver.waitFor(() -> !server.registrations().isEmpty(), 10000);
		MainFragmentActivity main = controller.get();
		NavigationTest.tab(main, "Sync");
		NavigationTest.select(NavigationTest.menu(main), "Logout");
		// Logging out first asks for confirmation; only the positive button goes on.
		assertTrue(NavigationTest.dialog().contains("TextView: " + main.getString(R.string.msg_logoutConfirmation)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Logging out removes the device's push registration from the server.
		AppDriver.waitFor(() -> server.registrations().isEmpty(), 10000);
		// All local data is gone: the root directory has no entries left.
		assertEquals(0, new File(SystemInfo.getRootUrl()).list().length);
		// The stored login flag is removed, so the next launch asks for a login again.
		assertFalse(main.getSharedPreferences("sharedPreferences", 0).contains(LoginActivity.getStaticTag()));
		List<String> home = AppDriver.screen(main);
		// The News tab stays but now shows the empty-list text.
		assertTrue(home.toString(), home.containsAll(Arrays.asList("tab: News (selected)", "TextView: " + main.getString(R.string.lbl_emptyListview))));
		Activity login = AppDriver.next(main).get();
		assertEquals(LoginActivity.class, login.getClass());
		assertTrue(AppDriver.screen(login).contains("Button: " + login.getString(R.string.lbl_login)));
	}

	@Test
	public void logoutWithoutTheDevicesDataStillShowsTheLogin() throws Exception {
		MainFragmentActivity main = AppDriver.home(true).get();
		// the device's data can't be read (no phone-state permission)
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		NavigationTest.tab(main, "Sync");
		NavigationTest.select(NavigationTest.menu(main), "Logout");
		AppDriver.waitFor(() -> NavigationTest.dialog().contains("TextView: " + main.getString(R.string.msg_logoutConfirmation)), 10000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> true, 0);
		// Even so, the login screen follows the main activity.
		assertEquals(LoginActivity.class, AppDriver.next(main).get().getClass());
	}
}
