/*
 * Hands the ad SDK its attribute and transition resources when the process starts, before any
 * activity can inflate an ad view, and reads the installed version name.
 */
package at.telrilix.appv11;

import android.app.Application;
import android.content.pm.PackageManager;

import net.dorlavio.ADvantage;

public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ADvantage.setADvantageData(R.styleable.ADvantage, R.anim.animation_hold);
	}

	public String getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing own package yields an empty version rather than an exception.
			return "";
		}
	}
}
