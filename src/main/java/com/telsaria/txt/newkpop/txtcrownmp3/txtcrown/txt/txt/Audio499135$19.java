/*
 * Runnable holding one Audio499135 activity, run when track info can't be fetched; it ends the
 * progress state and reports the failure with a string resource.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.widget.Toast;

final class Audio499135$19 implements Runnable {
    final Audio499135 audio;

    Audio499135$19(Audio499135 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio499135.DIALOG_GETTING_TRACK_INFO);
        // Closes the progress dialog and shows a toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
