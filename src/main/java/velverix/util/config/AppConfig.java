package velverix.util.config;

/**
 * Backend urls, one per region, and the request body format. baseUrl is the one in use; a client
 * base url or a region (ContextSdk.getBaseUrl) replaces it.
 */
public class AppConfig {

    public static String usBaseUrl = "https://us.api.velverix.com";
    public static String euBaseUrl = "https://eu.api.velverix.com";
    public static String inBaseUrl = "https://in.api.velverix.com";
    public static String gccBaseUrl = "https://gcc.api.velverix.com";
    public static String rowBaseUrl = "https://row.api.velverix.com";

    /**
     * Requests read it when they are sent, so a change affects only later requests.
     */
    public static String baseUrl = usBaseUrl;

    /** JSON bodies when true, form bodies otherwise. */
    public static boolean useJson = true;
}
