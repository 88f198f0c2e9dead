/*
 * Takes over button clicks from a dialog: `setHandler` uses reflection to replace the dialog's
 * internal `mAlert.mHandler` with this handler, and `handleMessage` then calls the
 * `OnClickListener` carried in `msg.obj` with the button code from `msg.what`. The dialog is held
 * weakly, so it may be gone by the time a click arrives.
 */
package com.obbedor.app.core.handler;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class AlertDialogHandler extends Handler {
	private WeakReference<DialogInterface> dialogRef;

	public AlertDialogHandler(DialogInterface alertDialog) {

		//使用弱引用
		dialogRef = new WeakReference<DialogInterface>(alertDialog);

	}

	@Override
	public void handleMessage(Message msg) {
		try{
			switch (msg.what) {
				case DialogInterface.BUTTON_POSITIVE:
				case DialogInterface.BUTTON_NEGATIVE:
				case DialogInterface.BUTTON_NEUTRAL:

					((DialogInterface.OnClickListener) msg.obj).onClick(dialogRef.get(),
							msg.what);
					break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public void setHandler(){
		DialogInterface alertDialog = dialogRef.get();
		try{
			// `getDeclaredField` searches only the runtime class itself; if the field is absent,
			// or the dialog has been collected, the exception is printed and the dialog keeps its
			// own handler.
			Field field = alertDialog.getClass().getDeclaredField("mAlert");
			field.setAccessible(true);
			// 获得mAlert变量的值
			Object obj = field.get(alertDialog);
			field = obj.getClass().getDeclaredField("mHandler");
			field.setAccessible(true);
			// 修改mHandler变量的值，使用当前Handler
			field.set(obj, this );
		}catch(Exception e){
			e.printStackTrace();
		}

	}
}
