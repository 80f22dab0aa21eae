/*
 * Dialog click listener whose onClick ignores both the dialog and the pressed button.
 */
package com.pelrovik.fastclicker;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
