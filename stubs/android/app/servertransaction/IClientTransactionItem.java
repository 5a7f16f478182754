/*
 * Stand-in for the OS vendor's client transaction item interface, which android-all 15 lacks.
 * Items a transaction carries are executed on the client's main thread.
 */
package android.app.servertransaction;

import android.app.ClientTransactionHandler;
import android.os.IBinder;

public interface IClientTransactionItem {
    void execute(ClientTransactionHandler client, IBinder token, PendingTransactionActions pendingActions);
}
