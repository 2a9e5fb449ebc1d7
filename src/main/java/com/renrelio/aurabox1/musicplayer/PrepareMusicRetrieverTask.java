/*
 * Runs MusicRetriever.prepare() on the AsyncTask background thread, then passes the same retriever
 * to the listener on the main thread.
 */
package com.renrelio.aurabox1.musicplayer;

import android.os.AsyncTask;

/**
 * 在后台线程准备 MusicRetriever，完成后在主线程通知监听者
 */
public class PrepareMusicRetrieverTask extends AsyncTask<Void, Void, Void> {
    MusicRetriever mRetriever;
    MusicRetrieverPreparedListener mListener;

    public PrepareMusicRetrieverTask(MusicRetriever retriever, MusicRetrieverPreparedListener listener) {
        mRetriever = retriever;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        mRetriever.prepare();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs only after doInBackground has returned, so the listener sees the filled list.
        mListener.onMusicRetrieverPrepared(mRetriever);
    }

    public interface MusicRetrieverPreparedListener {
        void onMusicRetrieverPrepared(MusicRetriever retriever);
    }
}
