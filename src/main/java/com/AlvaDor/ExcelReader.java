/*
 * Implements IReader by handing every call, with its arguments unchanged, to one XLSXReader
 * created with this object, and returning that reader's results for getVersion and isDocumentTop.
 * No method adds checks, state or ordering of its own, so call order and lifetime rules are those
 * of XLSXReader.
 */
package com.AlvaDor;

import android.app.Activity;
import android.view.View;

import com.XLSXReader.XLSXReader;
import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import dalvik.system.DexClassLoader;

public class ExcelReader implements IReader {
	/**
	 * Never reassigned, so every setter and openBook act on the same reader instance.
	 */
	private XLSXReader xlsxReader=new XLSXReader();
	

	public ExcelReader() {
		
	}

	@Override
	public String getVersion() {
		return xlsxReader.getVersion();
	}

	@Override
	public void setActivity(Activity activity) {
		xlsxReader.setActivity(activity);
	}

	@Override
	public void setRootView(View view) {
		xlsxReader.setRootView(view);
	}

	@Override
	public void setMainView(View view) {
		xlsxReader.setMainView(view);
	}

	@Override
	public void openBook(String fileName, String password) {
		
		xlsxReader.openBook(fileName, password);
	}

	@Override
	public void setListener(IReaderCallbackListener cbListener) {
		xlsxReader.setListener(cbListener);
	}

	@Override
	public void setLibsPath(String strLibPath, String strTempPath) {
		xlsxReader.setLibsPath(strLibPath, strTempPath);
	}

	@Override
	public void addPlugin(DexClassLoader dexLoader, String strRoot) {
		xlsxReader .addPlugin(dexLoader, strRoot);
		
	}

	@Override
	public void toFinish() {
		xlsxReader.toFinish();
	}

	@Override
	public void setNightMode(boolean isNight) {
		xlsxReader.setNightMode(isNight);
	}

	@Override
	public boolean isDocumentTop() {
		return xlsxReader.isDocumentTop();
	}
	
    @Override 
    public void doAction(int actionType, Object arg1, Object arg2) {
        xlsxReader.doAction(actionType, arg1, arg2);
    }
	
	

}
