package com.selratia.adham_slimane;

/**
 * Ends a track info request that has no pending item: the progress dialog (3) goes.
 */
final class ClearPendingRunnable implements Runnable {
    private final Audio540976 owner;

    ClearPendingRunnable(Audio540976 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
    }
}
