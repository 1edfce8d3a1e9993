/*
 * 替身：appcompat 的 AlertDialog.Builder，交给 android.app.AlertDialog.Builder。
 * Stand-in for appcompat's AlertDialog over android.app.AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {
    /**
     * This extends the platform Builder, unlike appcompat's own Builder, which does not.
     */
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
