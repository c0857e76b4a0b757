/*
 * Matches a lowercased friendly name against a fixed list of server types, then maps the type to a
 * drawable through a parallel array.
 */
package servers;

import java.util.Locale;

import net.dramezo.vimuhd.R;

/**
 * Guesses a DLNA media server's software from its friendly name, for the logo shown behind its
 * tile on the network lookup page.
 */
public class ServerLogoGuesser {

    /**
     * TYPES and LOGOS must stay the same length and in the same order. The first match wins, so a
     * name containing both "plex" and "kodi" gives "plex".
     */
    private static final String[] TYPES = {"plex", "kodi", "jellyfin", "emby", "minidlna", "serviio"};
    private static final int[] LOGOS = {R.drawable.server_plex, R.drawable.server_kodi,
            R.drawable.server_jellyfin, R.drawable.server_emby, R.drawable.server_minidlna,
            R.drawable.server_serviio};

    /**
     * The first known type whose name occurs in friendlyName, case-insensitively; null if none.
     * ReadyMedia is MiniDLNA under its newer name.
     */
    public static String guessServerType(String friendlyName) {
        if (friendlyName == null)
            return null;
        // Locale.ROOT keeps case folding independent of the device language, for example the
        // Turkish dotless i.
        String name = friendlyName.toLowerCase(Locale.ROOT);
        // Checked before the loop, since "readymedia" contains none of the listed names.
        if (name.contains("readymedia"))
            return "minidlna";
        for (String type : TYPES) {
            if (name.contains(type))
                return type;
        }
        return null;
    }

    /**
     * The logo drawable of a type from guessServerType, or -1 for an unknown type.
     */
    public static int guessLogoId(String type) {
        // A null type matches nothing, because equals(null) is false, so it returns -1.
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(type))
                return LOGOS[i];
        }
        return -1;
    }
}
