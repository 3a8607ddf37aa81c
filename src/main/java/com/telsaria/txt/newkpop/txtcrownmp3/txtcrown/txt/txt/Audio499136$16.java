package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

final class Audio499136$16 implements ItemLoader.LoadListener {
	final Audio499136 audio;
	final AudioItem item;

	Audio499136$16(final Audio499136 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadedItem loadedItem) {
		this.audio.showTrackInfo(this.item, loadedItem);
	}

	@Override
	public final void onMessage(final String message, final int code) {
		// Only codes -3 and -1 are stored as lastBadHtml; other codes are dropped.
		if (code == -3 || code == -1) {
			this.audio.lastBadHtml = message;
		}
	}
}
