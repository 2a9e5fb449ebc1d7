/*
 * Builds the song list from the device media store. prepare() runs one query and appends its rows
 * to mItems, after which getList and getIndexItem read that same list. prepare() never clears
 * mItems, so a second call on the same retriever lists each song twice. Each Item keeps its row
 * id, and getURI rebuilds the song's content URI from it.
 */
package com.renrelio.aurabox1.musicplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renrelio.aurabox1.util.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 读取设备媒体库里的音乐，得到播放列表
 */
public class MusicRetriever {
    public static final String TAG = "octopus.MusicRetriever";

    ContentResolver mContentResolver;

    // the items (songs) we have queried
    public List<Item> mItems = new ArrayList<Item>();

    public Random mRandom = new Random();

    public MusicRetriever(ContentResolver cr) {
        mContentResolver = cr;
    }

    /**
     * Loads the songs of the media store (music only) into mItems. Slow, so it runs off the main
     * thread (PrepareMusicRetrieverTask).
     */
    public void prepare() {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        DLog.i(TAG, "Querying media: " + uri);
        // The selection IS_MUSIC = "1" keeps only rows flagged as music, so sounds such as
        // ringtones are left out.
        Cursor cur = mContentResolver.query(uri, new String[]{
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.IS_MUSIC + " = ?", new String[]{"1"}, null);
        // When the query fails the list keeps whatever it already held, which is empty on a first
        // call.
        if (cur == null) {
            DLog.i(TAG, "Failed to retrieve music: cursor is null");
            return;
        }
        // Column indexes are looked up once, outside the loop, and reused for every row.
        int idColumn = cur.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleColumn = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int dataColumn = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
        int artistColumn = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int durationColumn = cur.getColumnIndex(MediaStore.Audio.Media.DURATION);
        // The cursor starts before the first row, so an empty result adds nothing.
        while (cur.moveToNext()) {
            mItems.add(new Item(cur.getLong(idColumn), cur.getString(titleColumn), cur.getString(dataColumn),
                    cur.getString(artistColumn), cur.getLong(durationColumn)));
        }
        cur.close();
        DLog.i(TAG, "Done querying media, songs : " + mItems.size());
    }

    public List<Item> getList() {
        return mItems;
    }

    /**
     * @return the item at index, or null outside the list (nothing to play)
     */
    public Item getIndexItem(int index) {
        // Example: with 3 songs, indexes 0 to 2 return items, while -1 and 3 return null.
        if (index < 0 || index >= mItems.size())
            return null;
        return mItems.get(index);
    }

    public static class Item {
        long id;
        String title;
        String data; // file path or URL
        String artist;
        long duration;

        public Item(long id, String title, String data, String artist, long duration) {
            this.id = id;
            this.title = title;
            this.data = data;
            this.artist = artist;
            this.duration = duration;
        }

        public String getTitle() {
            return title;
        }

        public String getArtist() {
            return artist;
        }

        /**
         * Example: row id 42 gives the external audio content URI with "/42" appended.
         */
        public Uri getURI() {
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        }
    }
}
