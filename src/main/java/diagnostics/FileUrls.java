package diagnostics;

public class FileUrls {


    /**
     * Only '+' is escaped, as %2B; all other characters, spaces included, pass through unchanged.
     */
    public static String toFileUrl(String file)
    {
        return "file://"+file.replace("+", "%2B");
    }
    
    
}
