package com.tencent.mtt.external.reader;

/**
 * Stand-in for the host app's callback interface, which the host provides at run time and no
 * registry serves: the plug-in reports every event, error and result through this one member.
 */
public interface IReaderCallbackListener {
	void onCallBackAction(int actionType, Object arg1, Object arg2);
}
