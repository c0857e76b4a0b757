/*
 * Binding sets an ItemCardView's title, info line and image, the image fixed at 240 by 135.
 * createArtworkInfo turns an entry into the ordered places its picture may come from; the bind
 * registers them with the ImageLoaderHolder under a key built from the entry's parent path and
 * name, then loads that key into the card, with the kind's placeholder meanwhile and on error.
 * Unbinding cancels a load still running.
 */
package app.ui;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import app.filesystem.FileIndex;
import app.share.ThumbnailNames;
import content.paging.ContentPagingManager;

import net.dramezo.vimuhd.R;

/**
 * The grid's card presenter: an ItemRow's name, its watched percent or info, and its artwork
 * (cover files or a video frame through ImageLoaderHolder), with a placeholder by kind meanwhile.
 */
public class FolderRowSource extends Presenter {

    /**
     * Loads are resized and centre-cropped to the same size the card shows, a 16:9 frame.
     */
    private static final int CARD_WIDTH = 240;
    private static final int CARD_HEIGHT = 135;

    /**
     * Either may be null: without the paging manager no artwork list is built, and without the
     * loader cards show placeholders only.
     */
    private final ContentPagingManager pagingManager;
    private final ImageLoaderHolder imageLoader;

    public FolderRowSource(ContentPagingManager pagingManager, ImageLoaderHolder imageLoader) {
        this.pagingManager = pagingManager;
        this.imageLoader = imageLoader;
    }

    /**
     * Where an entry's artwork may be found, in order: its own cover (filePath), then for a folder
     * its cover files, for a video a picture of the same name and then a frame of the video, for
     * audio the cover files of its folder, for an image the image. Null when there is nothing to
     * try or no paging manager to resolve the entry.
     */
    public static ArtworkRequestHandler.ArtworkInfo createArtworkInfo(FileIndex.FileEntry entry, ContentPagingManager pagingManager) {
        if (entry == null || pagingManager == null) return null;
        ArtworkRequestHandler.ArtworkInfo info = new ArtworkRequestHandler.ArtworkInfo();
        if (entry.filePath != null && entry.filePath.length() > 0) info.filePaths.add(entry.filePath);
        String uri;
        try {
            // Type 6 entries already hold their location in path; others are resolved by the
            // paging manager, and any failure there leaves uri null so only filePath, if set, is
            // tried.
            uri = entry.type == 6 ? entry.path : pagingManager.resolveUri(entry).toString();
        } catch (Exception e) {
            uri = null;
        }
        if (uri != null) {
            // the files beside the entry keep the query of its location (a share's login, its SMB2 flag)
            String query = uri.indexOf('?') < 0 ? "" : uri.substring(uri.indexOf('?'));
            // E.g. a uri ending "/Films/a.mkv?x=1" gives query "?x=1" and a base ending
            // "/Films/a.mkv", so every derived name gets "?x=1" back.
            String base = uri.substring(0, uri.length() - query.length());
            if (entry.isDirectory) {
                addAll(info, ThumbnailNames.getCoverFileNames(entry.name, base + "/"), query);
            } else if (entry.mediaType == 1) {
                // Only when a dot lies in the last path segment, so a dot in a folder name is
                // never taken for an extension.
                if (base.lastIndexOf('.') > base.lastIndexOf('/'))
                    info.filePaths.add(ThumbnailNames.stripExtension(base)[0] + ".jpg" + query);
                info.thumbnailId = uri;
            } else if (entry.mediaType == 2) {
                // Audio looks in its own folder: base up to and including the last '/', or an
                // empty prefix when there is none.
                addAll(info, ThumbnailNames.getCoverFileNames(entry.name, base.substring(0, base.lastIndexOf('/') + 1)), query);
            } else if (entry.mediaType == 4) {
                info.filePaths.add(uri);
            }
        }
        // An empty list with no frame source gives null, so the caller shows the placeholder.
        return info.filePaths.isEmpty() && info.thumbnailId == null ? null : info;
    }

    private static void addAll(ArtworkRequestHandler.ArtworkInfo info, String[] paths, String query) {
        for (String path : paths) info.filePaths.add(path + query);
    }

    /**
     * The drawable shown while artwork loads or when there is none: folder, video, audio, image or
     * another file.
     */
    public static int getPlaceholderRes(FileIndex.FileEntry entry) {
        if (entry.isDirectory) return R.drawable.item_folder;
        switch (entry.mediaType) {
            case 1: return R.drawable.item_movie;
            case 2: return R.drawable.item_music;
            case 4: return R.drawable.item_photo;
            default: return R.drawable.item_file;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ItemCardView card = new ItemCardView(parent.getContext());
        card.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        FileIndex.FileEntry entry = ((ItemRow) item).entry;
        ItemCardView card = (ItemCardView) viewHolder.view;
        card.setTitleText(entry.name);
        card.setContentText(entry.percent > 0 ? entry.percent + "%" : entry.info);
        int placeholder = getPlaceholderRes(entry);
        ArtworkRequestHandler.ArtworkInfo artwork = createArtworkInfo(entry, pagingManager);
        if (artwork == null || imageLoader == null) {
            card.getMainImageView().setImageResource(placeholder);
            return;
        }
        // Encoding the whole path as one segment keeps the key distinct per entry and a valid URL;
        // the same key both registers the artwork and names the load.
        String key = "http://localhost/" + UrlUtils.encode(entry.parentPath + "/" + entry.name);
        imageLoader.registerArtwork(key, artwork).load(key)
                .resize(CARD_WIDTH, CARD_HEIGHT).centerCrop()
                .placeholder(placeholder).error(placeholder)
                .into(card.getMainImageView());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ItemCardView card = (ItemCardView) viewHolder.view;
        // Cancelling stops a slow load from landing in a card already rebound to another entry.
        if (imageLoader != null) imageLoader.picasso.cancelRequest(card.getMainImageView());
        card.setMainImage(null);
    }
}
