package com.zalvovo.app;

import com.zalvovo.app.initialisation.AppConfiguration;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.utils.FileUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A1: the configuration comes from res/raw/app.xml, or from appxml/app.xml under the root folder, which wins. */
public class ConfigurationTest extends AppTest {

	@Test
	public void appStartsFromTheManifestWithTheBundledConfiguration() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		AppConfiguration configuration = App.getAppConfiguration();
		assertEquals("zalvovo", App.getAppName());
		assertEquals(0xff336699, configuration.appProperties.titlebar.background.getFirstColor());
		assertEquals(Layout.LAYOUT_TABS, configuration.getLayout());
		assertEquals(12, configuration.getChildren().size());
		assertFalse(App.isAppFamily(App.AppFamily.PRAXIS));
	}

	@Test
	public void appXmlUnderTheRootFolderWins() throws Exception {
		File file = FileUtils.newFile(SystemInfo.getRootUrl(), "appxml/app.xml");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<app appName=\"other\" appFamily=\"PraxisApp\"><app-properties><titlebar><background color=\"000000\"/></titlebar></app-properties>"
				+ "<html title=\"One\"><![CDATA[<p>one</p>]]></html><html title=\"Two\"><![CDATA[<p>two</p>]]></html></app>").getBytes(StandardCharsets.UTF_8));
		App.getInstance().onCreate();
		assertEquals("other", App.getAppName());
		assertTrue(App.isAppFamily(App.AppFamily.PRAXIS));
		assertEquals(2, App.getAppConfiguration().getChildren().size());
	}
}
