// Stand-in for the Umeng push SDK class com.umeng.message.UmengMessageService (the SDK is not served
// by any registry). Push is not rebuilt: no push service starts this service.
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each intent it is started with to {@link #onMessage}, off the main thread.
 */
public abstract class UmengMessageService extends IntentService {

    public UmengMessageService() {
        super("UmengMessageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            onMessage(this, intent);
        }
    }

    /** One pushed message; its JSON is in the intent's "body" extra. */
    public abstract void onMessage(Context context, Intent intent);
}
