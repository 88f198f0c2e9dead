/*
 * Receives a broadcast and, when it has a "type" extra, posts the same sticky red-dot events as
 * the foreground branch of the push receiver. Types 1, 2, 3, 6 and 9 mark PrecautionActivity plus
 * one type-specific screen; any other type posts nothing.
 */
package com.obbedor.app.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obbedor.wise.seller.event.ShowRedDotEvent;

import org.greenrobot.eventbus.EventBus;

public class UmengReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.hasExtra("type")){
			// A non-numeric or null "type" value throws NumberFormatException, which is not caught
			// here.
			int pushTypeCode = Integer.parseInt(intent.getStringExtra("type"));
			// The shared PrecautionActivity dot is posted before the type-specific dot.
			if (pushTypeCode == 1 || pushTypeCode == 2 || pushTypeCode == 3
					|| pushTypeCode == 6 || pushTypeCode == 9) {
				EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT, "PrecautionActivity"));
			}
			switch (pushTypeCode) {
				case 1:
					EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT, "IOOutListActivity"));
					break;
				case 2:
					EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT, "IOInListActivity"));
					break;
				case 3:
					EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT, "SaleListActivity"));
					break;
				case 6:
					EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT, "SaleOrderList"));
					break;
				case 9:
					EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_SHOW_RED_DOT, "SaleUndersellingListActivity"));
					break;
			}
		}
	}

}
