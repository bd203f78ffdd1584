/*
 * Stand-in for the tvbus P2P engine (an engine that cannot be had here). getInstance() gives the
 * one engine and handle its handle; start(handle, "tvbus://host:port/path") turns the address
 * into the playable http address of the same source and reports it to the listener from the
 * engine's thread; stop(handle) ends the stream, so a start still pending is not reported.
 */
package com.tvbus.engine;

public class TVCore {
    public static long handle;
    private static TVCore instance;

    private TVListener listener;
    private volatile String current;

    public static synchronized TVCore getInstance() {
        if (instance == null) {
            instance = new TVCore();
            handle = 1;
        }
        return instance;
    }

    public void setListener(long handle, TVListener listener) {
        this.listener = listener;
    }

    public void start(long handle, final String address) {
        current = address;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String playUrl = "http://" + address.substring("tvbus://".length());
                if (address.equals(current) && listener != null) {
                    listener.onPrepared(playUrl);
                }
            }
        }, "TVCore").start();
    }

    public void stop(long handle) {
        current = null;
    }
}
