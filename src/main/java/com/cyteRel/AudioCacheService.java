/*
 * Keeps an audio cache, keyed by source URI, as an Android service. Downloads, cache saves and
 * cache loads are handed to other services through intents, and their result broadcasts are
 * relayed as AudioCache broadcasts. The three inner receivers are registered in onCreate and
 * unregistered in onDestroy; they update the cache and the saving and loading fields that
 * saveCache and loadCache set. A load of a file that is still being saved is deferred through
 * pendingLoadFile until the saver reports. The AudioCacheStore methods forward to the current
 * cache map, and onDestroy saves it under loadedFile before releasing it.
 */
package com.cyteRel;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.cyteRel.CacheItem.CacheItemStatus;
import com.cyteRel.DeleteFileTask.DeleteFileCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
                implements AudioCacheStore {
	/**
	 * Handles downloader broadcasts only for URIs the cache already holds, and ignores null or
	 * empty URIs. DOWNLOADING and DOWNLOADED update the item and are re-sent under the AudioCache
	 * action with the same URI and path. CANCELLED only updates the status.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cyteRel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.cyteRel.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						final String toPath = intent.getStringExtra("com.cyteRel.extra.TO_PATH");
						
						cache.setStatus(fromUri, CacheItemStatus.DOWNLOADING);
						
						Intent outIntent = new Intent();
						outIntent.setAction("com.cyteRel.AudioCache.broadcast.DOWNLOADING");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra("com.cyteRel.extra.FROM_URI", fromUri);
						outIntent.putExtra("com.cyteRel.extra.TO_PATH", toPath);
						
						sendBroadcast(outIntent);
					}
				}
			}

			if ("com.cyteRel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.cyteRel.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					final String toPath = intent.getStringExtra("com.cyteRel.extra.TO_PATH");
					
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheItemStatus.DOWNLOADED);
					
					// The autoplay flag comes back from the downloader, which got it from
					// downloadAudio, and defaults to false when the extra is missing.
					boolean autoPlay = intent.getBooleanExtra("com.cyteRel.extra.AUTOPLAY", false);
					
					Intent outIntent = new Intent();
					outIntent.setAction("com.cyteRel.AudioCache.broadcast.DOWNLOADED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra("com.cyteRel.extra.FROM_URI", fromUri);
					outIntent.putExtra("com.cyteRel.extra.TO_PATH", toPath);
					outIntent.putExtra("com.cyteRel.extra.AUTOPLAY", autoPlay);
					
					sendBroadcast(outIntent);
				}
			}
			else if ("com.cyteRel.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.cyteRel.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setStatus(fromUri, CacheItemStatus.CANCELLED);
				}
			}
			else if ("com.cyteRel.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.cyteRel.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setStatus(fromUri, CacheItemStatus.ERROR);
					
					String errorMessage = intent.getStringExtra("com.cyteRel.extra.ERROR_MESSAGE");
					
					// A non-empty message travels in the FILE extra. Without one, broadcastError
					// sends the same action with an empty FILE extra.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent outIntent = new Intent();
						
						outIntent.setAction("com.cyteRel.AudioCache.broadcast.ERROR");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra("com.cyteRel.extra.FILE", errorMessage);
						
						sendBroadcast(outIntent);
					}
					else {
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * Acts only on results for savingFile, so results from an older or replaced save are ignored.
	 * Every outcome clears the saving state and then starts any load that loadCache deferred while
	 * this file was being saved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cyteRel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.cyteRel.extra.FILENAME");
				
				if (filename != null && filename.equals(savingFile)) {
					Intent outIntent = new Intent();
					outIntent.setAction("com.cyteRel.AudioCache.broadcast.SAVED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra("com.cyteRel.extra.FILENAME", filename);
					
					sendBroadcast(outIntent);
					
					// Both fields are cleared before loadCache runs. Otherwise loadCache would see
					// the save still running and defer the load again.
					saving = false;
					savingFile = "";
					
					if (pendingLoadFile  != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						// Cleared even if loadCache skipped the request, for example because that
						// file was already loading.
						pendingLoadFile = "";
					}
				}
			}
			else if ("com.cyteRel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.cyteRel.extra.FILENAME");
				
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					
					saving = false;
					savingFile = "";
					
					if (pendingLoadFile  != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			else if ("com.cyteRel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.cyteRel.extra.FILENAME");
				
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					
					saving = false;
					savingFile = "";
					
					if (pendingLoadFile  != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Acts only on results for loadingFile. On LOADED the whole cache is replaced by the map
	 * carried in the broadcast, and loadedFile records where it came from so onDestroy can save it
	 * back.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cyteRel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.cyteRel.extra.FILENAME");
				
				if (filename != null && filename.equals(loadingFile)) {
					loadedFile = filename;
					cache = (AudioCacheMap) intent.getParcelableExtra("com.cyteRel.extra.AUDIO_CACHE");
					
					// A deferred load for this same file is now satisfied, so it is dropped.
					if (filename.equals(pendingLoadFile)) {
						pendingLoadFile = "";
					}
					
					// The loaded map is a new object, so the listener that onCreate attached to
					// the previous map does not carry over. It is attached again here.
					cache.setListener(new AudioCacheListener() {
											@Override
											public void onStatusChanged(String id, CacheItemStatus status) {
												broadcastStatusChange(id, status);

												if (listener != null) {
													listener.onStatusChanged(id, status);
												}
											}
									});
					
					final Intent outIntent = new Intent();
					
					outIntent.setAction("com.cyteRel.AudioCache.broadcast.LOADED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra("com.cyteRel.extra.FILENAME", filename);
					
					AudioCacheService.this.sendBroadcast(outIntent);

					// The loading state is cleared only after the LOADED broadcast has been sent.
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.cyteRel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.cyteRel.extra.FILENAME");
				
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.cyteRel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.cyteRel.extra.FILENAME");
				
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	private final Handler handler = new Handler();
	
	/**
	 * Created in the constructor, replaced on each successful load, and set to null in onDestroy.
	 * Every assignment in this class stores an AudioCacheMap.
	 */
	AudioCacheStore cache;
	
	/**
	 * Name of the last successfully loaded cache file. An empty value makes the save in onDestroy
	 * a no-op, because saveCache ignores empty names.
	 */
	String loadedFile = "";
	/**
	 * File whose load waits for the running save of that same file. Empty means none.
	 */
	String pendingLoadFile = "";
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Null until onCreate sets it to empty. The equals checks against it simply fail while it is
	 * null.
	 */
	private String savingFile;
	private boolean saving;
	
	private String loadingFile;
	private boolean loading;
	
	/**
	 * External listener. It is told of each status change after the STATUS_CHANGE broadcast has
	 * been sent.
	 */
	private AudioCacheListener listener;

	/**
	 * This and the store methods that follow forward to cache. Once onDestroy has nulled it, the
	 * setters do nothing and the getters return false, NONE, an empty string or CacheItem.empty().
	 */
	@Override
	public void setProgress(String id, int progress) {
		if (cache != null) {
			cache.setProgress(id, progress);
		}
	}

	@Override
	public void setStatusAt(String id, int progress, CacheItemStatus status) {
		if (cache != null) {
			cache.setStatusAt(id, progress, status);
		}
	}

	@Override
	public void setStatus(String id, CacheItemStatus status) {
		if (cache != null) {
			cache.setStatus(id, status);
		}
	}
	
	@Override
	public void setFilePath(String id, String path) {
		if (cache != null) {
			cache.setFilePath(id, path);
		}
	}
	
	@Override
	public void setDownloaded(String id, boolean isDownloaded) {
		if (cache != null) {
			cache.setDownloaded(id, isDownloaded);
		}
	}

	@Override
	public boolean hasItem(String id) {
		return (cache != null) ?
				cache.hasItem(id) :
				false;
	}

	@Override
	public boolean isDownloaded(String id) {
		return (cache != null) ?
				cache.isDownloaded(id) :
				false;
	}

	@Override
	public CacheItemStatus getStatus(String id) {
		return (cache != null) ?
				cache.getStatus(id) :
				CacheItemStatus.NONE;
	}

	@Override
	public String getFilePath(String id) {
		return (cache != null) ?
				cache.getFilePath(id) :
				"";
	}
	@Override
	public String getItemName(String id) {
		return (cache != null) ?
				cache.getItemName(id) :
				"";
	}

	@Override
	public String getCacheDirPath() {
		return (cache != null) ?
				cache.getCacheDirPath() :
				"";
	}

	@Override
	public String createFilePath(String id) {
		return (cache != null) ?
				cache.createFilePath(id) :
				"";
	}

	@Override
	public CacheItem getItem(String id) {
		return (cache != null) ?
				cache.getItem(id) :
				CacheItem.empty();
	}

	@Override
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Creating the map here lets the store methods work before onCreate. onCreate keeps this map
	 * unless it is null or EMPTY_CACHE.
	 */
	public AudioCacheService() {
		cache = new AudioCacheMap();
	}

	/**
	 * Returns true when a cached file is reused or a download is started. It returns false for a
	 * null or empty URI, a null cache, or no network when nothing reusable exists. For example,
	 * with overwrite false and the item marked downloaded but its file gone from disk, the method
	 * falls through and downloads again if connected.
	 */
	public boolean downloadAudio(String fromUri, boolean overwrite, boolean autoPlay) {
		if (cache != null &&
			fromUri != null && fromUri.length() > 0) {
			// An existing file is reused; a missing one is downloaded again
			if (!overwrite && cache.isDownloaded(fromUri)) {
				String toPath = cache.getFilePath(fromUri);
					
				if (new File(toPath).exists()) {
					cache.setStatus(fromUri, CacheItemStatus.READY);
					
					Intent intent = new Intent();
					intent.setAction("com.cyteRel.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.cyteRel.extra.FROM_URI", fromUri);
					intent.putExtra("com.cyteRel.extra.TO_PATH", toPath);
					intent.putExtra("com.cyteRel.extra.AUTOPLAY", autoPlay);
					
					sendBroadcast(intent);
					
					return true;
				}
			}
			
			if (NetworkUtils.isConnected()) {
				// QUEUED marks the item until the downloader's DOWNLOADING broadcast moves it on.
				cache.setStatus(fromUri, CacheItemStatus.QUEUED);
				
				File targetDir = new File(cache.getCacheDirPath());
				
				// The cache directory is created before a file path inside it is built. The result
				// of mkdirs is not checked.
				targetDir.mkdirs();
				
				String toPath = cache.createFilePath(fromUri);
				
				cache.setFilePath(fromUri, toPath);
				
				final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				
				downloadIntent.putExtra("com.cyteRel.extra.FROM_URI", fromUri);
				
				downloadIntent.putExtra("com.cyteRel.extra.TO_PATH", cache.getFilePath(fromUri));

				downloadIntent.putExtra("com.cyteRel.extra.ACCEPT_HEADER", "audio/*");
				
				downloadIntent.putExtra("com.cyteRel.extra.AUTOPLAY", autoPlay);
				
				// The downloader always receives false here. The overwrite argument only decides
				// whether the cached-file check above is skipped.
				downloadIntent.putExtra("com.cyteRel.extra.OVERWRITE", false);

				ArrayList<String> mimeTypes = new ArrayList<String>();
				
				mimeTypes.add("text/html");
				
				downloadIntent.putStringArrayListExtra("com.cyteRel.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				
				startService(downloadIntent);
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Generic error broadcast used when no message is available. The FILE extra is empty.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.cyteRel.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cyteRel.extra.FILE", "");
		
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status is sent by enum name, so a receiver can map it back with CacheItemStatus.valueOf.
	 */
	final void broadcastStatusChange(String id, CacheItemStatus status) {
		final Intent intent = new Intent();
		intent.setAction("com.cyteRel.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyteRel.extra.STATUS", status.name());
		intent.putExtra("com.cyteRel.extra.FILE", id);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Ignores an empty name, a null cache, or the file already being saved. A save to a different
	 * file while one is running starts another saver and replaces savingFile, so only the newer
	 * save's result is matched by the receiver.
	 */
	final void saveCache(String filename) {
		if (filename != null && filename.length() > 0 &&
			cache != null) {
			if (!filename.equals(savingFile)) {
				final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				
				// The cast holds because every value this class stores in cache is an
				// AudioCacheMap, and the map is sent as a Parcelable extra.
				intent.putExtra("com.cyteRel.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				intent.putExtra("com.cyteRel.extra.FILENAME", filename);

				saving = true;
				savingFile = filename;
				
				startService(intent);
			}
		}
	}

	/**
	 * Starting a load of another file while one is running replaces loadingFile. For example, if
	 * a.dat is loading and b.dat is requested, the loader's result for a.dat no longer matches and
	 * is ignored.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 &&
			cache != null) {
			// A second load of the file already loading is ignored, and a load of the file being
			// saved waits in pendingLoadFile for the saver's result. Starting the load also clears
			// a matching pendingLoadFile.
			if (saving && filename.equals(savingFile)) {
				pendingLoadFile = filename;
			}
			else if (!filename.equals(loadingFile)) {
				final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				
				intent.putExtra("com.cyteRel.extra.FILENAME", filename);
				
				loading = true;
				loadingFile = filename;
				
				startService(intent);
				
				if (filename.equals(pendingLoadFile)) {
					pendingLoadFile = "";
				}
			}
		}
	}
	
	/**
	 * Returns true once the URI is marked downloaded and the device is connected, even when the
	 * path is empty or the file is already gone. The actual deletion is asynchronous, and its
	 * outcome arrives as a DELETED or ERROR broadcast.
	 */
	public boolean deleteItem(final String fromUri) {
		if (cache != null &&
			fromUri != null && fromUri.length() > 0 &&
			NetworkUtils.isConnected() &&
			cache.isDownloaded(fromUri)) {
			final String toPath = cache.getFilePath(fromUri);

			if (toPath != null && toPath.length() > 0) {
				File file = new File(toPath);
				
				if (file.exists()) {
					DeleteFileTask task = new DeleteFileTask(new DeleteFileCallback() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								// Through this service's own methods, which skip a cache released
								// by onDestroy.
								setDownloaded(fromUri, false);
								setStatus(fromUri, CacheItemStatus.READY);

								final Intent deletedIntent = new Intent();
								deletedIntent.setAction("com.cyteRel.AudioCache.broadcast.DELETED");
								deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								deletedIntent.putExtra("com.cyteRel.extra.FROM_URI", fromUri);
								deletedIntent.putExtra("com.cyteRel.extra.TO_PATH", toPath);
								
								sendBroadcast(deletedIntent);
							}
							else {
								// Unlike broadcastError, this error names the URI in FILE and
								// carries a formatted message containing the path.
								String errorMessage = getString(R.string.unable_to_delete_file, toPath);
								
								final Intent errorIntent = new Intent();
								
								errorIntent.setAction("com.cyteRel.AudioCache.broadcast.ERROR");
								errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
								errorIntent.putExtra("com.cyteRel.extra.ERROR_MESSAGE", errorMessage);
								errorIntent.putExtra("com.cyteRel.extra.FILE", fromUri);
								
								sendBroadcast(errorIntent);
							}
						}
					});
					
					task.execute(toPath);
				}
				else {
					// The file has already vanished, so the item is reset directly and no DELETED
					// broadcast is sent.
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheItemStatus.READY);
				}
			}
			
			return true;
		}
		return false;
	}

	/**
	 * Shared by the saver and loader cancel paths. It carries the name of the file whose operation
	 * was cancelled.
	 */
	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.cyteRel.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyteRel.extra.FILENAME", filename);
		
		sendBroadcast(intent);
	}
	
	/**
	 * The binder wraps this service instance, so bound clients call its methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalServiceBinder<AudioCacheService>(AudioCacheService.this);
	}

	/**
	 * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
	 * after all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Attaches the status listener and registers the receivers. The null checks keep each receiver
	 * from being registered twice.
	 */
	@Override
	public void onCreate() {
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap();
		}
		// Each status change in the map becomes a STATUS_CHANGE broadcast and is then passed to
		// the external listener.
		cache.setListener(new AudioCacheListener() {
					@Override
					public void onStatusChanged(String id, CacheItemStatus status) {
						broadcastStatusChange(id, status);

						if (listener != null) {
							listener.onStatusChanged(id, status);
						}
					}
			});

		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.cyteRel.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.cyteRel.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.cyteRel.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cyteRel.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.cyteRel.AudioCacheSaver.broadcast.SAVED");

			filter.addAction("com.cyteRel.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.cyteRel.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				
				// The saving and loading state is reset alongside each registration, so a stale
				// savingFile or loadingFile cannot match the first result to arrive.
				saving = false;
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.cyteRel.AudioCacheLoader.broadcast.LOADED");

			filter.addAction("com.cyteRel.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.cyteRel.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);

				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * From API 33, registering as not exported limits these receivers to broadcasts from this app
	 * or the system. Earlier versions use the plain registration.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receivers go first, so no late result changes state during teardown. The saving fields are
	 * cleared before saveCache so that a save of the same file is not skipped as already running.
	 * The save must also come before cache is nulled, because saveCache ignores a null cache.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;

			saving = false;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loading = false;
			loadingFile = "";
		}

		saveCache(loadedFile);
		
		if (cache != null) {
			cache.setListener(null);
		}
		
		cache = null;
	}
	
	/**
	 * START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means the system
	 * does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		
		if (action.equals("com.cyteRel.AudioCache.action.START")) {
			;
		}
		else if (action.equals("com.cyteRel.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.cyteRel.extra.FILENAME");
			
			if (filename == null || filename.length() == 0) {
				// Used as the cache file name when the intent gives none or an empty one, and the
				// same default applies to LOAD_CACHE below.
				filename = "com.cyteRel_cache.dat";
			}
			
			saveCache(filename);
		}
		else if (action.equals("com.cyteRel.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.cyteRel.extra.FILENAME");
			
			if (filename == null || filename.length() == 0) {
				filename = "com.cyteRel_cache.dat";
			}
			
			loadCache(filename);
		}
		else if (action.equals("com.cyteRel.AudioCache.action.SET_ITEM")) {
			;
		}
		else if (action.equals("com.cyteRel.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.cyteRel.extra.FROM_URI");
			final boolean overWrite = intent.getBooleanExtra("com.cyteRel.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.cyteRel.extra.AUTOPLAY", false);
			
			downloadAudio(fromUri, overWrite, autoPlay);
		}
		else if (action.equals("com.cyteRel.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.cyteRel.extra.FROM_URI");
			
			deleteItem(fromUri);
		}

		return START_NOT_STICKY;
	}
}
