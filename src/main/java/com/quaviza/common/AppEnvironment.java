package com.quaviza.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;

/**
 * The host activity and settings a SheetController runs with. Without an activity, the context
 * and the assets are null.
 */
public class AppEnvironment {
	private Activity activity = null;
	private Bundle settings = null;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setSettings(Bundle settings) {
		this.settings = settings;
	}

	public Context getApplicationContext() {
		return activity != null ? activity.getApplicationContext() : null;
	}

	public AssetManager getAssets() {
		return activity != null ? activity.getAssets() : null;
	}
}
