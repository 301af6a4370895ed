package com.tencent.mtt.external.reader;

import android.app.Activity;
import android.view.View;

import dalvik.system.DexClassLoader;

/**
 * Stand-in for the host app's reader plug-in interface, which the host provides at run time and
 * no registry serves: only the members com.AlvaDor.ExcelReader implements.
 */
public interface IReader {
	String getVersion();

	void setActivity(Activity activity);

	void setRootView(View view);

	void setMainView(View view);

	void openBook(String fileName, String password);

	void setListener(IReaderCallbackListener listener);

	void setLibsPath(String libPath, String tempPath);

	void addPlugin(DexClassLoader loader, String root);

	void toFinish();

	void setNightMode(boolean night);

	boolean isDocumentTop();

	void doAction(int actionType, Object arg1, Object arg2);
}
