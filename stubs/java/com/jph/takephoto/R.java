// Stand-in for the resource class com.jph.takephoto.R of the take-photo library (the library is not
// served by any registry). Its one string used by the app lives in the app's res/values/stubs.xml.
package com.jph.takephoto;

/**
 * The take-photo library's resources.
 */
public final class R {

    private R() {
    }

    public static final class string {
        public static final int msg_operation_canceled =
                com.obbedor.wise.seller.R.string.msg_operation_canceled;

        private string() {
        }
    }
}
