/*
 * Application subclass that enables MultiDex once its base context is attached. In onCreate it
 * stores static Resources and Context references, then touches the startup holder singletons and
 * runs ad initialization, so all of them exist before any activity starts.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
	private static Resources resources;
	private static Context applicationContext;

	@Override
    protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex needs the attached base context, so it must follow the super call.
		MultiDex.install(this);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// These static copies let code without a Context reach resources, but only after onCreate
		// has run.
		resources = getResources();
		applicationContext = getApplicationContext();
		// touch the singletons so they are created at startup
		StartupComponent firstComponent = StartupComponent.Holder.INSTANCE;
		StartupComponent secondComponent = StartupComponent.Holder.INSTANCE;
		StartupComponent thirdComponent = StartupComponent.Holder.INSTANCE;
		StartupComponent fourthComponent = StartupComponent.Holder.INSTANCE;
		AdManager.initialize();
		StartupModule firstModule = StartupModule.Holder.INSTANCE;
		StartupModule secondModule = StartupModule.Holder.INSTANCE;
	}

}
