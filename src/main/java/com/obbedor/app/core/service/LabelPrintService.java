/*
 * Unbound service that takes a list of label models from the start intent. On a worker thread it
 * renders each model with LabelPrint60 and sends the bytes to the shared printer instance. The
 * result is shown as a toast on the main thread, and then that start request is stopped; an empty
 * or missing list stops at once.
 */
package com.obbedor.app.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.wise.seller.labelprint.LabelPrint60;
import com.obbedor.wise.seller.labelprint.LabelPrintModel;
import com.printer.sdk.PrinterInstance;

import java.util.ArrayList;

/**
 * 标签打印服务：prints the labels of "BUNDLE_LABEL_PRINT"/"printModelArrayList" (LabelPrint60
 * commands) on the label printer connected through PrinterInstance.mPrinter, in the background,
 * and stops when the job is done.
 */
public class LabelPrintService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or a missing bundle counts as nothing to print.
        Bundle bundle = intent == null ? null : intent.getBundleExtra("BUNDLE_LABEL_PRINT");
        @SuppressWarnings("unchecked")
        final ArrayList<LabelPrintModel> models = bundle == null ? null
                : (ArrayList<LabelPrintModel>) bundle.getSerializable("printModelArrayList");
        if (models == null || models.isEmpty()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Toasts need a looper thread, so the result is posted back to the main looper.
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = printLabels(models);
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        AndroidUtil.showToastMessage(LabelPrintService.this, ok ? "打印成功" : "打印失败", Toast.LENGTH_SHORT);
                        // stopSelf with this start id stops the service only if no later start
                        // request has arrived, so a newer job keeps running.
                        stopSelf(startId);
                    }
                });
            }
        }, "LabelPrintService").start();
        return START_NOT_STICKY;
    }

    /** Sends every label to the printer; false as soon as one cannot be sent. */
    static boolean printLabels(ArrayList<LabelPrintModel> models) {
        PrinterInstance printer = PrinterInstance.mPrinter;
        if (printer == null) return false;
        for (LabelPrintModel model : models) {
            byte[] data = new LabelPrint60(model).getPrintData();
            // Empty label data is skipped; a negative send result aborts the rest of the list and
            // reports failure.
            if (data.length > 0 && printer.sendBytesData(data) < 0) return false;
        }
        return true;
    }
}
