import java.util.Hashtable;

/**
 * Callbacks that report the outcome of an ad-server request to the AdForm that started it.
 */
public interface AdResultHandler {

    public void onResponse(AdForm adForm, String url, Hashtable headers, String id) throws Exception;

    public void onMessage(AdForm adForm, String msg, String help) throws Exception;

    public void onStart(AdForm adForm, String subid) throws Exception;

    public void onError(AdForm adForm, String message) throws Exception;

    public void onEvent(AdForm adForm, String name, String value) throws Exception;
}
