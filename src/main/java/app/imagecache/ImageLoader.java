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

public class ImageLoader
  implements ProgressOverlay.ProgressListener
{
  static ImageLoader instance = null;
  private AppGlobal app = null;
  int frameImageCount = 0;
  ArrayList<String> frameNames = null;
  int frameThumbCount = 0;
  private ImageStorage fileCache = null;
  private SecurePrefs flags = null;
  Context context = null;
  private boolean active = false;
  private JSONObject json = null;
  int lightImageCount = 0;
  ArrayList<String> lightNames = null;
  int lightThumbCount = 0;
  ProgressOverlay progress = null;
  /**
   * Step just started: 1 stamp thumbs, 2 stamp images, 3 light thumbs, 4 light images, 5 frame
   * thumbs, 6 frame images, 0 before any run. runNextStep reads it to choose what follows.
   */
  int state = 0;
  StampImageLoader source = null;
  int stampImageCount = 0;
  ArrayList<String> stampNames = null;
  private JSONObject stampJson = null;
  HashMap<String, String> stampNameMap = null;
  int stampThumbCount = 0;
  private Toast toast = null;
  private boolean toastShown = false;

  public ImageLoader(Context paramContext, StampImageLoader paramStampImageLoader)
  {
    this.context = paramContext;
    // The context must be an Activity whose application is AppGlobal, or this cast throws.
    this.app = ((AppGlobal)((Activity)paramContext).getApplication());
    this.source = paramStampImageLoader;
    this.fileCache = new ImageStorage(this.context);
    this.flags = new SecurePrefs(this.context);
    this.stampNames = new ArrayList<>();
    this.lightNames = new ArrayList<>();
    this.frameNames = new ArrayList<>();
    this.stampNameMap = new HashMap<>();
    resetCounters();
    this.json = this.source.getStampData();
    // A JSONException stops parsing at that point. Sections after the bad one keep empty name
    // lists, for example no frame names if the light section is malformed.
    try
    {
      this.stampJson = this.json.getJSONObject("stamp").getJSONObject("data");
      JSONArray localJSONArray1 = this.json.getJSONObject("stamp").getJSONArray("index");
      for (int i = 0; i < localJSONArray1.length(); i++)
      {
        JSONObject localJSONObject = localJSONArray1.getJSONObject(i);
        String str2 = localJSONObject.getString("category");
        String str3 = localJSONObject.getString("name");
        this.stampNames.add(str2);
        // A duplicate category is listed twice, but the map keeps only the last name given for it.
        this.stampNameMap.put(str2, str3);
      }
      JSONArray localJSONArray2 = this.json.getJSONObject("light").getJSONArray("index");
      for (int j = 0; j < localJSONArray2.length(); j++)
      {
        String str1 = localJSONArray2.getJSONObject(j).getString("category");
        this.lightNames.add(str1);
      }
      JSONArray localJSONArray3 = this.json.getJSONObject("frame").getJSONArray("index");
      for (int k = 0; k < localJSONArray3.length(); k++)
      {
        String str4 = localJSONArray3.getJSONObject(k).getString("category");
        this.frameNames.add(str4);
      }
    }
    catch (JSONException localJSONException)
    {
    }
  }

  private void dismissProgress()
  {
    RelativeLayout localRelativeLayout = (RelativeLayout)this.app.getContainer();
    if (this.progress != null)
    {
      if (localRelativeLayout != null)
      {
        this.progress.stopAnimation();
        localRelativeLayout.removeView(this.progress);
      }
      // The reference is cleared even when there is no container to remove it from.
      this.progress = null;
    }
  }

  private String fileNameOf(String paramString)
  {
    String[] arrayOfString = paramString.split("/");
    return arrayOfString[(-1 + arrayOfString.length)];
  }

  public static ImageLoader getInstance(Context paramContext, StampImageLoader paramStampImageLoader)
  {
    if (instance == null)
      instance = new ImageLoader(paramContext, paramStampImageLoader);
    return instance;
  }

  // An empty or unset flag is stored as "zzz" and counts as not saved.
  private boolean isSaved(String paramString)
  {
    String str1 = this.flags.getValue(paramString);
    if ((str1 == null) || (str1.equals("")) || (str1.equals("zzz")))
    {
      this.flags.putValue(paramString, "zzz");
      return false;
    }
    return true;
  }

  private void markSaved(String paramString)
  {
    this.flags.putValue(paramString, "true");
  }

  private void showProgress(int paramInt)
  {
    RelativeLayout localRelativeLayout = (RelativeLayout)this.app.getContainer();
    // Without a container no overlay is created, and updateProgress and dismissProgress then do
    // nothing.
    if (localRelativeLayout == null)
      return;
    this.progress = new ProgressOverlay(this.context, this);
    this.progress.setMailNum(paramInt);
    // 44 dp in pixels, e.g. density 2.0 gives a margin of 88.
    int i = (int)(new ScreenMetrics(this.context).getDensity() * 44.0F);
    this.progress.putSetting("margin", i);
    this.progress.setTexts(this.context.getResources().getString(R.string.now_loading), this.context.getResources().getString(R.string.downloadnum));
    this.progress.setUI(4);
    localRelativeLayout.addView(this.progress);
    this.progress.setBarProgress(0);
  }

  private boolean showLoadError(boolean paramBoolean)
  {
    // Only the first error shows a toast until toastShown is cleared. loadStampCategory and the
    // thumb callback loaders clear it.
    if ((paramBoolean) && (!this.toastShown))
    {
      if (this.toast != null)
      {
        this.toast.cancel();
        this.toast = null;
      }
      // Duration 0 is Toast.LENGTH_SHORT.
      this.toast = Toast.makeText(this.context, "画像取得エラー", 0);
      this.toast.show();
      this.toastShown = true;
    }
    // True whenever an error has already been shown, so a caller stops even when its own result
    // succeeded.
    return this.toastShown;
  }

  private void updateProgress(int paramInt)
  {
    if (this.progress != null)
      this.progress.setBarProgress(paramInt);
  }

  public boolean checkFiles(JSONObject paramJSONObject, String paramString1, String paramString2, String paramString3)
  {
    try
    {
      JSONArray localJSONArray = paramJSONObject.getJSONArray(paramString1);
      int j = localJSONArray.length();
      for (int i = 0; i < j; i++)
      {
        String str = fileNameOf(localJSONArray.getJSONObject(i).getString(paramString2));
        if (!this.fileCache.hasFile(paramString3, paramString1, str))
          return false;
      }
    }
    catch (JSONException localJSONException)
    {
    }
    return true;
  }

  public boolean checkFrameImages()
  {
    // A saved flag skips the file scan entirely. It is set only after every listed part is found.
    boolean bool = isSaved("frame_image");
    if (bool)
    {
      LogWrapper.logDebug("フレームサムネは全て保存" + bool);
      return true;
    }
    int i = this.frameNames.size();
    JSONObject localJSONObject = null;
    try
    {
      localJSONObject = this.json.getJSONObject("frame");
      localJSONObject = localJSONObject.getJSONObject("data");
    }
    catch (JSONException localJSONException1)
    {
      localJSONException1.printStackTrace();
    }
    for (int j = 0; j < i; j++)
    {
      String str = this.frameNames.get(j);
      boolean hasTop = false;
      boolean hasBottom = false;
      boolean hasSide = false;
      // If the category entry is missing, all three flags stay false and the category counts as
      // complete.
      try
      {
        String top = localJSONObject.getJSONObject(str).getString("top");
        String bottom = localJSONObject.getJSONObject(str).getString("bottom");
        String side = localJSONObject.getJSONObject(str).getString("side");
        // A JSON null reads back as the text "null", so only real values make that part required.
        hasTop = (top != null) && (!top.equals("null"));
        hasBottom = (bottom != null) && (!bottom.equals("null"));
        hasSide = (side != null) && (!side.equals("null"));
      }
      catch (JSONException localJSONException2)
      {
        localJSONException2.printStackTrace();
      }
      if ((hasTop) && (!this.fileCache.hasFile("frame_", str, "top")))
        return false;
      if ((hasBottom) && (!this.fileCache.hasFile("frame_", str, "bottom")))
        return false;
      if ((hasSide) && (!this.fileCache.hasFile("frame_", str, "side")))
        return false;
    }
    markSaved("frame_image");
    return true;
  }

  public boolean checkFrameThumbs()
  {
    boolean bool = isSaved("frame_thumb");
    if (bool)
    {
      LogWrapper.logDebug("フレームサムネは全て保存" + bool);
      return true;
    }
    int i = this.frameNames.size();
    // An empty frameNames marks the thumbs saved at once.
    for (int j = 0; ; j++)
    {
      if (j >= i)
      {
        markSaved("frame_thumb");
        return true;
      }
      String str = this.frameNames.get(j);
      if (!this.fileCache.hasFile("frame_", str, "thum.png"))
        break;
    }
    return false;
  }

  public boolean checkLightImages()
  {
    boolean bool = isSaved("light_image");
    if (bool)
    {
      LogWrapper.logDebug("ライトイメージは全て保存" + bool);
      return true;
    }
    int i = this.lightNames.size();
    for (int j = 0; j < i; j++)
    {
      String str1 = this.lightNames.get(j);
      String str2 = null;
      try
      {
        str2 = fileNameOf(this.json.getJSONObject("light").getJSONObject("data").getJSONObject(str1).getString("url"));
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
      if (!this.fileCache.hasFile("light_", str1, str2))
        return false;
    }
    markSaved("light_image");
    return true;
  }

  public boolean checkLightThumbs()
  {
    boolean bool = isSaved("light_thumb");
    if (bool)
    {
      LogWrapper.logDebug("ライトサムネは全て保存" + bool);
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
      String str = this.lightNames.get(j);
      if (!this.fileCache.hasFile("light_", str, "thum.png"))
        break;
    }
    return false;
  }

  public boolean checkStampImages()
  {
    boolean bool = isSaved("stamp_image");
    if (bool)
    {
      LogWrapper.logDebug("スタンプイメージは全て保存" + bool);
      return true;
    }
    int i = this.stampNames.size();
    // An empty stampNames marks the images saved, which keeps loadStampImages from indexing an
    // empty list.
    for (int j = 0; ; j++)
    {
      if (j >= i)
      {
        markSaved("stamp_image");
        return true;
      }
      String str = this.stampNames.get(j);
      if (!checkFiles(this.stampJson, str, "url", "stp_l_"))
        break;
    }
    return false;
  }

  public boolean checkStampThumbs()
  {
    boolean bool = isSaved("stamp_thumb");
    if (bool)
    {
      LogWrapper.logDebug("スタンプサムネは全て保存" + bool);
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
      String str = this.stampNames.get(j);
      if (!checkFiles(this.stampJson, str, "thum", "stamp_"))
        break;
    }
    return false;
  }

  private int countStamps(String paramString)
  {
    int i = 0;
    try
    {
      // 0 when the category or its array is missing.
      i = this.json.getJSONObject("stamp").getJSONObject("data").getJSONArray(paramString).length();
    }
    catch (JSONException localJSONException)
    {
    }
    return i;
  }

  public HashMap<String, String> getStampNameMap()
  {
    // Returns the internal map, which the constructor filled.
    return this.stampNameMap;
  }

  public ArrayList<String> getStampNames()
  {
    // Returns the internal list, in index order.
    return this.stampNames;
  }

  public boolean loadFrameThumbsWithCallback(final ImageLoadCallback paramImageLoadCallback)
  {
    final int i = this.frameNames.size();
    final int[] count = { 0 };
    this.toastShown = false;
    if (i == 0)
      return false;
    showProgress(i);
    boolean bool = true;
    for (int j = 0; j < i; j++)
    {
      String str = this.frameNames.get(j);
      bool = this.source.startLoadImages("frame", "data", str, "frame_", "thum", new StampImageLoader.ResultCallback()
      {
        @Override
        public void onResult(boolean paramAnonymousBoolean, Bitmap paramAnonymousBitmap)
        {
          // Results are counted per call from zero, so the total matches i once every load answered.
          ImageLoader.this.updateProgress(++count[0]);
          if (count[0] == i)
          {
            ImageLoader.this.dismissProgress();
            if (ImageLoader.this.showLoadError(paramAnonymousBoolean))
              return;
            ArrayList<Bitmap> localArrayList1 = new ArrayList<>();
            ArrayList<Object> localArrayList2 = new ArrayList<>();
            // Bitmaps are read back from storage in frameNames order, so the two lists passed on
            // line up index by index.
            for (int k = 0; k < ImageLoader.this.frameNames.size(); k++)
            {
              ImageStorage localImageStorage = new ImageStorage(ImageLoader.this.context);
              String str = ImageLoader.this.frameNames.get(k);
              localArrayList1.add(localImageStorage.loadBitmap("frame_", str, "thum.png"));
              localArrayList2.add(str);
            }
            paramImageLoadCallback.onImagesReady(localArrayList1, localArrayList2);
          }
        }
      });
      // Stops at the first load that fails to start and returns false. Loads already started can
      // still call back.
      if (!bool)
      {
        dismissProgress();
        break;
      }
    }
    return bool;
  }

  public void loadFrameImages()
  {
    this.state = 6;
    boolean bool = checkFrameImages();
    if (bool)
    {
      LogWrapper.logDebug("xxxxフレームイメージ全画像保存済み" + bool + this.state);
      runNextStep();
      return;
    }
    final int i = this.frameNames.size();
    for (int j = 0; j < i; j++)
    {
      String str = this.frameNames.get(j);
      this.source.loadFrames(str, new StampImageLoader.ResultCallback()
      {
        @Override
        public void onResult(boolean paramAnonymousBoolean, Bitmap paramAnonymousBitmap)
        {
          // runNextStep fires once, on the result that brings the count to the list size. This
          // relies on loadFrames calling back exactly once per category.
          if (++ImageLoader.this.frameImageCount == i)
            ImageLoader.this.runNextStep();
        }
      });
    }
  }

  public void loadFrameThumbs()
  {
    this.state = 5;
    boolean bool = checkFrameThumbs();
    if (bool)
    {
      LogWrapper.logDebug("xxxxフレームサムネ全画像保存済み" + bool + this.state);
      runNextStep();
      return;
    }
    final int i = this.frameNames.size();
    for (int j = 0; j < i; j++)
    {
      String str = this.frameNames.get(j);
      this.source.startLoadImages("frame", "data", str, "frame_", "thum", new StampImageLoader.ResultCallback()
      {
        @Override
        public void onResult(boolean paramAnonymousBoolean, Bitmap paramAnonymousBitmap)
        {
          // The step ends after one result per frame category, success or not.
          if (++ImageLoader.this.frameThumbCount == i)
            ImageLoader.this.runNextStep();
        }
      });
    }
  }

  public boolean loadLightThumbsWithCallback(final ImageLoadCallback paramImageLoadCallback)
  {
    final int i = this.lightNames.size();
    final int[] count = { 0 };
    this.toastShown = false;
    if (i == 0)
      return false;
    showProgress(i);
    boolean bool = true;
    for (int j = 0; j < i; j++)
    {
      String str = this.lightNames.get(j);
      bool = this.source.startLoadImages("light", "data", str, "light_", "thum", new StampImageLoader.ResultCallback()
      {
        @Override
        public void onResult(boolean paramAnonymousBoolean, Bitmap paramAnonymousBitmap)
        {
          // Results are counted per call, starting from zero.
          ImageLoader.this.updateProgress(++count[0]);
          if (count[0] == i)
          {
            ImageLoader.this.dismissProgress();
            if (ImageLoader.this.showLoadError(paramAnonymousBoolean))
              return;
            ArrayList<Bitmap> localArrayList1 = new ArrayList<>();
            ArrayList<Object> localArrayList2 = new ArrayList<>();
            // Bitmaps and names are built in lightNames order, so both lists line up by index.
            for (int k = 0; k < ImageLoader.this.lightNames.size(); k++)
            {
              ImageStorage localImageStorage = new ImageStorage(ImageLoader.this.context);
              String str = ImageLoader.this.lightNames.get(k);
              localArrayList1.add(localImageStorage.loadBitmap("light_", str, "thum.png"));
              localArrayList2.add(str);
            }
            paramImageLoadCallback.onImagesReady(localArrayList1, localArrayList2);
          }
        }
      });
      if (!bool)
      {
        dismissProgress();
        break;
      }
    }
    return bool;
  }

  public void loadLightImages()
  {
    this.state = 4;
    boolean bool = checkLightImages();
    if (bool)
    {
      LogWrapper.logDebug("xxxxライトイメージ全画像保存済み" + bool + this.state);
      runNextStep();
      return;
    }
    final int i = this.lightNames.size();
    for (int j = 0; j < i; j++)
    {
      String str = this.lightNames.get(j);
      this.source.startLoadImages("light", "data", str, "light_", "url", new StampImageLoader.ResultCallback()
      {
        @Override
        public void onResult(boolean paramAnonymousBoolean, Bitmap paramAnonymousBitmap)
        {
          // Results are counted whether or not they succeeded. The step ends after one result per
          // light category.
          if (++ImageLoader.this.lightImageCount == i)
            ImageLoader.this.runNextStep();
        }
      });
    }
  }

  public void loadLightThumbs()
  {
    this.state = 3;
    boolean bool = checkLightThumbs();
    if (bool)
    {
      LogWrapper.logDebug("xxxxライトサムネ全画像保存済み" + bool + this.state);
      runNextStep();
      return;
    }
    final int i = this.lightNames.size();
    for (int j = 0; j < i; j++)
    {
      String str = this.lightNames.get(j);
      this.source.startLoadImages("light", "data", str, "light_", "thum", new StampImageLoader.ResultCallback()
      {
        @Override
        public void onResult(boolean paramAnonymousBoolean, Bitmap paramAnonymousBitmap)
        {
          // The step ends after one result per light category, success or not.
          if (++ImageLoader.this.lightThumbCount == i)
            ImageLoader.this.runNextStep();
        }
      });
    }
  }

  public boolean loadStampCategory(final String paramString, final ImageLoadCallback paramImageLoadCallback)
  {
    int i = countStamps(paramString);
    // Cleared per category, so each category can show its own load error.
    this.toastShown = false;
    showProgress(i);
    this.source.setProgressListener(new StampImageLoader.ProgressCallback()
    {
      @Override
      public void onProgress(int paramAnonymousInt, String paramAnonymousString)
      {
        // Progress messages are matched by substring, so only those containing this category name
        // move the bar.
        if (paramAnonymousString.contains(paramString))
          ImageLoader.this.updateProgress(paramAnonymousInt);
      }
    });
    return this.source.startLoadImages("stamp", "data", paramString, "stamp_", "thum", new StampImageLoader.ResultCallback()
    {
      @Override
      public void onResult(boolean paramAnonymousBoolean, Bitmap paramAnonymousBitmap)
      {
        // One result covers the whole category, so the listener is removed before anything else.
        ImageLoader.this.source.clearProgressListener();
        ImageLoader.this.dismissProgress();
        if (ImageLoader.this.showLoadError(paramAnonymousBoolean))
        {
          // On error the callback still runs, with null for both lists.
          paramImageLoadCallback.onImagesReady(null, null);
          return;
        }
        ImageStorage localImageStorage = new ImageStorage(ImageLoader.this.context);
        // The result lists only what is stored for the category, not the JSON entries.
        ArrayList<String> localArrayList1 = localImageStorage.listNames("stamp_", paramString, 1);
        int i = localArrayList1.size();
        ArrayList<Bitmap> localArrayList2 = new ArrayList<>();
        ArrayList<Object> localArrayList3 = new ArrayList<>();
        for (int j = 0; ; j++)
        {
          if (j >= i)
          {
            paramImageLoadCallback.onImagesReady(localArrayList2, localArrayList3);
            return;
          }
          String str = localArrayList1.get(j);
          localArrayList2.add(localImageStorage.loadBitmap("stamp_", paramString, str));
          // Key format "stamp_##category##file", e.g. category "a" and file "b.png" give
          // "stamp_##a##b.png".
          localArrayList3.add("stamp_" + "##" + paramString + "##" + str);
        }
      }
    });
  }

  // Loads one stamp category per call and re-enters itself until all are done.
  public void loadStampImages()
  {
    this.state = 2;
    boolean bool = checkStampImages();
    if (bool)
    {
      LogWrapper.logDebug("xxxxスタンプイメージ全画像保存済み" + bool + this.state);
      runNextStep();
      return;
    }
    final int i = this.stampNames.size();
    // stampImageCount doubles as the index of the next category. An empty stampNames never gets
    // here, because checkStampImages marks it saved and returns true.
    String str1 = this.stampNames.get(this.stampImageCount);
    this.source.startLoadImages("stamp", "data", str1, "stp_l_", "url", new StampImageLoader.ResultCallback()
    {
      @Override
      public void onResult(boolean paramAnonymousBoolean, Bitmap paramAnonymousBitmap)
      {
        // Failed results count too, so the chain always moves on. Each re-entry runs
        // checkStampImages again and may jump straight to runNextStep.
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
    boolean bool = checkStampThumbs();
    if (bool)
    {
      LogWrapper.logDebug("xxxxスタンプサムネ全画像保存済み" + bool + this.state);
      runNextStep();
      return;
    }
    final int i = this.stampNames.size();
    String str1 = this.stampNames.get(this.stampThumbCount);
    this.source.startLoadImages("stamp", "data", str1, "stamp_", "thum", new StampImageLoader.ResultCallback()
    {
      @Override
      public void onResult(boolean paramAnonymousBoolean, Bitmap paramAnonymousBitmap)
      {
        // stampThumbCount is also the index of the next category to load.
        if (++ImageLoader.this.stampThumbCount < i)
          ImageLoader.this.loadStampThumbs();
        if (ImageLoader.this.stampThumbCount == i)
          ImageLoader.this.runNextStep();
      }
    });
  }

  @Override
  public void onComplete(int paramInt)
  {
  }

  public void resetCounters()
  {
    // Every step's completion test starts from these zeros.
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
    // Each load method sets state before it checks or downloads, so this switch always sees the
    // step that has just finished.
    switch (this.state)
    {
    case 1:
      loadLightImages();
      break;
    case 2:
      // Stamp images are the last step. Clearing active lets startLoading begin a new run.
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
    // A second call while a run is active is ignored. Counters are zeroed first because every step
    // compares its running count with the list size.
    if (!this.active)
    {
      this.active = true;
      resetCounters();
      loadLightThumbs();
    }
  }

  public static abstract interface ImageLoadCallback
  {
    public abstract void onImagesReady(ArrayList<Bitmap> paramArrayList, ArrayList<Object> paramArrayList1);
  }
}
