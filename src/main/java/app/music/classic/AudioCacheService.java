/*
 * Runs an Android service that keeps a keyed map of audio cache entries. It saves and restores
 * that map through separate loader and saver services, and starts file downloads through a
 * downloader service. Commands arrive as intents in onStartCommand or as direct calls through the
 * binder. Each long step is handed to another service with startService, and its result comes back
 * as a broadcast to one of three receivers registered in onCreate. Those receivers update entry
 * statuses, clear the loading or saving markers, and rebroadcast the result under the cache's own
 * actions. The fields loadedFile, pendingFile, loadingFile and savingFile work together to switch
 * cache files: the current map is saved first, and the pending file is loaded once the save
 * reports back.
 */
package app.music.classic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Most CacheApi methods forward to the cache field and fall back to an empty, false or NONE result
 * when that field is null, as it is after onDestroy; setListener instead stores the listener in
 * this class.
 */
public class AudioCacheService extends Service implements CacheApi
{
    /**
     * Name the current map was loaded from, set only by a LOADED broadcast; onDestroy saves back
     * under this name, and an empty value means nothing is saved.
     */
    String loadedFile = "";
    /**
     * File requested by requestLoad while another file is loaded. The saver receiver loads it
     * after any save result for savingFile and then empties it.
     */
    String pendingFile = "";
    /**
     * Replaced as a whole by the parcelled map in a LOADED broadcast, and set to null in
     * onDestroy.
     */
    CacheApi cache = new AudioCacheMap();
    boolean loading = false;
    /**
     * Name last handed to the loader. Loader broadcasts for any other name are ignored, and
     * loadCache will not start a second load of this same name.
     */
    String loadingFile;
    boolean saving = false;
    /**
     * Name last handed to the saver. Saver broadcasts for other names are ignored, and saveCache
     * skips a save of this same name until its result clears the field.
     */
    String savingFile;
    CacheListener listener;
    private final Handler mainHandler = new Handler();

    /**
     * Non-null while registered: onCreate registers a receiver only when its field is null, and
     * onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * On Android 13 (TIRAMISU) and later the receiver is registered as not exported, so broadcasts
     * from other apps cannot reach it; older versions have no such flag and use the plain
     * overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Hands the whole map, parcelled into the intent, to the saver service along with the target
     * name, and records that name in savingFile. Nothing happens for a null or empty name, a null
     * map, or a name that is already being saved.
     */
    private void saveCache(String loadedFile)
    {
        if (loadedFile != null && loadedFile.length() > 0 && cache != null && !loadedFile.equals(savingFile))
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The cast requires the live map to be an AudioCacheMap, the parcelable type the saver
            // is sent.
            intent.putExtra("azmah.music.classic.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("azmah.music.classic.extra.FILENAME", loadedFile);
            saving = true;
            savingFile = loadedFile;
            startService(intent);
        }
    }

    @Override
    public CacheItem getCacheItem(String key)
    {
        // Returns CacheItem.empty() rather than null when the map is gone.
        return cache != null? cache.getCacheItem(key) : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory()
    {
        return cache != null? cache.getCacheDirectory() : "";
    }

    @Override
    public void setListener(CacheListener listener)
    {
        // Only stored here; the map's own listener is set in onCreate and again after each load.
        this.listener = listener;
    }

    @Override
    public void setItemValue(String key, int cacheValue)
    {
        if (cache != null)
            cache.setItemValue(key, cacheValue);
    }

    @Override
    public void setItemValueAndStatus(String key, int cacheValue, CacheStatus status)
    {
        if (cache != null)
            cache.setItemValueAndStatus(key, cacheValue, status);
    }

    @Override
    public void setItemStatus(String key, CacheStatus status)
    {
        if (cache != null)
            cache.setItemStatus(key, status);
    }

    @Override
    public void setItemPath(String key, String path)
    {
        if (cache != null)
        {
            cache.setItemPath(key, path);
        }
    }



    ///////////////////////////////////////////////////////////////////////////////////////////////

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService svc)
        {
            this.service = svc;
        }

        /**
         * Applies downloader results to entry statuses. It acts only when FROM_URI is non-empty
         * and names an entry already in the map, so results for unknown URLs are dropped.
         * DOWNLOADING and DOWNLOADED are rebroadcast under the cache's actions, and DOWNLOADED
         * also passes on the autoplay choice. CANCELLED only sets the status. ERROR sets the
         * status and always rebroadcasts an error.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("azmah.music.classic.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("azmah.music.classic.extra.FROM_URI");
                boolean canAccept = fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri);

                if (canAccept)
                {
                    String toUri = intent.getStringExtra("azmah.music.classic.extra.TO_PATH");
                    service.cache.setItemStatus(fromUri, CacheStatus.DOWNLOADING);
                    broadcastDownloading(fromUri, toUri);
                }
            }

            if ("azmah.music.classic.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("azmah.music.classic.extra.FROM_URI");
                boolean canAccept = fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri);
                if (canAccept)
                {
                    String toUri = intent.getStringExtra("azmah.music.classic.extra.TO_PATH");
                    // The flag is raised when a download completes; deleteItem lowers it again
                    // when the cached file turns out to be missing.
                    service.cache.setItemFlag(fromUri, true);

                    service.cache.setItemStatus(fromUri, CacheStatus.DOWNLOADED);

                    boolean play = intent.getBooleanExtra("azmah.music.classic.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toUri, play);
                }
            }
            else if ("azmah.music.classic.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("azmah.music.classic.extra.FROM_URI");
                boolean canAccept = fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri);
                if (canAccept)
                {
                    service.cache.setItemStatus(fromUri, CacheStatus.CANCELLED);
                }
            }
            else if ("azmah.music.classic.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("azmah.music.classic.extra.FROM_URI");
                boolean canAccept = fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri);
                if (canAccept)
                {
                    service.cache.setItemStatus(fromUri, CacheStatus.ERROR);
                    String message = intent.getStringExtra("azmah.music.classic.extra.ERROR_MESSAGE");
                    // A missing or empty message falls back to the generic error broadcast, whose
                    // FILE extra is empty, so the URL is not reported in that case.
                    if (message != null && message.length() > 0)
                        broadcastDownloadError(fromUri, message);
                    else
                        broadcastError();
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService svc)
        {
            this.service = svc;
        }

        /**
         * Treats all three save results alike. A result counts only if its FILENAME matches
         * savingFile, which drops results for saves this instance did not start or has already
         * handled. Each result is rebroadcast and the saving markers are cleared. Then any file
         * queued by requestLoad is loaded, so a file switch goes ahead whether the save succeeded,
         * was cancelled or failed.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("azmah.music.classic.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("azmah.music.classic.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFile = "";

                    if (service.pendingFile != null && service.pendingFile.length() > 0)
                    {
                        service.loadCache(service.pendingFile);
                        // loadCache already empties pendingFile when it starts the load. Emptying
                        // it here also covers the case where loadCache declined, for example
                        // because that same name is already loading.
                        service.pendingFile = "";
                    }
                }
            }
            else if ("azmah.music.classic.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("azmah.music.classic.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFile = "";

                    if (service.pendingFile != null && service.pendingFile.length() > 0)
                    {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
            else if ("azmah.music.classic.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("azmah.music.classic.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    if (service.pendingFile != null && service.pendingFile.length() > 0)
                    {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService svc)
        {
            this.service = svc;
        }

        /**
         * Accepts results only for the name in loadingFile. On LOADED, the parcelled map from the
         * AUDIO_CACHE extra replaces the current one as a whole, so the old entries and their
         * statuses are discarded, and loadedFile takes the new name. CANCELLED and ERROR only
         * rebroadcast and clear the loading markers, which leaves the previous map and loadedFile
         * in place.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("azmah.music.classic.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("azmah.music.classic.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile))
                {
                    loadedFile = fileName;
                    // The loader must send an AudioCacheMap in this extra for the cast to succeed.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("azmah.music.classic.extra.AUDIO_CACHE");

                    // Empties pendingFile when it names the file that just loaded, so a later save
                    // result does not load the same file a second time.
                    if (fileName.equals(service.pendingFile))
                        service.pendingFile = "";

                    // The newly unparcelled map gets its listener here, because the
                    // ServiceListener attached in onCreate belonged to the map that was just
                    // replaced.
                    service.cache.setListener(new LoadedCacheListener(this));

                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("azmah.music.classic.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("azmah.music.classic.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile))
                {
                    service.broadcastCancelled(fileName);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("azmah.music.classic.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("azmah.music.classic.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile))
                {
                    service.broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate()
    {
        // Initialised before anything else because downloadFile and deleteItem both ask
        // NetworkUtil about connectivity.
        NetworkUtil.init(this);
        // The shared EMPTY instance is replaced by a fresh map, just as null is, so the listener
        // below is never attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY)
           cache = new AudioCacheMap();
        cache.setListener(new ServiceListener(this));

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("azmah.music.classic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("azmah.music.classic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("azmah.music.classic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("azmah.music.classic.FileDownloader.broadcast.ERROR");
            // The default category is added to each filter; an incoming broadcast matches only if
            // every category it carries is in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("azmah.music.classic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("azmah.music.classic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("azmah.music.classic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                // Resetting the markers at registration means a new instance starts with no save
                // in progress.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("azmah.music.classic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("azmah.music.classic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("azmah.music.classic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true; // return true so that onRebind() is called when clients bind again.
    }


    /**
     * Unregisters the three receivers first, so no later loader, saver or downloader result
     * reaches this instance. It then asks the saver to write the current map under loadedFile and
     * finally drops the map. Because the saver receiver is already gone, the SAVED broadcast for
     * this last save is not handled here, and no pending file is loaded.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // This must run before cache is set to null below, because saveCache puts the map into the
        // intent. savingFile was just reset, so this save is not skipped as a duplicate even if
        // another save was still running.
        saveCache(loadedFile);

        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM are accepted but do nothing. SAVE_CACHE
     * and LOAD_CACHE use a default file name when FILENAME is missing or empty. LOAD_CACHE calls
     * loadCache directly rather than requestLoad, so the current map is not saved first.
     * START_NOT_STICKY means the system does not restart the service after killing it unless new
     * start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("azmah.music.classic.AudioCache.action.START"))
        {
        }
        else if (action.equals("azmah.music.classic.AudioCache.action.SAVE_CACHE"))
        {
            // This local hides the field, so the save writes to the requested name without
            // changing loadedFile.
            String loadedFile = intent.getStringExtra("azmah.music.classic.extra.FILENAME");
            if (loadedFile == null || loadedFile.length() == 0)
                loadedFile = "azmah.music.classic_cache.dat";
            saveCache(loadedFile);
        }
        else if (action.equals("azmah.music.classic.AudioCache.action.LOAD_CACHE"))
        {
            String p_loadedFile = intent.getStringExtra("azmah.music.classic.extra.FILENAME");
            if (p_loadedFile == null || p_loadedFile.length() == 0)
                p_loadedFile = "azmah.music.classic_cache.dat";
            loadCache(p_loadedFile);
        }
        else if (action.equals("azmah.music.classic.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("azmah.music.classic.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra("azmah.music.classic.extra.FROM_URI");
            // When true, downloadFile skips its already-cached check and always tries to download.
            boolean override = intent.getBooleanExtra("azmah.music.classic.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("azmah.music.classic.extra.AUTOPLAY", false);

            downloadFile(url, override, play);
        }
        else if (action.equals("azmah.music.classic.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra("azmah.music.classic.extra.FROM_URI");
            deleteItem(url);
        }

        return Service.START_NOT_STICKY;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void requestLoad(String p_loadedFile)
    {
        // Switches the service to another cache file and does nothing for a null or empty name.
        // With nothing loaded, it loads at once. With a different file loaded, it queues the new
        // name and saves the current map, and the saver receiver loads the queued name when the
        // save finishes. Asking for the file already loaded only clears any queued name. Example:
        // with loadedFile a.dat, a request for b.dat sets pendingFile to b.dat and saves a.dat;
        // the SAVED result for a.dat then triggers the load of b.dat.
        if (p_loadedFile != null && p_loadedFile.length() > 0)
        {
            if (loadedFile == null || loadedFile.length() == 0)
            {
                loadCache(p_loadedFile);
            }
            else if (!p_loadedFile.equals(loadedFile))
            {
                // save the current cache first; the pending file is loaded once saving finishes
                pendingFile = p_loadedFile;
                saveCache(loadedFile);
            }
            else pendingFile = "";
        }
    }

    /**
     * Starts the loader for a file unless the name is null or empty, the map is null, or that same
     * name is already loading. A different name can start while another load is running.
     * loadingFile then tracks only the newest name, so the loader receiver ignores the older
     * result.
     */
    void loadCache(String p_loadedFile)
    {
        if (p_loadedFile != null && p_loadedFile.length() > 0 && cache != null && !p_loadedFile.equals(loadingFile))
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("azmah.music.classic.extra.FILENAME", p_loadedFile);
            loading = true;
            loadingFile = p_loadedFile;
            startService(intent);

            if (p_loadedFile.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Returns true when the file is reported as already cached or a download was started. Returns
     * false for a null map, a null or empty URL, or no network connection.
     */
    public boolean downloadFile(String url, boolean override, boolean play)
    {
        if (cache == null || url == null || url.length() == 0) return false;

        // A cached entry is reused only if its file still exists on disk; otherwise the code falls
        // through and downloads it again.
        if (!override && cache.isItemCached(url))
        {
            String filePath = cache.getItemPath(url);
            File f = new File(filePath);

            if (f != null && f.exists())
            {
                // The existing file is reported with an ALREADY_IN_CACHE broadcast that carries
                // the path and autoplay choice, and the downloader is not involved.
                cache.setItemStatus(url, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("azmah.music.classic.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("azmah.music.classic.extra.FROM_URI", url);
                intent.putExtra("azmah.music.classic.extra.TO_PATH", filePath);
                intent.putExtra("azmah.music.classic.extra.AUTOPLAY", play);
                sendBroadcast(intent);
                return true;
            }
        }


        if (NetworkUtil.isConnected())
        {
            // The entry stays QUEUED until the downloader's DOWNLOADING broadcast arrives;
            // cancelDownload sends nothing for an entry in this state.
            cache.setItemStatus(url, CacheStatus.QUEUED);
            File f = new File(cache.getCacheDirectory());
            // mkdirs creates the cache directory and any missing parents, and its result is
            // ignored, so an existing directory causes no problem.
            f.mkdirs();


            // The download goes to the item's temporary path, which is also stored as the item's
            // path and then read back for TO_PATH.
            String toUri = cache.getItemTempPath(url);
            cache.setItemPath(url, toUri);

            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("azmah.music.classic.extra.FROM_URI", url);
            intent.putExtra("azmah.music.classic.extra.TO_PATH", cache.getItemPath(url));
            intent.putExtra("azmah.music.classic.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("azmah.music.classic.extra.AUTOPLAY", play);
            // OVERWRITE is always sent as false, whatever the caller passed; the override argument
            // only decides whether an existing cached copy is reused.
            intent.putExtra("azmah.music.classic.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("azmah.music.classic.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            return true;
        }

        return false;
    }

    /**
     * Sends a cancel to the downloader only for an entry in DOWNLOADING status; QUEUED and all
     * other statuses are left as they are. The entry's status changes only if the downloader later
     * sends a CANCELLED broadcast.
     */
    public void cancelDownload(String url)
    {
        if (cache == null || url == null || url.length() == 0) return;

        CacheStatus status = cache.getItemStatus(url);
        if (status == CacheStatus.QUEUED)
        {

        }
        else if (status == CacheStatus.DOWNLOADING)
        {
            Intent intent = new Intent("azmah.music.classic.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("azmah.music.classic.extra.FROM_URI", url);
            startService(intent);
        }
    }

    /**
     * Returns false unless the map exists, the key is non-empty, the device is connected and the
     * entry is cached. Otherwise it returns true, even when the stored path is empty and nothing
     * is done. An existing file is passed to FileCheckTask with a callback that holds the key and
     * path. A missing file just clears the flag and sets the entry back to READY.
     */
    public boolean deleteItem(String filename)
    {
        String url = filename;

        if (cache == null || url == null || url.length() == 0 || !NetworkUtil.isConnected() || !cache.isItemCached(filename))
            return false;

        String filePath = cache.getItemPath(filename);
        if (filePath != null && filePath.length() > 0)
        {
            File f = new File(filePath);
            if (f != null && f.exists())
            {
                new FileCheckTask(new FileCheckCallback(this, filename, filePath)).execute(filePath);
            }
            else
            {
                cache.setItemFlag(filename, false);
                cache.setItemStatus(filename, CacheStatus.READY);
            }
        }

        return true;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////

    void broadcastDownloading(String url, String filePath)
    {
        // These helpers rebroadcast results under the cache's own actions with the default
        // category, for components that listen to the cache rather than to the worker services.
        Intent intent = new Intent();
        intent.setAction("azmah.music.classic.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("azmah.music.classic.extra.FROM_URI", url);
        intent.putExtra("azmah.music.classic.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(String url, String filePath, boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction("azmah.music.classic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("azmah.music.classic.extra.FROM_URI", url);
        intent.putExtra("azmah.music.classic.extra.TO_PATH", filePath);
        intent.putExtra("azmah.music.classic.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    void broadcastDownloadError(String url, String message)
    {
        // Uses the same ERROR action as broadcastFileError but also adds the message, and puts the
        // URL in the FILE extra rather than FROM_URI.
        Intent intent = new Intent();
        intent.setAction("azmah.music.classic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("azmah.music.classic.extra.ERROR_MESSAGE", message);
        intent.putExtra("azmah.music.classic.extra.FILE", url);
        sendBroadcast(intent);
    }

    void broadcastDeleted(String url, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("azmah.music.classic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("azmah.music.classic.extra.FROM_URI", url);
        intent.putExtra("azmah.music.classic.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }


    void broadcastSaved(String loadedFile)
    {
        Intent intent = new Intent();
        intent.setAction("azmah.music.classic.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("azmah.music.classic.extra.FILENAME", loadedFile);
        sendBroadcast(intent);
    }

    void broadcastLoaded(String loadedFile)
    {
        Intent intent = new Intent();
        intent.setAction("azmah.music.classic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("azmah.music.classic.extra.FILENAME", loadedFile);
        sendBroadcast(intent);
    }

    void broadcastCancelled(String loadedFile)
    {
        Intent intent = new Intent();
        intent.setAction("azmah.music.classic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("azmah.music.classic.extra.FILENAME", loadedFile);
        sendBroadcast(intent);
    }

    void broadcastError()
    {
        // Sends ERROR with an empty FILE extra, so listeners cannot tell which file failed.
        broadcastFileError("");
    }

    void broadcastFileError(String loadedFile)
    {
        Intent intent = new Intent();
        intent.setAction("azmah.music.classic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("azmah.music.classic.extra.FILE", loadedFile);
        sendBroadcast(intent);
    }

    void broadcastStatusChange(final String key, final CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("azmah.music.classic.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name in STATUS, and the key goes in FILE.
        intent.putExtra("azmah.music.classic.extra.STATUS", status.name());
        intent.putExtra("azmah.music.classic.extra.FILE", key);
        sendBroadcast(intent);
    }

    @Override
    public boolean hasItem(String key)
    {
        // These read methods return false, NONE or an empty string once the map is null after
        // onDestroy.
        return cache != null? cache.hasItem(key) : false;
    }

    @Override
    public boolean isItemCached(String key)
    {
        return cache != null? cache.isItemCached(key) : false;
    }

    @Override
    public CacheStatus getItemStatus(String key)
    {
        return cache != null? cache.getItemStatus(key) : CacheStatus.NONE;
    }

    @Override
    public String getItemPath(String key)
    {
        return cache != null? cache.getItemPath(key) : "";
    }

    @Override
    public String getItemFileName(String key)
    {
        return cache != null? cache.getItemFileName(key) : "";
    }

    @Override
    public String getItemTempPath(String key)
    {
        return cache != null? cache.getItemTempPath(key) : "";
    }

    @Override
    public void setItemFlag(String key, boolean flag)
    {
        if (cache != null)
            cache.setItemFlag(key, flag);
    }

}
