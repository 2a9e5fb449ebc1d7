// Stand-in for what a phone gives the app's music player and Robolectric lacks: Android's media store
// (a provider for authority "media" holding the audio table the app queries, filled with song files the
// media player can open) and Android's running of MusicService (one instance: bound screens get its
// binder, intents passed to startService reach its onStartCommand).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import com.renrelio.aurabox1.musicplayer.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MusicHost {

    /** The media store's audio table. */
    public static class MediaStoreProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (" + Media._ID + " INTEGER PRIMARY KEY, " + Media.TITLE + " TEXT, "
                    + Media.DATA + " TEXT, " + Media.ARTIST + " TEXT, " + Media.DURATION + " INTEGER, "
                    + Media.IS_MUSIC + " INTEGER, " + Media.DISPLAY_NAME + " TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("audio", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    private final Application app;
    private MusicService service;
    private int startId;

    /** Sets up an empty media store. */
    public MusicHost(Application app) {
        this.app = app;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** A file on the phone: in the media store (music or not) and playable for durationMs. */
    public Uri addSong(String title, String artist, int durationMs, boolean music) {
        ContentValues v = new ContentValues();
        v.put(Media.TITLE, title);
        v.put(Media.ARTIST, artist);
        v.put(Media.DATA, "/sdcard/Music/" + title + ".mp3");
        v.put(Media.DISPLAY_NAME, title + ".mp3");
        v.put(Media.DURATION, durationMs);
        v.put(Media.IS_MUSIC, music ? 1 : 0);
        Uri uri = app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return uri;
    }

    /** Creates MusicService as the first bind or start does; later binds get its binder. */
    public MusicService startService() {
        Intent intent = new Intent(app, MusicService.class);
        service = Robolectric.buildService(MusicService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return service;
    }

    /**
     * Hands the intents passed to startService so far, in order, to the service they resolve to.
     * Robolectric lists the app's binds (by component, no action) there too; they start nothing. Like
     * Android (5.0 on), an intent naming neither component nor package is refused.
     */
    public void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() == null)
                continue;
            if (intent.getComponent() == null && intent.getPackage() == null)
                throw new IllegalArgumentException("Service Intent must be explicit: " + intent);
            ResolveInfo r = app.getPackageManager().resolveService(intent, 0);
            if (r != null && r.serviceInfo.name.equals(MusicService.class.getName()))
                service.onStartCommand(intent, 0, ++startId);
        }
    }
}
