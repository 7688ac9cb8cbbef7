package com.studio.myappberkah;

import android.widget.Toast;

final class Audio378097$19  implements Runnable
{

    Audio378097$19(Audio378097 audio378097)
    {
        owner = audio378097;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio378097 owner;
}
