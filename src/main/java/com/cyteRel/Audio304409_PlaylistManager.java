/*
 * An IntentService that loads, expands and saves one shared Playlist on its worker thread and
 * reports each outcome by broadcast. LOAD reads a playlist file and checks its age. EXPAND
 * rebuilds the current playlist with items from string-array resources and can save it afterwards.
 * SAVE writes the current playlist to a private file. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll it through the static helpers.
 * CANCEL is caught in onStartCommand on the main thread and sets flags that the worker checks once
 * loading or expanding returns; onDestroy also cancels work still in progress.
 */
package com.cyteRel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio304409_PlaylistManager extends IntentService {
	
	/**
	 * This static field is shared by every instance and caller: LOAD and EXPAND replace it on
	 * success, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent changes them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio304409_PlaylistManager() {
		super("Audio304409_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.cyteRel.Audio304409.PlaylistManager", Context.MODE_PRIVATE);
    	// When no status has been stored yet, the result is UNKNOWN.
    	if (prefs != null && prefs.contains("STATUS")) {
    		String ps = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		result = PlaylistStatus.valueOf(ps);
    	}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);    	
		// EXPANDING counts as loading here and as saving in isSaving, because an EXPAND request
		// can end with a save.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);    	
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because a queued intent would only
			// reach onHandleIntent after the current job had finished.
			if ("com.cyteRel.Audio304409.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by super; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cyteRel.Audio304409.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.cyteRel.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day.
				final long maxAgeMillis = intent.getLongExtra("com.cyteRel.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty name ends in ERROR_LOADING, and the error broadcast then carries
				// the name only when it is not null.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after the load returns, so a cancelled request
					// reports CANCELLED_LOADING even if a playlist was produced.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (loaded != null) {
				    			final Intent intentDone = new Intent();
				    			intentDone.setAction("com.cyteRel.Audio304409.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    			intentDone.addCategory(Intent.CATEGORY_DEFAULT);
				    			// The shared playlist is replaced before the broadcast goes out,
				    			// so receivers that call getCurrentPlaylist see the new one.
				    			currentPlaylist = loaded;
				         		intentDone.putExtra("com.cyteRel.PlaylistManager.extra.FILENAME", fileName);
				    			this.sendBroadcast(intentDone);
						}
						else {
				    		final Intent intentNotDone = new Intent();
				    		intentNotDone.setAction("com.cyteRel.Audio304409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    		intentNotDone.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Carries what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
				    		intentNotDone.putExtra("com.cyteRel.PlaylistManager.extra.STATUS", status.name());
				    		intentNotDone.putExtra("com.cyteRel.PlaylistManager.extra.FILENAME", fileName);
				    		this.sendBroadcast(intentNotDone);
				    	}
					}
	        	}
			}
			else if ("com.cyteRel.Audio304409.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
	        	// The static field is read once into a local, so the rest of the request works on
	        	// a single playlist.
	        	Playlist current = currentPlaylist;
	        	if (current == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        	else {
		        	final String currentId = current.id;
		        	int filesResourceId = intent.getIntExtra("com.cyteRel.PlaylistManager.extra.FILES_RES_ID", 0);
		        	int titlesResourceId = intent.getIntExtra("com.cyteRel.PlaylistManager.extra.TITLES_RES_ID", 0);
		        	int descriptionsResourceId = intent.getIntExtra("com.cyteRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        	int trackTypesResourceId = intent.getIntExtra("com.cyteRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	final String fileName = intent.getStringExtra("com.cyteRel.PlaylistManager.extra.FILENAME");
		        	// An empty file name turns saving off. A null name leaves the flag as sent,
		        	// and savePlaylist then reports ERROR_SAVING.
		        	final boolean saveAfterExpanding = ("".equals(fileName)) ? false : intent.getBooleanExtra("com.cyteRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		        	
		        	Playlist expandedPlaylist = null;
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, current.id);
		        	}
		        	else if (current != null) {
		        		Resources res = this.getResources();
		        		if (res != null) {
		        			// The expander is kept in a field so that onStartCommand and onDestroy
		        			// can cancel it while items are being added.
		        			expander = new Playlist.PlaylistExpander(current.id, current.name);
		        			if (expander != null) {
			        			final String[] files = res.getStringArray(filesResourceId);
			        			final String[] titles = res.getStringArray(titlesResourceId);
			        			final String[] descriptions = res.getStringArray(descriptionsResourceId);
			        			final String[] trackTypes = res.getStringArray(trackTypesResourceId);
			        			// Art and track count are copied from the current playlist; the id
			        			// and name go to the constructor.
			        			expander.lowResArt = current.lowResArt;
			        			expander.mediumResArt = current.mediumResArt;
			        			expander.shadowArt = current.shadowArt;
			        			expander.trackCount = current.trackCount;
			        			expandedPlaylist = expander.addItems(files, titles, descriptions, trackTypes).build();
		        			}
		        		}
		        	}
		        	
		        	// Cancellation is tested before success, so a build that still returned a
		        	// playlist is reported as cancelled.
		        	if (expander != null && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, currentId);
		        	}
		        	else if (expandedPlaylist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
			    			final Intent intentDone = new Intent();
			    			intentDone.setAction("com.cyteRel.Audio304409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    			intentDone.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = expandedPlaylist;
			         		intentDone.putExtra("com.cyteRel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			    			this.sendBroadcast(intentDone);
			        	// Saving runs after the EXPANDED broadcast, so the status then moves from
			        	// EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
			        	if (saveAfterExpanding)
			        		savePlaylist(expandedPlaylist, fileName);  
		        	}
		        	else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, currentId);
		        	}
	        	}
			}
			else if ("com.cyteRel.Audio304409.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVING is set before the arguments are checked; a null playlist or a missing
				// file name then ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cyteRel.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.cyteRel.Audio304409.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		// The file object is kept in a field so that a CANCEL can mark it CANCELLED while it is
		// being read.
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
    		try {
     			// The time is taken before reading, so the age is measured from when the request
     			// started.
     			final long currentTimeMillis = System.currentTimeMillis();
    			this.playlistFile.load(this, fileName);
    			final boolean error = this.playlistFile.isCancelled() || (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED);
    			if (!error) {
    				// With the default one-day limit of 86,400,000 ms, a file stamped two days
    				// earlier has age 172,800,000 and is STALE. A future timestamp, giving a
    				// negative age, is STALE too. A limit of zero or less turns the check off.
    				long age = currentTimeMillis - playlistFile.timestamp;
    				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
    					setStatus(PlaylistStatus.STALE);
	    			else {
	    				result = new Playlist(playlistFile, this);
	    				setStatus(PlaylistStatus.FRESH);
	    			}
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The file object is kept in the field so that onDestroy can see its WRITING state.
			playlistFile = new Playlist.PlaylistFile(playlist);
			Playlist.PlaylistFile file = playlistFile;
			try {
				if (file != null) {
					file.state = Playlist.PlaylistFile.FileState.WRITING;
					DataOutputStream stream = null;
					try {
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
						file.write(stream);
						file.state = Playlist.PlaylistFile.FileState.WRITTEN;
					}
					catch (IOException e) {
						file.state = Playlist.PlaylistFile.FileState.FAILED;
						// The exception is rethrown after marking the state FAILED, so the outer
						// catch leads to ERROR_SAVING.
						throw e;
					}
					finally {
						// Flush and close run even after a failed write, and close even after a
						// failed flush. An exception from them also ends in ERROR_SAVING.
						if (stream != null) {
							try {
								stream.flush();
							}
							finally {
								stream.close();
							}
						}
					}
		        	// SAVED is set only after the write, flush and close have all succeeded.
		        	setStatus(PlaylistStatus.SAVED);
		        	
		            final Intent intentFinished = new Intent();
		            intentFinished.setAction("com.cyteRel.Audio304409.PlaylistManager.broadcast.PLAYLIST_SAVED");
		            intentFinished.addCategory(Intent.CATEGORY_DEFAULT);
		            intentFinished.putExtra("com.cyteRel.PlaylistManager.extra.FILENAME", fileName);
		        	this.sendBroadcast(intentFinished);
	        	}
				// Returning here skips the error report at the end of the method.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
    	// This is reached for a null playlist, a null or empty name, or any IOException during the
    	// save.
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
	}
	    
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
    	// commit writes synchronously, so a getStatus call made after a broadcast already sees the
    	// new value.
    	SharedPreferences prefs = getSharedPreferences("com.cyteRel.Audio304409.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
        	if (prefsEditor != null) {
	    		String ps = newStatus.name();
	    		prefsEditor.putString("STATUS", ps);
	    		prefsEditor.commit();
        	}
    	}
	}
    
	private void broadcastError(String fileName, String playlistId) {
		final Intent intentError = new Intent();
        intentError.setAction("com.cyteRel.Audio304409.PlaylistManager.broadcast.ERROR");
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the current status field, so each caller sets its status before
        // calling this method.
        intentError.putExtra("com.cyteRel.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        	intentError.putExtra("com.cyteRel.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
        	intentError.putExtra("com.cyteRel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	this.sendBroadcast(intentError);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise, a file that is still being read or
		// written is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
	    	if (playlistFile != null) {
	    		if (playlistFile.state == Playlist.PlaylistFile.FileState.READING || playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)
	    			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
	    	}
		}
		if (expander != null) {
    		// Only an expander that is started or running is cancelled.
    		if (expander.state == Playlist.PlaylistExpander.ExpanderState.STARTED || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
	}
}
