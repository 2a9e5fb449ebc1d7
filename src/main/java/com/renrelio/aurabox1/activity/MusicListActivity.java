/*
 * Lists song titles from the bound MusicService's retriever and sends a chosen track to the
 * service as a LISTINDEX action. The adapter starts empty; onServiceConnected reads the
 * retriever's item list and fills the adapter with titles, so the list appears only after the
 * asynchronous binding completes. Tapping a row sends its position as the playlist index and
 * closes the screen; the ok button also closes it.
 */
package com.renrelio.aurabox1.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrelio.aurabox1.AuroBoxApplication;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.musicplayer.MusicIntentReceiver;
import com.renrelio.aurabox1.musicplayer.MusicRetriever;
import com.renrelio.aurabox1.musicplayer.MusicService;
import com.renrelio.aurabox1.musicplayer.PrepareMusicRetrieverTask;
import com.renrelio.aurabox1.util.DLog;

import java.util.ArrayList;
import java.util.List;

public class MusicListActivity extends BaseActivity {
	public static final String TAG = "octopus.MusicListActivity";
	ListView musicList;
	TextView ok;
	ArrayList<String> mylist = new ArrayList<String>();
	private List<MusicRetriever.Item> Items =null;
	private ArrayAdapter<String> musicArrayAdapter=null;
	MusicService musicService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_list);

		initView();

		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Routes hardware media button events to MusicIntentReceiver.
		audioManager.registerMediaButtonEventReceiver(new ComponentName(this,  MusicIntentReceiver.class));

		MusicRetriever mRetriever=new MusicRetriever(getContentResolver());
		DLog.i(TAG, "musicService : " + musicService);
		if (musicService!=null) {
			(new PrepareMusicRetrieverTask(mRetriever,
					musicService)).execute();
		}
		// Each row is inflated from musiclist_item, which ArrayAdapter requires to be a TextView
		// when no text view id is given.
		musicArrayAdapter = new ArrayAdapter<String>(this,R.layout.musiclist_item);
		musicList.setAdapter(musicArrayAdapter);
		musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent it = new Intent();
				it.setAction("aurabox.new.musicplayer.action.LISTINDEX");
				it.setPackage(AuroBoxApplication.getInstance().getPackageName());
				// The row position is sent as the playlist index; it lines up with the retriever's
				// items because loadMusicList adds titles in list order.
				it.putExtra("INTENTEXTRA_PLAYLISTINDEX", position);
				startService(it);
				backActivity();	
			}

		});

		// Binding is asynchronous; the list is filled later in onServiceConnected.
		getApplicationContext().bindService(new Intent(this, MusicService.class),  
				mMusicServiceConnection, Context.BIND_AUTO_CREATE);
		setListen();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds through the same application context used to bind.
		getApplicationContext().unbindService(mMusicServiceConnection);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AuroBoxApplication.getInstance().scanMusicList();
	}

	private void initView() {
		ok = (TextView) findViewById(R.id.ok);
		musicList = (ListView) findViewById(R.id.musiclist);
	}
	private void setListen() {
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(R.menu.music_list, menu);
		return true;
	}

	private ServiceConnection mMusicServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			musicService = ((MusicService.LocalBinder) service).getService();
			// Holds a reference to the retriever's own item list taken from the service.
			Items = musicService.mRetriever.mItems;
			loadMusicList();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			musicService = null;
		}

	};
 private void backActivity(){
	 finish();
 }
 private void loadMusicList(){
	 // Appends each title in list order to whatever the adapter already holds.
	 for(int i = 0 ;i<Items.size();i++){
		 MusicRetriever.Item item = Items.get(i);
		 musicArrayAdapter.add(item.getTitle());
	 }
 }

}
