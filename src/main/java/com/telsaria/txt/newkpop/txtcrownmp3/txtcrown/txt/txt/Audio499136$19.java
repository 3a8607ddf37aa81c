package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.widget.Toast;

final class Audio499136$19 implements Runnable {
	final Audio499136 audio;

	Audio499136$19(final Audio499136 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Closes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
