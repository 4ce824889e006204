/*
 * Callback that receives an integer result code with optional alert dialog details.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.model.AlertDialogInfo;

public interface CodeResultCallback {
	void onCodeResult(int resultCode, AlertDialogInfo alertDialogInfo);
}
