package com.zalvovo.app;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/** Runs a test under the PraxisApp application id (com.zalvovo.app.praxis_app): its manifest and resources apk from the build. */
public class PraxisAppRunner extends RobolectricTestRunner {

	public PraxisAppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = new Properties();
		properties.putAll(super.getBuildSystemApiProperties());
		String apk = properties.getProperty("android_resource_apk");
		properties.setProperty("android_resource_apk", apk.replace("resources.ap_", "praxis/resources.ap_"));
		properties.setProperty("android_merged_manifest", apk.replace("resources.ap_", "praxis/AndroidManifest.xml"));
		return properties;
	}
}
