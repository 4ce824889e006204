/*
 * Callback that reports whether an operation succeeded, with alert dialog details.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.model.AlertDialogInfo;

public interface OperationCallback {
	void onResult(boolean successful, AlertDialogInfo dialogInfo);
}
