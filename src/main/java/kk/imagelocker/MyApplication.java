/*
 * Sets up app-wide state once per process. It keeps a static instance for getAppContext,
 * initialises the shared actions, loads typefaces, installs a console adapter and a disk adapter
 * for logging, and replaces the VM StrictMode policy.
 */
package kk.imagelocker;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import kk.common.AppActions;
import app.utils.TypefaceHolder;

public class MyApplication extends Application {

	// Keeps a reference of the application context
	private static MyApplication instance;

	/**
	 * Reads the static set in onCreate, so it works only after the application object has been
	 * created.
	 */
	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	public void onCreate() {

		super.onCreate();


		AppActions.init(0);

		instance = this;
		TypefaceHolder.loadTypefaces(this);
		PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
				.showThreadInfo(false)
				.tag("GalleryLock")
				.build();

		// Both adapters report no priority as loggable, so Logger calls produce no console or disk
		// output.
		Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
			@Override
			public boolean isLoggable(int priority, String tag) {
				return false;
			}
		});

		Logger.addLogAdapter(new DiskLogAdapter() {
			@Override public boolean isLoggable(int priority, String tag) {
				return false;
			}
		});

		try {
			// Forces the AsyncTask class to load here; any failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}

		// A VmPolicy built with no options turns off all StrictMode VM checks.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

	}
}
