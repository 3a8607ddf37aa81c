package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.widget.Toast;

final class Audio499136$19 implements Runnable {
	final Audio499136 audio;

	Audio499136$19(final Audio499136 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio499136.DIALOG_GETTING_TRACK_INFO);
		// Closes the progress dialog and shows a toast.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
