import java.util.Hashtable;

/**
 * Callbacks through which AdUtil.parseDocument reports a document as it reads it: its start, each
 * start and end tag, the text between tags, and its end.
 */
public interface AdResultHandler {

    public void startElement(AdForm adForm, String tag, Hashtable attributes, String storeName) throws Exception;

    public void endElement(AdForm adForm, String tag, String storeName) throws Exception;

    public void startDocument(AdForm adForm, String storeName) throws Exception;

    public void endDocument(AdForm adForm, String storeName) throws Exception;

    public void characters(AdForm adForm, String text, String storeName) throws Exception;
}
