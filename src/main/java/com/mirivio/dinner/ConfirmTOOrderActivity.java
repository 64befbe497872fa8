/*
 * Only inflates the confirm-order layout on creation; it keeps no state, handlers or listeners.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;

public class ConfirmTOOrderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_to_order);
    }
}
