/*
 * Maps a fixed set of lowercase color names to int color values, returning -1 for null, empty or
 * unknown names.
 */
package app.mediaengine;

public class ColorNames {

    /**
     * Comparison uses equals, so matching is exact and case-sensitive: "Grey" or "gray" both give
     * -1.
     */
    static public int parseColor(String name) {
        if (name == null || name.isEmpty())
            return -1;

        if (name.equals("black")) {
            return 0;
        }
        if (name.equals("yellow")) {
            return 0xeedc00;
        }
        if (name.equals("blue")) {
            return 200;
        }
        if (name.equals("green")) {
            return 0xc800;
        }
        if (name.equals("magenta")) {
            return 0xd60080;
        }
        if (name.equals("cyan")) {
            return 0x80ff;
        }
        if (name.equals("white")) {
            return 0xFFFFFF;
        }
        if (name.equals("grey")) {
            return 8947848;
        }

        return -1;
    }

}
