package com.zalvovo.app.start;

import com.zalvovo.app.PraxisAppRunner;

import org.junit.runner.RunWith;

/** The start of the PraxisApp application (com.zalvovo.app.praxis_app). Run with: mvn -Pstart test -Dtest=StartPraxisApp */
@RunWith(PraxisAppRunner.class)
public class StartPraxisApp extends StartApp {
}
