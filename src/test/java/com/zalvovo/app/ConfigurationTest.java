/*
 * Checks how the app loads its configuration: the bundled res/raw/app.xml, or appxml/app.xml under
 * the root folder, which takes precedence. configure writes the file there and runs App.onCreate
 * again, so the static configuration, app name, family and colours are rebuilt from it before each
 * assertion. The remaining tests check a title bar with only a font colour and that names and
 * resource lookups match under a Turkish default locale.
 */
package com.zalvovo.app;

import android.widget.TextView;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.initialisation.AppConfiguration;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.initialisation.PropertyParser;
import com.zalvovo.app.initialisation.Side;
import com.zalvovo.app.persistance.model.actions.MapTypeAction;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.StreamUtils;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.zalvovo_app.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A1: the configuration comes from res/raw/app.xml, or from appxml/app.xml under the root folder, which wins; its names,
 * colours and title bar read the same on any device.
 */
public class ConfigurationTest extends AppTest {

	@Test
	public void appStartsFromTheManifestWithTheBundledConfiguration() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		AppConfiguration configuration = App.getAppConfiguration();
		assertEquals("zalvovo", App.getAppName());
		// The bundled title bar colour carries full alpha, ff, in its top byte.
		assertEquals(0xff336699, configuration.appProperties.titlebar.background.getFirstColor());
		assertEquals(Layout.LAYOUT_TABS, configuration.getLayout());
		// The bundled configuration declares 12 top-level children, while the file in appxml below
		// declares only 2.
		assertEquals(12, configuration.getChildren().size());
		assertFalse(App.isAppFamily(App.AppFamily.PRAXIS));
	}

	/** Installs the configuration under the root folder, where it wins, and restarts the app on it. */
	private static void configure(String appXml) throws Exception {
		// AppTest deletes the root folder before each test, so nothing written here outlives the
		// test; mkdirs creates the appxml folder on that fresh root.
		File file = FileUtils.newFile(SystemInfo.getRootUrl(), "appxml/app.xml");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), appXml.getBytes(StandardCharsets.UTF_8));
		// Calling onCreate on the running instance reads the configuration again, now finding this
		// file.
		App.getInstance().onCreate();
	}

	@Test
	public void appXmlUnderTheRootFolderWins() throws Exception {
		configure("<app appName=\"other\" appFamily=\"PraxisApp\"><app-properties><titlebar><background color=\"000000\" alpha=\"0.05\"/></titlebar></app-properties>"
				+ "<html title=\"One\"><![CDATA[<p>one</p>]]></html><html title=\"Two\"><![CDATA[<p>two</p>]]></html></app>");
		assertEquals("other", App.getAppName());
		assertTrue(App.isAppFamily(App.AppFamily.PRAXIS));
		// Each html element becomes one child, so the two pages count 2.
		assertEquals(2, App.getAppConfiguration().getChildren().size());
		// a faint title bar: alpha 0.05 is 12 of 255
		assertEquals(0x0c000000, App.getAppConfiguration().appProperties.titlebar.background.getFirstColor());
	}

	@Test
	public void titleBarWithoutBackgroundShowsItsTitleInItsFont() throws Exception {
		// No background element is given, so only the font colour is set; a six-digit colour gets
		// full alpha, so ff0000 must read as 0xffff0000.
		configure("<app><app-properties><titlebar><font-normal color=\"ff0000\"/></titlebar></app-properties><html title=\"One\"/><html title=\"Two\"/></app>");
		MainFragmentActivity main = AppDriver.launch().get();
		// The title is a custom view in the action bar, and its text colour carries the configured
		// font colour.
		assertEquals(0xffff0000, ((TextView) main.getSupportActionBar().getCustomView()).getCurrentTextColor());
	}

	@Test
	public void configurationReadsAlikeUnderATurkishLocale() throws Exception {
		Locale device = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			configure("<app appName=\"praxisApp\"><app-properties environment=\"production\"/><html title=\"One\"/><html title=\"Two\"/></app>");
			assertTrue(App.isAppName(App.AppName.PRAXISAPP));
			assertEquals(WebUtil.Environment.PRODUCTION, WebUtil.environment);
			assertEquals(R.string.lbl_sync, App.getResourceId("lbl_sync", App.CustomResourceType.STRING));
			assertEquals(R.id.title, App.getIdentifier("title", App.ResourceType.ID));
			assertEquals(Side.Location.RIGHT, new Side(PropertyParser.readStream(StreamUtils.convertStringToStream("<side location=\"right\"/>")), null).location);
			assertEquals(MapTypeAction.MapType.MAP_TYPE_SATELLITE, MapTypeAction.MapType.getMapType("satellite"));
		} finally {
			// The default locale is process-wide, so it is restored even when an assertion fails,
			// to keep it from leaking into later tests.
			Locale.setDefault(device);
		}
	}
}
