/*
 * Client transaction item that, when executed, notifies an IConfigurationChangeHandler that the
 * configuration changed, ignoring the handler, token and pending actions passed to execute.
 */
package com.huawei.featurelayer.featureframework.app.ui;

import android.app.ClientTransactionHandler;
import android.app.servertransaction.IClientTransactionItem;
import android.app.servertransaction.PendingTransactionActions;
import android.os.IBinder;

public class FLConfigurationChangeItem implements IClientTransactionItem {
    private final IConfigurationChangeHandler mHandler;

    public FLConfigurationChangeItem(IConfigurationChangeHandler iConfigurationChangeHandler) {
        mHandler = iConfigurationChangeHandler;
    }

    public void execute(ClientTransactionHandler clientTransactionHandler, IBinder iBinder,
            PendingTransactionActions pendingTransactionActions) {
        // A null handler makes execute do nothing.
        if (mHandler != null) {
            mHandler.handleConfigurationChanged();
        }
    }
}
