/*
 * Background job that, for each intent it receives, runs BaseBusiness.UploadOldFile_All_DB on the
 * IntentService worker thread and ignores the intent's contents.
 */
package com.obbedor.app.core.service;

import android.app.IntentService;
import android.content.Intent;

import com.obbedor.app.core.business.BaseBusiness;

public class DataNetSynIntentService extends IntentService {

	public DataNetSynIntentService() {
		super("DataNetSynIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BaseBusiness.UploadOldFile_All_DB();
	}

}
