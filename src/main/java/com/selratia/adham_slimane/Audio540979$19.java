package com.selratia.adham_slimane;

import android.widget.Toast;

/*
 * Handle failed track info response
 */

final class Audio540979$19 implements Runnable
{
    final Audio540979 owner;


    Audio540979$19(Audio540979 act)
    {
        this.owner = act;
    }
    

    @Override
    public final void run()
    {
        //
        // Dismiss the previous dialog
        //
        this.owner.removeDialog(3);
        

        //
        // Show toast message and return
        //
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
