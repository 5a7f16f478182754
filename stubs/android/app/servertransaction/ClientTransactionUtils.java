/*
 * Stand-in for the OS vendor's client transaction helper, which android-all 15 lacks. It reads
 * the items that the platform's TransactionExecutor runs and adds an IClientTransactionItem among
 * them, wrapped in a ClientTransactionItem, so that it runs on the main thread after the items
 * before it.
 */
package android.app.servertransaction;

import android.app.ClientTransactionHandler;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class ClientTransactionUtils {
    /**
     * The transaction's items in the order they run; an added IClientTransactionItem is given as
     * itself.
     */
    public static List<Object> getCallbacks(Object transaction) {
        ClientTransaction clientTransaction = (ClientTransaction) transaction;
        List<ClientTransactionItem> items = clientTransaction.getTransactionItems();
        if (items == null) {
            items = clientTransaction.getCallbacks();
        }
        if (items == null) {
            return null;
        }
        List<Object> callbacks = new ArrayList<>();
        for (ClientTransactionItem item : items) {
            callbacks.add(item instanceof Item ? ((Item) item).mItem : item);
        }
        return callbacks;
    }

    public static void addCallback(Object transaction, Object item) {
        ((ClientTransaction) transaction).addTransactionItem(new Item((IClientTransactionItem) item));
    }

    private static class Item extends ClientTransactionItem {
        private final IClientTransactionItem mItem;

        Item(IClientTransactionItem item) {
            mItem = item;
        }

        @Override
        public void execute(ClientTransactionHandler client, PendingTransactionActions pendingActions) {
            mItem.execute(client, getActivityToken(), pendingActions);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // the item stays in the process that runs the transaction
        }

        @Override
        public void recycle() {
        }
    }
}
