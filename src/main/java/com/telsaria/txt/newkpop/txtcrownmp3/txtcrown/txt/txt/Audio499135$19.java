package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.widget.Toast;

final class Audio499135$19 implements Runnable {
    final Audio499135 audio;

    Audio499135$19(Audio499135 audio2) {
        audio = audio2;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
