package com.zalvovo.app;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.persistance.model.ContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import server.StubServer;

/**
 * Base of the app's tests: each test gets the app as Android creates it, from the manifest and
 * res/raw/app.xml (the app keeps its first instance, its root folder and its ticket in static
 * fields, as it does its ticket and parsed documents, which would otherwise outlive a test), and the server stand-in on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected StubServer server;

	@Before
	public void startApp() throws Exception {
		ReflectionHelpers.setStaticField(SystemInfo.class, "root", null);
		AppDriver.delete(new File(SystemInfo.getRootUrl()));
		ReflectionHelpers.setStaticField(AccountUtil.class, "alfTicket", null);
		ReflectionHelpers.setStaticField(ContentProvider.class, "metadataContentMap", new ConcurrentHashMap<>());
		ReflectionHelpers.setStaticField(App.class, "instance", null);
		((App) RuntimeEnvironment.getApplication()).onCreate();
		server = AppDriver.startServer(0);
	}

	@After
	public void stopServer() {
		server.stop();
		// the data partition outlives the test JVM: the next app would start from this one's files
		AppDriver.delete(new File(SystemInfo.getRootUrl()));
	}
}
