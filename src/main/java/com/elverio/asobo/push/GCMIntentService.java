package com.elverio.asobo.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import com.elverio.util.LogWrapper;

public class GCMIntentService extends IntentService {

	private Handler m_pUiHandler;

	public GCMIntentService() {
		super("GCMIntentService");
		LogWrapper.logDebug("START");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogWrapper.logDebug("START");
		PushActionManager pAction = new PushActionManager(this, m_pUiHandler);
		pAction.receiveMessage(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LogWrapper.logDebug("START");
		// onHandleIntent runs on the worker thread. This handler is created on the main thread
		// before super.onStart hands the intent to that thread, so posts to it reach the UI.
		m_pUiHandler = new Handler();
		super.onStart(intent, startId);
	}
}
