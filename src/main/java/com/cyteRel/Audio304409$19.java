package com.cyteRel;

import android.widget.Toast;

final class Audio304409$19
    implements Runnable
{

    final Audio304409 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio304409$19(Audio304409 audio304409)
    {
        this$0 = audio304409;
    }
}
