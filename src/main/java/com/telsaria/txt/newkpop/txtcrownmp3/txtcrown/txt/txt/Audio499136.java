/*
 * Specialises Audio499135 for one playlist. The constructor points the inherited fields at this
 * screen's resource arrays, cache file, playlist file, title and row layout. The manager hooks
 * send loading, shared playlist access and status reads to static methods of
 * Audio499136_PlaylistManager. The nested classes are the callbacks of a track info request: each
 * holds the screen, and either fills its track fields before showing DIALOG_TRACK_INFO or, on
 * error, closes the progress dialog and shows a toast. They show dialogs and toasts, so they have
 * to run on the main thread.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.content.Intent;
import android.widget.Toast;

/**
 * The second audio screen: Audio499135's screen for playlist 499136, with its own arrays, files,
 * title, row layout and playlist manager.
 */
public class Audio499136 extends Audio499135 {

    /**
     * The fields are set in the constructor so they are in place before onCreate or any other
     * inherited lifecycle method reads them.
     */
    public Audio499136() {
        customCacheFilename = "Audio499136_cache.dat";
        playlistId = "Audio499136/playlist_936128_702461_499136";
        playlistTypesResId = R.array.Audio499136_track_types;
        playlistFilesResId = R.array.Audio499136_track_files;
        playlistTitlesResId = R.array.Audio499136_track_titles;
        playlistDescriptionsResId = R.array.Audio499136_track_descriptions;
        playlistFilename = "Audio499136_playlist.json";
        activityTitleId = R.string.Audio499136_activity_title;
        rowLayoutId = R.layout.audio_list_row_audio499136;
    }

    /**
     * Each hook only forwards to Audio499136_PlaylistManager, so the inherited code reaches this
     * screen's manager without naming it.
     */
    @Override
    protected Class<?> getManagerClass() {
        return Audio499136_PlaylistManager.class;
    }

    @Override
    protected String getManagerActionPrefix() {
        return Audio499136_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio499136_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio499136_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio499136_PlaylistManager.isLoading(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audio499136_PlaylistManager.readStatus(this);
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio499136_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Binds one screen and one item, so the loader's answer comes back to showTrackInfo together
     * with the item that was asked for.
     */
    static final class TrackInfoLoadListener implements ItemLoader.LoadListener {
        final Audio499136 audio;
        final AudioItem item;

        TrackInfoLoadListener(final Audio499136 audio, final AudioItem item) {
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

    /**
     * Receives the result of a tag read and fills the screen's track fields from the item and the
     * tags before the info dialog opens.
     */
    static final class TrackInfoReadyCallback implements TrackInfoCallback {
        final Audio499136 audio;
        final AudioItem item;

        TrackInfoReadyCallback(final Audio499136 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // The progress dialog closes before the fields are filled and the info dialog shows.
            this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.audio.trackInfoTask = null;
            this.audio.trackTitle = this.item.title;
            // A null TrackInfo still opens the dialog, with artist and album blank, rather than
            // the failure toast.
            if (trackInfo != null) {
                this.audio.trackArtist = trackInfo.artist;
                this.audio.trackAlbum = trackInfo.album;
            } else {
                this.audio.trackArtist = "";
                this.audio.trackAlbum = "";
            }
            this.audio.trackShoutcast = "";
            this.audio.trackDescription = this.item.description;
            // Scroll goes back to the top, so a new track's info does not open where the previous
            // one was left.
            this.audio.trackInfoScrollY = 0;
            // The flag is set before the info dialog is shown.
            this.audio.showingTrackInfo = true;
            this.audio.pendingItem = null;
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * A Runnable, so it can be handed to a Handler or runOnUiThread and run where the dialog calls
     * are allowed.
     */
    static final class BasicTrackInfoRunnable implements Runnable {
        final Audio499136 audio;
        final AudioItem item;

        BasicTrackInfoRunnable(final Audio499136 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows the info dialog with only title and description; every other info field is blank.
            this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.audio.trackInfoTask = null;
            this.audio.pendingItem = null;
            this.audio.trackTitle = this.item.title;
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackShoutcast = "";
            this.audio.trackDescription = this.item.description;
            this.audio.trackInfoScrollY = 0;
            // The flag is set here as well, so this path counts as a completed request.
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Unlike the two success paths, it leaves trackInfoTask, pendingItem and showingTrackInfo as
     * they are.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio499136 audio;

        TrackInfoErrorRunnable(final Audio499136 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Closes the progress dialog and shows a toast.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
