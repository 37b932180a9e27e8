// Stand-in for the platform's transactions: a new transaction is a snapshot of the store.
package kd.bos.db.tx;

public class TX {
    private TX() {
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }
}
