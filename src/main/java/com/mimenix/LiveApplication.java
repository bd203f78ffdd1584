/*
 * Sets up process-wide state when the app starts: it publishes itself as a static instance,
 * configures the shared image loader with memory and disk caches, binds three background services,
 * and records the screen size and the device-type flag from preferences. The static fields act as
 * a global store that other screens read and fill, such as serverDomain, which the welcome screen
 * writes, and the channel lists that restoreFavoritePositions reads.
 */
package com.mimenix;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.DisplayMetrics;

import app.model.ChannelGroup;
import app.model.ChannelInfo;
import app.model.KeyValue;
import app.model.ServerInfo;

import com.forcetech.service.P2PService;
import com.forcetech.service.P2pA_Service;
import com.forcetech.service.P8PService;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public class LiveApplication extends Application {
    public static ArrayList<KeyValue> provinces = new ArrayList<>();
    /**
     * Binding with this connection only keeps the services running; both callbacks ignore the
     * binder they receive.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }
    };
    /**
     * Set first in onCreate so other code can use it as an application Context, for example to
     * show toasts that outlive an activity.
     */
    public static LiveApplication instance;
    public static String serverDomain;
    public static ServerInfo appInfo;

    public static ChannelGroup rootConfig;

    public static ArrayList<ChannelInfo> allChannels = new ArrayList<ChannelInfo>();
    public static ArrayList<ChannelInfo> favoriteChannels = new ArrayList<ChannelInfo>();

    public static int provinceCode = 0;

    public static int screenHeight;

    public static int screenWidth;

    public static boolean isPhone;

    @Override
    public void onCreate() {
        instance = this;

        File cacheDir = StorageUtils.getCacheDirectory(this);
        // 2 * 1024 * 1024 = 2,097,152 bytes for the LRU memory cache; the disk cache below is
        // given 50 * 1024 * 1024 = 52,428,800 bytes.
        int memoryCacheSize = 2 * 1024 * 1024;
        int memoryCacheSizePercentage = 13;

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(10).threadPriority(Thread.NORM_PRIORITY)
                .memoryCache(new LruMemoryCache(memoryCacheSize))
                .memoryCacheSize(memoryCacheSize)
                .memoryCacheSizePercentage(memoryCacheSizePercentage)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheSize(50 * 1024 * 1024)
                .build();

        ImageLoader.getInstance().init(config);

        L.writeDebugLogs(false);
        L.writeLogs(false);

        Intent intent = new Intent(this, P2pA_Service.class);
        // BIND_AUTO_CREATE creates each service if it is not running and keeps it alive while this
        // binding lasts.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        intent = new Intent(this, P2PService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        intent = new Intent(this, P8PService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        // Width and height in pixels are read once here and are not refreshed by this class.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;


        final SharedPreferences sharedPreferences = getSharedPreferences("beike_config", Context.MODE_PRIVATE);
        // isPhone is true unless the stored isTV flag has been set to true.
        if(sharedPreferences.getBoolean("isTV", false))
        {
            isPhone = false;
        }else{
            isPhone = true;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // isHard is reset to false on every start; commit writes synchronously before onCreate
        // continues.
        editor.putBoolean("isHard", false);
        editor.commit();

        super.onCreate();
    }

}
