package au.com.mivonix.franchise;

/**
 * Stores application configuration.
 */
public final class AppConfig {

    // Webservice information
    public static String getWS_URL() {
	    // Every web service call is made against this endpoint; the getters are methods, so
	    // callers never hold a compile-time copy. The system property "ws.url" points it elsewhere.
	    return System.getProperty("ws.url", "https://ws.cafe-app.example/WebServices/iPhoneService.asmx");
	}
	
	public static String getWS_USER() {
		return "WS_USER_PLACEHOLDER";
	}
	
	public static String getWS_PASS() {
		return "WS_PASS_PLACEHOLDER";
	}
    
    /*
     * Franchise
     */
    public static final int ORIGIN_ID = 1;
    /**
     * Identifies the franchise to the web service; only ORIGIN_ID and this value tell one
     * franchise build from another.
     */
    public static final int FRANCHISE_ID = 59;
    public static final boolean DEVELOPMENT_MODE = false;

}
