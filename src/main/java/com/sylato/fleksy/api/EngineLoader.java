package com.sylato.fleksy.api;

import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;

/**
 * This class is responsible for loading an independent engine instance.
 */
public final class EngineLoader {

    //region Class Fields
    /** Tag for debug purposes. */
    private String tag = "EngineLoader";

    /** {@link FleksyAPI} instance. */
    private FleksyAPI api;

    /** True until loading has finished. */
    private boolean loaded;

    /** {@link LoadCallback} listener that is notified when the engine is loaded. */
    private LoadCallback listener;
    //endregion Class Fields

    //region Constructor
    /** Default constructor. */
    public EngineLoader() {
        this.api = new FleksyAPI();
        this.loaded = true;
    }
    //endregion Constructor

    //region Public Methods
    public final void loadResourceFile(String fullPath, String languageCode) {
        this.api.setResourceFile(fullPath, languageCode);
        this.loadEngine();
    }

    /**
     * Throws before touching the engine if the descriptor is no longer valid, for example after
     * its stream was closed. In that case loadEngine() never runs and the listener is not
     * notified.
     */
    public final void loadResourceFd(AssetFileDescriptor assetFd, String languageCode) throws Exception {
        FileDescriptor fd = assetFd.getFileDescriptor();
        long startOffset = assetFd.getStartOffset();
        long length = assetFd.getLength();

        if (fd.valid()) {
            api.setResourceFLFile(fd, startOffset, length, languageCode);
        } else {
            throw new Exception("Engine load failed, because FileDescriptor is not valid.\n Did you close InputStream/RandomAccessFile/... or AssetFileDescriptor?");
        }

        this.loadEngine();
    }

    /**
     * Returns true until loading has finished.
     */
    public final boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Set the {@link #listener} callback.
     *
     * @param aListener reference of same type of {@link LoadCallback}
     */
    public final void setListener(LoadCallback aListener){
        this.listener = aListener;
    }
    //endregion Public Methods

    //region Private Methods
    private void loadEngine() {
        // The resource file must be set first, then loadResources() is called
        this.loaded = true;
        try {
            this.api.loadResources();
        } catch (Exception ex) {
            new StringBuilder("Problem Loading the engine: ").append(ex);
            ex.printStackTrace();
            // A failed load is printed, not rethrown; the flag stays set and the listener is not
            // notified.
            return;
        }
        this.finishLoad();
    }

    private void finishLoad() {
        this.loaded = false; // finish loading
        // Runs on the calling thread. With no listener set, isLoaded() is the only way to see that
        // loading finished.
        if (this.listener != null) this.listener.onLoaded();
    }
    //endregion Private Methods
}
