package com.library.gcmandroid;

/**
 * Callbacks from the GCM helpers. Unity implements it and hands it to Notification.onCreate.
 */
public interface NotifyAction {
	void OnRegisterIdReceived(String regId);

	void OnDebug(String message);
}
