/*
 * When run, removes the owner's dialog 3 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.selratia.adham_slimane;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable 
{    
    final Audio540971 owner;

    ErrorToastRunnable(Audio540971 owner) 
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
