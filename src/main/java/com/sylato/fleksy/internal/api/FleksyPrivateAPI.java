package com.sylato.fleksy.internal.api;

/**
 * The native methods need the native library loaded first, otherwise calls throw
 * UnsatisfiedLinkError. markLibraryLoaded only records the flag and loads nothing.
 */
public class FleksyPrivateAPI
{
  // libraryLoaded is initially set to false and only set to true by calling markLibraryLoaded().
  private static boolean libraryLoaded = false;

  // Marks the private native library as loaded.
  public static void markLibraryLoaded ()
  {
    libraryLoaded = true;
  }

  public native boolean isValidLanguagePack (String paramString);

  public native float onPrivateEvent (int paramInt, String paramString);

  public native void processEventData (String paramString);

  public native void setDataCollectionFilePath (String paramString);

  public native void setDataFileHeader (String paramString);

  public native void setIsCollectingData (boolean paramBoolean);

  public native void setIsGaming (boolean paramBoolean);

  public native void setIsTracking (boolean paramBoolean);

  public native String writeGameDataToFile ();
}
