/*
 * Supplies fixed file names for folder artwork: a poster name, background base names, and cover
 * candidates built by prefixing folderPath, which must therefore end with a separator.
 */
package app.share;

public class ThumbnailNames {

    /**
     * The folder's poster, shown behind its listing.
     */
    public static String getPosterName(){
        return "poster.jpg";
    }

    public static String[] getBackNames(){
        return new String[] {"back", "background"};
    }

    /**
     * A name without '.' makes lastIndexOf return -1, and substring then throws.
     */
    public static String[] stripExtension(String s){
        return new String[] {s.substring(0, s.lastIndexOf('.'))};
    }

    public static String[] getCoverFileNames(String folderTitle, String folderPath){
        return new String[] {folderPath+"folder.jpg", folderPath+"cover.jpg", folderPath+"poster.jpg", folderPath+"thumb.jpg"};
    }

}
