/*
 * Application entry point that adds nothing to the base application's startup.
 */
package com.callavan.cake;

public class MainApplication extends com.elvovia.base.MainApplication {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
