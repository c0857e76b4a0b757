/*
 * Checks two image paths of the card screens under Robolectric. BrandedCardPresenter binds a
 * CardItem into an ImageCardView and reports clicks by position. ImageLoaderHolder serves artwork
 * registered under a URL key through its Picasso instance. The image comes from the first listed
 * file that opens, else from a video thumbnail made through ThumbnailCache. ThumbnailCache is set
 * up before the holder and released after each test. With the gen_thumbnails preference off, only
 * thumbnails made earlier are served.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.Listings.await;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import app.card.CardItem;
import app.mediaengine.ThumbnailCache;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import net.dramezo.vimuhd.R;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardPresentersTest {

  /**
   * A file URL for sample.mkv in the folder named by the test.media system property, the video
   * that thumbnails are taken from.
   */
  static final String SAMPLE = "file://" + new File(System.getProperty("test.media"), "sample.mkv").getPath();

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @After
  public void release() {
    ThumbnailCache.release();
  }

  /** A card as raw/vimu_options describes it. */
  private static CardItem card(int id, String label, String subtitle, String imageName, int position) throws Exception {
    // Each field is set by reflection under its declared name, so renaming a field in CardItem
    // breaks this helper.
    CardItem item = new CardItem();
    Object[] values = {id, label, subtitle, imageName, position};
    String[] names = {"id", "label", "subtitle", "imageName", "position"};
    for (int i = 0; i < names.length; i++) {
      Field f = CardItem.class.getDeclaredField(names[i]);
      f.setAccessible(true);
      f.set(item, values[i]);
    }
    return item;
  }

  @Test
  public void brandedCardShowsItsItemAndReportsItsPosition() throws Exception {
    List<Integer> clicks = new ArrayList<>();
    // The listener is handed the clicked card's position, which clicks records.
    BrandedCardPresenter presenter = new BrandedCardPresenter(activity, clicks::add);
    Presenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(activity));
    presenter.onBindViewHolder(holder, card(-4, "Diagnostics", "Report", "item_movie", 3));

    ImageCardView view = (ImageCardView) holder.view;
    assertEquals("Diagnostics", view.getTitleText());
    assertEquals("Report", view.getContentText());
    assertEquals(activity.getColor(R.color.atv_branding), ((ColorDrawable) view.getBackground()).getColor());
    // Picasso hands loaded images to the main thread in batches 200 ms apart
    await(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      return view.getMainImage() != null;
    });
    view.performClick();
    // The position 3 is reported, not the id -4.
    assertEquals(List.of(3), clicks);
  }

  private static Bitmap get(ImageLoaderHolder holder, String key) throws Exception {
    // Picasso's blocking get refuses to run on the main thread, and under Robolectric the test
    // runs on it. The load therefore runs on a new single thread.
    Callable<Bitmap> load = () -> holder.picasso.load(key).get();
    try {
      return Executors.newSingleThreadExecutor().submit(load).get();
    } catch (ExecutionException e) {
      // An IOException means nothing could be served for the key, which is reported as null.
      if (e.getCause() instanceof IOException) return null;
      throw e;
    }
  }

  @Test
  public void artworkServedFromTheFirstFileThatOpensOrFromTheVideosThumbnail() throws Exception {
    File poster = tmp.newFile("poster.png");
    try (FileOutputStream out = new FileOutputStream(poster)) {
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    ThumbnailCache.getInstance(activity.getApplicationContext());
    ImageLoaderHolder holder = new ImageLoaderHolder(activity);

    ArtworkRequestHandler.ArtworkInfo files = new ArtworkRequestHandler.ArtworkInfo();
    // folder.jpg is never created, so the 40-pixel-wide poster, listed second, must be the image
    // served.
    files.filePaths.add(new File(tmp.getRoot(), "folder.jpg").getPath());
    files.filePaths.add(poster.getPath());
    holder.registerArtwork("http://localhost/" + UrlUtils.encode("/films/a"), files);
    // The key is looked up with its slashes already percent-encoded, the form UrlUtils.encode
    // gives.
    Bitmap bitmap = get(holder, "http://localhost/%2Ffilms%2Fa");
    assertEquals(40, bitmap.getWidth());

    ArtworkRequestHandler.ArtworkInfo video = new ArtworkRequestHandler.ArtworkInfo();
    video.filePaths.add(new File(tmp.getRoot(), "sample.jpg").getPath());
    video.thumbnailId = SAMPLE;
    holder.registerArtwork("http://localhost/video", video);
    // sample.jpg does not exist either, so the image is the 320-pixel-wide thumbnail of SAMPLE.
    assertEquals(320, get(holder, "http://localhost/video").getWidth());
    assertNull(get(holder, "http://localhost/unknown"));

    // with thumbnails off only a thumbnail made before is served
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("gen_thumbnails", false).commit();
    // The holder is made after the preference is committed, so it starts with thumbnails turned
    // off.
    ImageLoaderHolder cacheOnly = new ImageLoaderHolder(activity);
    cacheOnly.registerArtwork("http://localhost/video", video);
    // The first holder already made this video's thumbnail, so it can still be served.
    assertNotNull(get(cacheOnly, "http://localhost/video"));
    ArtworkRequestHandler.ArtworkInfo other = new ArtworkRequestHandler.ArtworkInfo();
    other.thumbnailId = SAMPLE + "?other";
    cacheOnly.registerArtwork("http://localhost/other", other);
    // No thumbnail was ever made for the "?other" id, so nothing is served.
    assertNull(get(cacheOnly, "http://localhost/other"));
  }
}
