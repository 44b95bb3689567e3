package com.lantevel.lagutiktok;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the app under Robolectric, as a phone would play it: it starts the launcher
 * that the manifest names, answers the binds and runs the services that the app starts, plays
 * every track for half a second, reads the tags of the shipped and remote tracks, keeps a media
 * store, and has storage mounted, a phone radio and the storage and settings permissions granted.
 * It starts the stand-in server.
 */
final class AndroidHost {
  /** Each track plays this long. */
  static final int TRACK_MILLIS = 500;
  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private int startId;

  /** The store behind MediaStore: each inserted row gets a new file that holds what is written. */
  public static class MediaProvider extends ContentProvider {
    static File dir;
    private int rows;

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return ContentUris.withAppendedId(uri, ++rows);
    }

    @Override
    public String getType(Uri uri) {
      return "audio/x-wav";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }
  }

  /**
   * Android's managed dialogs: Robolectric's ShadowActivity prepares a dialog only when it
   * creates it and removes one without dismissing it; Android prepares it at every show.
   */
  @Implements(Activity.class)
  public static class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @ForType(Activity.class)
    interface Framework {
      @Direct
      boolean showDialog(int id, Bundle args);

      @Direct
      void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
      return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
      reflector(Framework.class, activity).removeDialog(id);
    }
  }

  AndroidHost() throws IOException {
    StubServer.start();
    MediaProvider.dir = Files.createTempDirectory("media").toFile();
    Robolectric.setupContentProvider(MediaProvider.class, "media");
    // An opened asset is told apart by where it starts in the package.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    // Robolectric lists every asset path at the top; a device lists the folders there.
    for (String name : app.getAssets().list("")) {
      for (String file : name.endsWith(".wav") ? new String[] {""} : app.getAssets().list(name)) {
        if ((name + file).endsWith(".wav")) {
          describeTags(file.isEmpty() ? name : name + "/" + file);
        }
      }
    }
    for (String track : new String[] {"remote1.wav", "remote2.wav"}) {
      String url = "http://127.0.0.1:" + StubServer.PORT + "/tracks/" + track;
      try (InputStream in = new URL(url).openStream()) {
        describeTags(DataSource.toDataSource(url, new HashMap<String, String>()), in);
      }
    }
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        service(AudioService.class).get().onBind(null));
  }

  /** Reads a WAV asset's INFO tags, as the media framework would. */
  private void describeTags(String path) throws IOException {
    AssetFileDescriptor afd = app.getAssets().openFd(path);
    DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    afd.close();
    try (InputStream in = app.getAssets().open(path)) {
      describeTags(source, in);
    }
  }

  /** Describes the tags (INAM, IART, IPRD, ICRD) of a WAV file to the shadow retriever. */
  private static void describeTags(DataSource source, InputStream in) throws IOException {
    byte[] wav = in.readAllBytes();
    String[] ids = {"INAM", "IART", "IPRD", "ICRD"};
    int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
        MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
    String text = new String(wav, StandardCharsets.ISO_8859_1);
    for (int i = 0; i < ids.length; i++) {
      int at = text.indexOf(ids[i]);
      if (at > 0) {
        int size = (wav[at + 4] & 0xff) | (wav[at + 5] & 0xff) << 8;
        ShadowMediaMetadataRetriever.addMetadata(source, keys[i], text.substring(at + 8, at + 8 + size).replace("\0", ""));
      }
    }
  }

  /** The service of a class, created once as Android creates it. */
  @SuppressWarnings("unchecked")
  <T extends Service> ServiceController<T> service(Class<T> cls) {
    return (ServiceController<T>) services.computeIfAbsent(cls.getName(), name -> Robolectric.buildService(cls).create());
  }

  AudioService audio() {
    return service(AudioService.class).get();
  }

  /** Starts the launcher activity that the manifest names, as the system does. */
  Activity launch() throws ClassNotFoundException {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
    return start(main.setClassName(app, name));
  }

  /** Starts the activity that an intent names and lets it settle. */
  Activity start(Intent intent) throws ClassNotFoundException {
    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
    settle();
    return activity;
  }

  /** Runs what the app started, pumping the main thread, until the condition holds (10 s at most). */
  boolean waitFor(BooleanSupplier condition) {
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        Class<? extends Service> cls;
        try {
          cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
          throw new AssertionError(e);
        }
        service(cls).withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
      }
      if (condition.getAsBoolean()) {
        return true;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    return false;
  }

  /** Lets started work run for a while: services, background threads and broadcasts. */
  void settle() {
    long end = System.currentTimeMillis() + 300;
    waitFor(() -> System.currentTimeMillis() > end);
  }

  /** Lets the main clock run, as while a track plays. */
  void play(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    settle();
  }
}
