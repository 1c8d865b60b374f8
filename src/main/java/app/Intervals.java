/*
 * Application entry class. A static block writes the application name and build numbers into
 * AppConfig when the class loads. BaseApp's two factory hooks create an AppPlatform, and an
 * IntervalsScreen built on a given Platform.
 */
package app;

import unnamed.AppConfig;
import unnamed.BaseApp;
import unnamed.IntervalsScreen;
import unnamed.LicensedMidlet;
import unnamed.Platform;

public class Intervals extends BaseApp {

    static {
        AppConfig.appName = "interango";
        AppConfig.buildDate = Integer.parseInt("20100831");
        AppConfig.buildNumber = Integer.parseInt("1428");
    }


    protected final Platform createPlatform() {
        return new AppPlatform(this);
    }


	protected final LicensedMidlet createMidlet(Platform p) {		
		return new IntervalsScreen(p);
	}
}
