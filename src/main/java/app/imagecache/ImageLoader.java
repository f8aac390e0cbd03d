/*
 * Downloads and caches the stamp, light and frame images described by the JSON from
 * StampImageLoader. Before fetching, it checks ImageStorage for the files and records finished
 * kinds as flags in SecurePrefs. The constructor splits that JSON into per-kind category lists,
 * and every check and load method walks those lists in index order. startLoading drives a six-step
 * background chain through runNextStep: each step sets state before it runs and counts its async
 * results until it reaches its category total. The WithCallback methods and loadStampCategory
 * instead show a ProgressOverlay in the app container, then read the stored files back and pass
 * bitmaps and tags to an ImageLoadCallback.
 */
package app.imagecache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.browser4.R;
import com.elverio.util.LogWrapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the ProgressOverlay listener, though its onComplete does nothing.
 */
public class ImageLoader
  implements ProgressOverlay.ProgressListener
{
  /**
   * Shared loader that getInstance hands out and replaces.
   */
  static ImageLoader instance = null;
  private AppGlobal app = null;
  int frameImageCount = 0;
  ArrayList<String> frameNames = null;
  int frameThumbCount = 0;
  private ImageStorage fileCache = null;
  private SecurePrefs flags = null;
  Context context = null;
  /**
   * True from startLoading until the stamp-images step ends, so a second chain cannot start in the
   * meantime.
   */
  private boolean active = false;
  /**
   * Whole JSON from the source, kept for the data lookups in the check, count and load methods.
   */
  private JSONObject json = null;
  int lightImageCount = 0;
  ArrayList<String> lightNames = null;
  int lightThumbCount = 0;
  ProgressOverlay progress = null;
  /**
   * Stage of the chain now running, set by each load step as it starts: 3, 5, 1, 4, 6 and then 2
   * in run order, and 0 before startLoading. runNextStep reads it to pick the next step.
   */
  int state = 0;
  StampImageLoader source = null;
  int stampImageCount = 0;
  ArrayList<String> stampNames = null;
  /**
   * The stamp "data" object, keyed by category, each category holding an array of entries with url
   * and thum fields.
   */
  private JSONObject stampJson = null;
  /**
   * Maps each stamp category to the name given beside it in the stamp index.
   */
  HashMap<String, String> stampNameMap = null;
  int stampThumbCount = 0;
  private Toast toast = null;
  /**
   * Set after the first error toast; while it stays true, showLoadError shows nothing more and
   * keeps reporting an error.
   */
  private boolean toastShown = false;

  public ImageLoader(Context context, StampImageLoader source)
  {
    this.context = context;
    this.app = ((AppGlobal)((Activity)context).getApplication());
    this.source = source;
    this.fileCache = new ImageStorage(this.context);
    this.flags = new SecurePrefs(this.context);
    this.stampNames = new ArrayList<>();
    this.lightNames = new ArrayList<>();
    this.frameNames = new ArrayList<>();
    this.stampNameMap = new HashMap<>();
    // Counters start at zero here and are reset again on each startLoading.
    resetCounters();
    this.json = this.source.getStampData();
    // A missing key or wrong type ends parsing at that point and is ignored. The lists keep only
    // the entries read before it, so a later kind can stay empty.
    try
    {
      this.stampJson = this.json.getJSONObject("stamp").getJSONObject("data");
      JSONArray stampIndex = this.json.getJSONObject("stamp").getJSONArray("index");
      for (int i = 0; i < stampIndex.length(); i++)
      {
        JSONObject indexEntry = stampIndex.getJSONObject(i);
        String stampCategory = indexEntry.getString("category");
        String stampName = indexEntry.getString("name");
        // The names list keeps index order and may hold duplicates, while the map keeps only the
        // last name for each category.
        this.stampNames.add(stampCategory);
        this.stampNameMap.put(stampCategory, stampName);
      }
      JSONArray lightIndex = this.json.getJSONObject("light").getJSONArray("index");
      for (int j = 0; j < lightIndex.length(); j++)
      {
        String lightCategory = lightIndex.getJSONObject(j).getString("category");
        this.lightNames.add(lightCategory);
      }
      JSONArray frameIndex = this.json.getJSONObject("frame").getJSONArray("index");
      for (int k = 0; k < frameIndex.length(); k++)
      {
        String frameCategory = frameIndex.getJSONObject(k).getString("category");
        this.frameNames.add(frameCategory);
      }
    }
    catch (JSONException exception)
    {
    }
  }

  /**
   * The overlay reference is dropped even when the container is gone, which turns later
   * updateProgress calls into no-ops. The view is removed only if the container still exists.
   */
  private void dismissProgress()
  {
    RelativeLayout container = (RelativeLayout)this.app.getContainer();
    if (this.progress != null)
    {
      if (container != null)
      {
        this.progress.stopAnimation();
        container.removeView(this.progress);
      }
      this.progress = null;
    }
  }

  private String fileNameOf(String url)
  {
    // Returns the last path segment, e.g. "a/b/c.png" gives "c.png". split drops trailing empty
    // parts, so "a/b/" gives "b".
    String[] urlParts = url.split("/");
    return urlParts[(-1 + urlParts.length)];
  }

  public static ImageLoader getInstance(Context context, StampImageLoader source)
  {
    // A new screen gets a loader of its own, so none keeps a finished one.
    if (instance == null || instance.context != context)
      instance = new ImageLoader(context, source);
    // Context is compared by identity. When it matches, the source argument is ignored and the
    // stored instance keeps its own.
    return instance;
  }

  // An empty or unset flag is stored as "zzz" and counts as not saved.
  private boolean isSaved(String flagName)
  {
    String flagValue = this.flags.getValue(flagName);
    if ((flagValue == null) || (flagValue.equals("")) || (flagValue.equals("zzz")))
    {
      // Writing the marker back means an absent flag gets stored as not saved on its first check.
      this.flags.putValue(flagName, "zzz");
      return false;
    }
    return true;
  }

  private void markSaved(String flagName)
  {
    // Set only after a check has found every file, so later checks of that flag return true
    // without looking at storage.
    this.flags.putValue(flagName, "true");
  }

  private void showProgress(int totalCount)
  {
    RelativeLayout container = (RelativeLayout)this.app.getContainer();
    // Without a container nothing is shown, and progress keeps whatever it held before.
    if (container == null)
      return;
    this.progress = new ProgressOverlay(this.context, this);
    this.progress.setTotalCount(totalCount);
    // The margin is 44 scaled by screen density, e.g. 44 × 2.0 gives 88 at density 2.0.
    int i = (int)(new ScreenMetrics(this.context).getDensity() * 44.0F);
    this.progress.putSetting("margin", i);
    this.progress.setTexts(this.context.getResources().getString(R.string.now_loading), this.context.getResources().getString(R.string.downloadnum));
    this.progress.setUI(4);
    container.addView(this.progress);
    this.progress.setBarProgress(0);
  }

  private boolean showLoadError(boolean failed)
  {
    // Only the first error shows a toast until toastShown is cleared. loadStampCategory and the
    // thumb callback loaders clear it.
    if ((failed) && (!this.toastShown))
    {
      // Any earlier toast is cancelled before the new one is shown.
      if (this.toast != null)
      {
        this.toast.cancel();
        this.toast = null;
      }
      this.toast = Toast.makeText(this.context, "画像取得エラー", Toast.LENGTH_SHORT);
      this.toast.show();
      this.toastShown = true;
    }
    // Returns true whenever a toast has been shown since the last clear, even if this result did
    // not fail. Callers then skip delivering images.
    return this.toastShown;
  }

  private void updateProgress(int finishedCount)
  {
    if (this.progress != null)
      this.progress.setBarProgress(finishedCount);
  }

  public boolean checkFiles(JSONObject categories, String category, String fileKey, String prefix)
  {
    try
    {
      // Each entry's fileKey value is cut to its last URL segment and looked up under prefix and
      // category. The scan stops at the first missing file. An empty array, or a JSON error that
      // ends the scan, leads to true.
      JSONArray entries = categories.getJSONArray(category);
      int j = entries.length();
      for (int i = 0; i < j; i++)
      {
        String fileName = fileNameOf(entries.getJSONObject(i).getString(fileKey));
        if (!this.fileCache.hasFile(prefix, category, fileName))
          return false;
      }
    }
    catch (JSONException exception)
    {
    }
    return true;
  }

  public boolean checkFrameImages()
  {
    boolean saved = isSaved("frame_image");
    if (saved)
    {
      LogWrapper.logDebug("フレームサムネは全て保存" + saved);
      return true;
    }
    int i = this.frameNames.size();
    JSONObject frameData = null;
    try
    {
      frameData = this.json.getJSONObject("frame");
      frameData = frameData.getJSONObject("data");
    }
    catch (JSONException exception)
    {
      exception.printStackTrace();
    }
    for (int j = 0; j < i; j++)
    {
      String category = this.frameNames.get(j);
      boolean hasTop = false;
      boolean hasBottom = false;
      boolean hasSide = false;
      try
      {
        String top = frameData.getJSONObject(category).getString("top");
        String bottom = frameData.getJSONObject(category).getString("bottom");
        String side = frameData.getJSONObject(category).getString("side");
        // A JSON null read through getString comes back as the text "null". That text marks a part
        // the frame lacks, so no file is required for it.
        hasTop = (top != null) && (!top.equals("null"));
        hasBottom = (bottom != null) && (!bottom.equals("null"));
        hasSide = (side != null) && (!side.equals("null"));
      }
      catch (JSONException exception)
      {
        exception.printStackTrace();
      }
      // Frame parts are stored under the fixed names top, bottom and side, not under their URL's
      // file name.
      if ((hasTop) && (!this.fileCache.hasFile("frame_", category, "top")))
        return false;
      if ((hasBottom) && (!this.fileCache.hasFile("frame_", category, "bottom")))
        return false;
      if ((hasSide) && (!this.fileCache.hasFile("frame_", category, "side")))
        return false;
    }
    markSaved("frame_image");
    return true;
  }

  public boolean checkFrameThumbs()
  {
    boolean saved = isSaved("frame_thumb");
    if (saved)
    {
      LogWrapper.logDebug("フレームサムネは全て保存" + saved);
      return true;
    }
    int i = this.frameNames.size();
    // The loop exits in one of two ways. If every category has thum.png, it marks the flag and
    // returns true. At the first category without it, it returns false and leaves the flag
    // unmarked.
    for (int j = 0; ; j++)
    {
      if (j >= i)
      {
        markSaved("frame_thumb");
        return true;
      }
      String category = this.frameNames.get(j);
      if (!this.fileCache.hasFile("frame_", category, "thum.png"))
        break;
    }
    return false;
  }

  public boolean checkLightImages()
  {
    boolean saved = isSaved("light_image");
    if (saved)
    {
      LogWrapper.logDebug("ライトイメージは全て保存" + saved);
      return true;
    }
    int i = this.lightNames.size();
    for (int j = 0; j < i; j++)
    {
      String category = this.lightNames.get(j);
      String fileName = null;
      try
      {
        // Light images are looked up by the last segment of their url field.
        fileName = fileNameOf(this.json.getJSONObject("light").getJSONObject("data").getJSONObject(category).getString("url"));
      }
      catch (JSONException exception)
      {
        exception.printStackTrace();
      }
      if (!this.fileCache.hasFile("light_", category, fileName))
        return false;
    }
    markSaved("light_image");
    return true;
  }

  public boolean checkLightThumbs()
  {
    boolean saved = isSaved("light_thumb");
    if (saved)
    {
      LogWrapper.logDebug("ライトサムネは全て保存" + saved);
      return true;
    }
    int i = this.lightNames.size();
    for (int j = 0; ; j++)
    {
      if (j >= i)
      {
        markSaved("light_thumb");
        return true;
      }
      String category = this.lightNames.get(j);
      if (!this.fileCache.hasFile("light_", category, "thum.png"))
        break;
    }
    return false;
  }

  public boolean checkStampImages()
  {
    boolean saved = isSaved("stamp_image");
    if (saved)
    {
      LogWrapper.logDebug("スタンプイメージは全て保存" + saved);
      return true;
    }
    int i = this.stampNames.size();
    for (int j = 0; ; j++)
    {
      if (j >= i)
      {
        markSaved("stamp_image");
        return true;
      }
      String category = this.stampNames.get(j);
      // Full stamp images are stored under stp_l_ and thumbnails under stamp_, both named by their
      // URL's last segment.
      if (!checkFiles(this.stampJson, category, "url", "stp_l_"))
        break;
    }
    return false;
  }

  public boolean checkStampThumbs()
  {
    boolean saved = isSaved("stamp_thumb");
    if (saved)
    {
      LogWrapper.logDebug("スタンプサムネは全て保存" + saved);
      return true;
    }
    int i = this.stampNames.size();
    for (int j = 0; ; j++)
    {
      if (j >= i)
      {
        markSaved("stamp_thumb");
        return true;
      }
      String category = this.stampNames.get(j);
      if (!checkFiles(this.stampJson, category, "thum", "stamp_"))
        break;
    }
    return false;
  }

  private int countStamps(String category)
  {
    // Counts the entries in the category's stamp array, used as the progress total. Returns 0 if
    // the category is absent.
    int i = 0;
    try
    {
      i = this.json.getJSONObject("stamp").getJSONObject("data").getJSONArray(category).length();
    }
    catch (JSONException exception)
    {
    }
    return i;
  }

  public HashMap<String, String> getStampNameMap()
  {
    // Returns the live map, not a copy, so changes by the caller affect this loader. getStampNames
    // does the same with its list.
    return this.stampNameMap;
  }

  public ArrayList<String> getStampNames()
  {
    return this.stampNames;
  }

  public boolean loadFrameThumbsWithCallback(final ImageLoadCallback callback)
  {
    final int i = this.frameNames.size();
    final int[] count = { 0 };
    this.toastShown = false;
    // With no categories nothing is requested, no overlay appears and false is returned.
    if (i == 0)
      return false;
    // The bar total is the category count, so each category result advances it one step.
    showProgress(i);
    boolean started = true;
    for (int j = 0; j < i; j++)
    {
      String category = this.frameNames.get(j);
      started = this.source.startLoadImages("frame", "data", category, "frame_", "thum", new StampImageLoader.ResultCallback()
      {
        @Override
        public void onResult(boolean failed, Bitmap bitmap)
        {
          // Results are counted per call from zero, so the total matches i once every load answered.
          ImageLoader.this.updateProgress(++count[0]);
          // Only the result that brings the count to i finishes the batch, and that result's
          // failed flag decides the toast.
          if (count[0] == i)
          {
            ImageLoader.this.dismissProgress();
            if (ImageLoader.this.showLoadError(failed))
              return;
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            ArrayList<Object> names = new ArrayList<>();
            // Bitmaps are read back from storage for every category rather than taken from the
            // callbacks, so bitmaps and tags stay in frameNames order.
            for (int k = 0; k < ImageLoader.this.frameNames.size(); k++)
            {
              ImageStorage storage = new ImageStorage(ImageLoader.this.context);
              String category = ImageLoader.this.frameNames.get(k);
              bitmaps.add(storage.loadBitmap("frame_", category, "thum.png"));
              names.add(category);
            }
            callback.onImagesReady(bitmaps, names);
          }
        }
      });
      // When the source refuses a request, the overlay is removed, later categories are not
      // requested, and false is returned.
      if (!started)
      {
        dismissProgress();
        break;
      }
    }
    return started;
  }

  public void loadFrameImages()
  {
    this.state = 6;
    boolean saved = checkFrameImages();
    if (saved)
    {
      LogWrapper.logDebug("xxxxフレームイメージ全画像保存済み" + saved + this.state);
      runNextStep();
      return;
    }
    final int i = this.frameNames.size();
    for (int j = 0; j < i; j++)
    {
      String category = this.frameNames.get(j);
      // Frames are fetched through loadFrames rather than startLoadImages.
      this.source.loadFrames(category, new StampImageLoader.ResultCallback()
      {
        @Override
        public void onResult(boolean failed, Bitmap bitmap)
        {
          // Failures count too, so the chain moves on once every category has answered, whatever
          // the outcome.
          if (++ImageLoader.this.frameImageCount == i)
            ImageLoader.this.runNextStep();
        }
      });
    }
  }

  public void loadFrameThumbs()
  {
    this.state = 5;
    boolean saved = checkFrameThumbs();
    if (saved)
    {
      LogWrapper.logDebug("xxxxフレームサムネ全画像保存済み" + saved + this.state);
      runNextStep();
      return;
    }
    final int i = this.frameNames.size();
    for (int j = 0; j < i; j++)
    {
      String category = this.frameNames.get(j);
      this.source.startLoadImages("frame", "data", category, "frame_", "thum", new StampImageLoader.ResultCallback()
      {
        @Override
        public void onResult(boolean failed, Bitmap bitmap)
        {
          // Same counting as the frame-images step, but against frameThumbCount.
          if (++ImageLoader.this.frameThumbCount == i)
            ImageLoader.this.runNextStep();
        }
      });
    }
  }

  public boolean loadLightThumbsWithCallback(final ImageLoadCallback callback)
  {
    final int i = this.lightNames.size();
    final int[] count = { 0 };
    // Cleared before each batch so that the batch's first failure can show a toast.
    this.toastShown = false;
    if (i == 0)
      return false;
    showProgress(i);
    boolean started = true;
    for (int j = 0; j < i; j++)
    {
      String category = this.lightNames.get(j);
      started = this.source.startLoadImages("light", "data", category, "light_", "thum", new StampImageLoader.ResultCallback()
      {
        @Override
        public void onResult(boolean failed, Bitmap bitmap)
        {
          // Results are counted per call, starting from zero.
          ImageLoader.this.updateProgress(++count[0]);
          if (count[0] == i)
          {
            ImageLoader.this.dismissProgress();
            if (ImageLoader.this.showLoadError(failed))
              return;
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            ArrayList<Object> names = new ArrayList<>();
            for (int k = 0; k < ImageLoader.this.lightNames.size(); k++)
            {
              ImageStorage storage = new ImageStorage(ImageLoader.this.context);
              String category = ImageLoader.this.lightNames.get(k);
              bitmaps.add(storage.loadBitmap("light_", category, "thum.png"));
              names.add(category);
            }
            callback.onImagesReady(bitmaps, names);
          }
        }
      });
      if (!started)
      {
        dismissProgress();
        break;
      }
    }
    return started;
  }

  public void loadLightImages()
  {
    this.state = 4;
    boolean saved = checkLightImages();
    if (saved)
    {
      LogWrapper.logDebug("xxxxライトイメージ全画像保存済み" + saved + this.state);
      runNextStep();
      return;
    }
    final int i = this.lightNames.size();
    for (int j = 0; j < i; j++)
    {
      String category = this.lightNames.get(j);
      // Light images use the url field, where the thumbnails use thum.
      this.source.startLoadImages("light", "data", category, "light_", "url", new StampImageLoader.ResultCallback()
      {
        @Override
        public void onResult(boolean failed, Bitmap bitmap)
        {
          if (++ImageLoader.this.lightImageCount == i)
            ImageLoader.this.runNextStep();
        }
      });
    }
  }

  public void loadLightThumbs()
  {
    this.state = 3;
    boolean saved = checkLightThumbs();
    if (saved)
    {
      LogWrapper.logDebug("xxxxライトサムネ全画像保存済み" + saved + this.state);
      runNextStep();
      return;
    }
    final int i = this.lightNames.size();
    for (int j = 0; j < i; j++)
    {
      String category = this.lightNames.get(j);
      this.source.startLoadImages("light", "data", category, "light_", "thum", new StampImageLoader.ResultCallback()
      {
        @Override
        public void onResult(boolean failed, Bitmap bitmap)
        {
          if (++ImageLoader.this.lightThumbCount == i)
            ImageLoader.this.runNextStep();
        }
      });
    }
  }

  public boolean loadStampCategory(final String category, final ImageLoadCallback callback)
  {
    // The bar total is this category's stamp count, e.g. an array of 12 entries gives a 12-step
    // bar.
    int i = countStamps(category);
    this.toastShown = false;
    showProgress(i);
    this.source.setProgressListener(new StampImageLoader.ProgressCallback()
    {
      @Override
      public void onProgress(int progress, String key)
      {
        // The source tags progress with a key, and only keys containing this category move the
        // bar.
        if (key.contains(category))
          ImageLoader.this.updateProgress(progress);
      }
    });
    return this.source.startLoadImages("stamp", "data", category, "stamp_", "thum", new StampImageLoader.ResultCallback()
    {
      @Override
      public void onResult(boolean failed, Bitmap bitmap)
      {
        // A single result ends the category: the listener is detached and the overlay removed
        // before anything else.
        ImageLoader.this.source.clearProgressListener();
        ImageLoader.this.dismissProgress();
        if (ImageLoader.this.showLoadError(failed))
        {
          // On error the callback still fires, with both lists null.
          callback.onImagesReady(null, null);
          return;
        }
        ImageStorage storage = new ImageStorage(ImageLoader.this.context);
        ArrayList<String> fileNames = storage.listNames("stamp_", category, 1);
        int i = fileNames.size();
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        ArrayList<Object> keys = new ArrayList<>();
        for (int j = 0; ; j++)
        {
          if (j >= i)
          {
            callback.onImagesReady(bitmaps, keys);
            return;
          }
          String fileName = fileNames.get(j);
          bitmaps.add(storage.loadBitmap("stamp_", category, fileName));
          // Tag example: category abc and file x.png give "stamp_##abc##x.png".
          keys.add("stamp_" + "##" + category + "##" + fileName);
        }
      }
    });
  }

  // Loads one stamp category per call and re-enters itself until all are done.
  public void loadStampImages()
  {
    this.state = 2;
    boolean saved = checkStampImages();
    if (saved)
    {
      LogWrapper.logDebug("xxxxスタンプイメージ全画像保存済み" + saved + this.state);
      runNextStep();
      return;
    }
    final int i = this.stampNames.size();
    // stampImageCount is both the index of the category to fetch and the number already finished.
    // With 3 categories it fetches 0, 1 and 2, then reaches 3 and the chain moves on.
    String category = this.stampNames.get(this.stampImageCount);
    this.source.startLoadImages("stamp", "data", category, "stp_l_", "url", new StampImageLoader.ResultCallback()
    {
      @Override
      public void onResult(boolean failed, Bitmap bitmap)
      {
        // Re-entering also re-runs checkStampImages, so if every file is stored by then, the chain
        // moves on from there early.
        if (++ImageLoader.this.stampImageCount < i)
          ImageLoader.this.loadStampImages();
        if (ImageLoader.this.stampImageCount == i)
          ImageLoader.this.runNextStep();
      }
    });
  }

  // Loads one stamp category per call and re-enters itself until all are done.
  public void loadStampThumbs()
  {
    this.state = 1;
    boolean saved = checkStampThumbs();
    if (saved)
    {
      LogWrapper.logDebug("xxxxスタンプサムネ全画像保存済み" + saved + this.state);
      runNextStep();
      return;
    }
    final int i = this.stampNames.size();
    // Same per-call stepping as loadStampImages, indexed by stampThumbCount.
    String category = this.stampNames.get(this.stampThumbCount);
    this.source.startLoadImages("stamp", "data", category, "stamp_", "thum", new StampImageLoader.ResultCallback()
    {
      @Override
      public void onResult(boolean failed, Bitmap bitmap)
      {
        if (++ImageLoader.this.stampThumbCount < i)
          ImageLoader.this.loadStampThumbs();
        if (ImageLoader.this.stampThumbCount == i)
          ImageLoader.this.runNextStep();
      }
    });
  }

  @Override
  public void onComplete(int style)
  {
  }

  public void resetCounters()
  {
    this.stampThumbCount = 0;
    this.lightThumbCount = 0;
    this.frameThumbCount = 0;
    this.stampImageCount = 0;
    this.lightImageCount = 0;
    this.frameImageCount = 0;
  }

  // Order: light thumbs, frame thumbs, stamp thumbs, light images, frame images, stamp images.
  private void runNextStep()
  {
    LogWrapper.logDebug("xxxx画像読み込み完了" + this.state);
    // state names the step that just finished. Each case starts the step after it, and that step
    // sets its own state.
    switch (this.state)
    {
    case 1:
      loadLightImages();
      break;
    case 2:
      // Last step done: clearing active lets startLoading run the chain again.
      this.active = false;
      LogWrapper.logDebug("xxxx画像読み込み完了mActive:" + this.active);
      break;
    case 3:
      loadFrameThumbs();
      break;
    case 4:
      loadFrameImages();
      break;
    case 5:
      loadStampThumbs();
      break;
    case 6:
      loadStampImages();
      break;
    default:
      break;
    }
  }

  public void startLoading()
  {
    // A call made while a chain is running is ignored.
    if (!this.active)
    {
      this.active = true;
      // Counters restart from zero so each step compares its totals against fresh counts.
      resetCounters();
      loadLightThumbs();
    }
  }

  /**
   * Receives bitmaps and tags as parallel lists. Tags are category names for lights and frames,
   * and stamp_##category##file keys for a stamp category. Both lists are null after a stamp
   * category error.
   */
  public static abstract interface ImageLoadCallback
  {
    public abstract void onImagesReady(ArrayList<Bitmap> bitmaps, ArrayList<Object> tags);
  }
}
