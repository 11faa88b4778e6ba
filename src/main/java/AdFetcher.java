/*
 * Fetches ad XML on a background thread and stores each ad's HTML and images in numbered record
 * stores ("AdCache" plus a byte index), with a table-of-contents store that keeps the ad queues,
 * settings, refresh time and a pending event log. The parser calls back into startDocument,
 * startElement, characters, endElement and endDocument, which build each ad's HTML and write it
 * out when the html element closes. The static methods read that cache back for display:
 * loadCacheIndex fills the owner's pending list, and fetchAd picks one entry and logs its
 * trans_id. startRefreshIfDue starts run when a refresh is due, and run clears the old cache only
 * after the new XML has arrived. The static fields carry the current ad's count, trans_id and
 * expiry between the parse callbacks and the display path, and both paths overwrite them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class AdFetcher implements Runnable, AdResultHandler {
    public static boolean ready = true;
    
    /**
     * Set by fetchAd when the cache is about to run out, meaning the caller should start a new
     * fetch.
     */
    public static boolean fetchNeeded = false;
    
    /**
     * The src of each img in the current html element, in document order, which may include nulls.
     * It is reset after each ad is written and at the end of run.
     */
    public static Vector imageUrls = new Vector(1, 1);
    
    /**
     * Set to a new thread only while no fetch thread is alive, and set back to null at the end of
     * run, so at most one fetch runs at a time.
     */
    public static Thread fetchThread = null;
    
    private AdForm owner;
    
    private String gameId;
    
    private String deviceInfo;
    
    /**
     * trans_id, count and expiry hold the attributes of the Ad element being parsed, or the values
     * read by loadCachedAd for the ad shown last.
     */
    public static String transId = null;
    
    public static String count = null;
    
    public static String expiry = null;
    
    public static String showImmediately = null;
    
    public static String maxReports = null;
    
    public static boolean reportsEnabled = false;
    
    /**
     * Maps an image URL to {store name, Integer record id} for the image already written during
     * this parse, so that a repeated URL is copied from there instead of being stored again.
     */
    private Hashtable cachedRecords = null;
    
    /**
     * The refresh interval in hours, as text from the Ads element, which endDocument writes to
     * table-of-contents record 5.
     */
    private String interval = null;
    
    /**
     * A value of "en" sends the ad to the secondary queue, and any other value sends it to the
     * primary queue.
     */
    private String placement;
    
    /**
     * Not null only between the start and end of an html element. characters and the other tags
     * append to it only while it is set.
     */
    private StringBuffer htmlBuffer;
    
    /**
     * Byte indexes of the cache stores written in this parse, saved to table-of-contents records 1
     * and 2 by endDocument.
     */
    private Vector primaryQueue;
    
    private Vector secondaryQueue;
    
    /**
     * Decoded image data for the current html element, kept by position in step with imageUrls.
     */
    private Vector imageBytes = null;
    
    /**
     * Maps one Base64 character to its 6-bit value. Padding '=' maps to 0 so it adds no bits, and
     * any other character throws a RuntimeException.
     */
    private static int base64Value(char code)
    {
        if (code >= 'A' && code <= 'Z') {
            return code - 'A';
        } else if (code >= 'a' && code <= 'z') {
            return code - 'a' + 26;
        } else if (code >= '0' && code <= '9') {
            return code - '0' + 26 + 26;
        } else {
            switch (code) {
            case '+':
                return 62;
            case '/':
                return 63;
            case '=':
                return 0;
            default:
                throw new RuntimeException ("unexpected code: " + code);
            }
        }
    }
    
    public static byte[] decodeBase64(String s)
    {
        // ByteArrayOutputStream does not throw on write, so the IOException branch only satisfies
        // the signature.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        try {
            decodeBase64To(s, bos);
        } catch (IOException ex) {
            throw new RuntimeException();
        }
        
        return bos.toByteArray();
    }
    
    private static final boolean isWhitespace(char c)
    {
        return c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f';
    }
    
    /**
     * Each group of four characters gives three bytes, and whitespace is skipped only between
     * groups, so the input must come in whole groups of four. For the values 19, 22 and 4 followed
     * by '=', tri is 19<<18 + 22<<12 + 4<<6 = 5071104, giving bytes 77 and 97, and the loop then
     * stops before a third byte.
     */
    public static void decodeBase64To(String s, OutputStream ous)
    throws IOException
    {
        for (int i = 0, length = s.length(); i < length; ) {
            while (i < length && isWhitespace(s.charAt(i))) {
                i++;
            }
            
            if (i == length) {
                break;
            }
            
            int tri =
                (base64Value(s.charAt(i)) << 18)
                + (base64Value(s.charAt(i + 1)) << 12)
                + (base64Value(s.charAt(i + 2)) << 6)
                + (base64Value(s.charAt(i + 3)));
                
            ous.write((tri >> 16) & 255);
            // A '=' in the third position means only one byte is encoded. In the fourth position
            // it means two bytes, so the loop stops after that many bytes.
            if (s.charAt(i + 2) == '=') {
                break;
            }
            
            ous.write((tri >> 8) & 255);
            if (s.charAt(i + 3) == '=') {
                break;
            }
            
            ous.write(tri & 255);
            
            i += 4;
        }
    }
    
    /**
     * Writes an opening tag with the attributes in Hashtable enumeration order. Each value is
     * written as it stands between double quotes.
     */
    private static final void appendTag(StringBuffer sb, String tag,
                                        Hashtable attributes)
    {
        sb.append('<');
        sb.append(tag);
        for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Object value = attributes.get(key);
            sb.append(' ');
            sb.append(key);
            sb.append("=\"");
            sb.append(value);
            sb.append('"');
        }
        
        sb.append('>');
    }
    
    /**
     * Opens the table of contents without creating it. It deletes the stores listed in its queue
     * records, reads record 3 (the pending events) before the table itself is removed, and then
     * deletes the menu stores and the numbered stores.
     */
    private static final String loadAndClearCache()
    {
        RecordStore rs = null;
        String hits = null;
        
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", false);
            
            try {
                deleteCacheStores(rs.getRecord(1));
            } catch (RecordStoreException ex) {}
            
            try {
                deleteCacheStores(rs.getRecord(2));
            } catch (RecordStoreException ex) {}
            
            try {
                hits = new String(rs.getRecord(3));
            } catch (Exception ex) {}

            try {
                // Records 9 and 8 are read as byte lists too, and each of their bytes is turned
                // into a store name in the same way as the queue records.
                deleteCacheStores(rs.getRecord(9));
            } catch (Exception ex) {}

            try {
                deleteCacheStores(rs.getRecord(8));
            } catch (Exception ex) {}

        } catch (RecordStoreFullException e) {

        } catch (RecordStoreNotFoundException e) {

        } catch (RecordStoreException e) {

        } finally {
            closeStore(rs);
        }
        
        // delete the table of contents
        try {
            RecordStore.deleteRecordStore("AdCacheTOC");
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {}
        
        // delete the menu as well
        try {
            rs = RecordStore.openRecordStore("HovrMenuCommands", false);
            // Each record of the menu store holds the name of one option's store, and record ids
            // start at 1, hence i+1.
            for (int i = 0; i < rs.getNumRecords(); i++) {
                try {
                    RecordStore.deleteRecordStore(new String(rs.getRecord(i+1)));
                } catch (Exception ex) {}
            }
            
            closeStore(rs);
        } catch (Exception ex) {}
        
        try {
            RecordStore.deleteRecordStore("HovrMenuCommands");
        } catch (Exception ex) {}
        
        // delete the numbered cache stores up to the first missing one
        for (byte i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; i++) {
            try {
                RecordStore.deleteRecordStore("AdCache" + i);
            } catch (RecordStoreNotFoundException e) {
                break;
            } catch (RecordStoreException e) {}
        }
        
        return hits;
    }
    
    /**
     * Returns the lowest byte index whose store does not exist yet, probing from -128 upward. If
     * "AdCache-128" and "AdCache-127" exist but "AdCache-126" does not, it returns -126. Ad caches
     * and menu options share this numbering.
     */
    private static final byte nextCacheIndex() throws Exception
    {
        for (byte i = Byte.MIN_VALUE; i < Byte.MAX_VALUE; i++) {
            RecordStore rs = null;
            
            try {
                rs =
                    RecordStore.openRecordStore("AdCache" + i, false);
            } catch (RecordStoreNotFoundException e) {
                return i;
            } finally {
                closeStore(rs);
            }
        }
        
        throw new Error("OMG!!!");
    }
    
    public static final AdUtil fetchAd(AdForm owner, boolean fetch)
    {
        AdUtil ad = null;
        
        // only if memory is low
        if (Runtime.getRuntime().freeMemory() < 2048000) {
            System.gc();
            Runtime.getRuntime().gc();
        }
        fetchNeeded = false;
        
        try {
            String concurrentAdsMsg = "";
            if (owner.adsRemaining > 0) {
                // Removing the chosen name from pendingAds means it is not picked again until
                // loadCacheIndex rebuilds the list.
                int index = AdForm.randomInt(owner.pendingAds.size());
                String cachePfx = (String) owner.pendingAds.elementAt(index);
                owner.pendingAds.removeElementAt(index);
                
                ad = loadCachedAd(owner, cachePfx);
            }
            
            // count was just set by loadCachedAd to the tries left before its decrement, so a
            // value of 1 means this was the ad's last showing. An unparseable or null count leaves
            // counti at 0.
            int counti = 0;
            try {
                counti = Integer.parseInt(count);
            } catch (Exception e) {
            }
            
            // A fetch is requested only when fetching is allowed, the first run is over, no
            // pending ad is left and the current ad is on its last try.
            if (fetch && !owner.firstRun && owner.pendingAds.size() < 1 && counti <= 1) {
                fetchNeeded = true;
            }
            
            if (ad != null) {
                logEvent("trans_id", transId);
                return ad;
            } else {
                if (fetch) {
                    // With no ad to show, the logged trans_id is "0" when a fetch is allowed and
                    // "-1" otherwise.
                    logEvent("trans_id", "0");
                } else {
                    logEvent("trans_id", "-1");
                }
                
                return null;
            }
        } catch (Exception ex) {
            // don't download again if we're busy downloading.
            if (fetch
                    && (null == fetchThread
                        || !fetchThread.isAlive())) {
                fetchNeeded = true;
            }
            
            return null;
        }
    }
    
    /**
     * Starts a background fetch once the refresh interval has passed. The interval is in hours, so
     * a last refresh at 1000 ms with interval 2 is due after 1000 + 2*3600*1000 = 7201000 ms. The
     * default of 0 for both makes a refresh due at once. With no ad left to show, as on the
     * welcome screen that waits for this fetch, it is always due.
     */
    public static final void startRefreshIfDue(AdForm owner, boolean fetch)
    {
        // A missing table of contents throws, which the catch below treats as due, so a first
        // start with no cache also creates a fetcher.
        RecordStore rsTOC = null;
        
        try {
            rsTOC = RecordStore.openRecordStore("AdCacheTOC", false);
            long lastRefresh = readLongRecord(rsTOC, 4, 0);
            long updateInterval = readLongRecord(rsTOC, 5, 0);
            
            if (((lastRefresh + updateInterval * 3600L * 1000) <
                    System.currentTimeMillis() || owner.adsRemaining <= 0) && fetch) {
                // don't download again if we're busy downloading.
                if (null == fetchThread
                        || !fetchThread.isAlive()) {
                    String gameId = owner.getGameId();
                    String deviceInfo = owner.getDeviceInfo();
                    AdFetcher fetcherTask =
                        new AdFetcher(owner, gameId, deviceInfo);
                    fetchThread =
                        new Thread(fetcherTask);
                }
            }
        } catch (Exception ex) {
            // don't download again if we're busy downloading.
            if (fetch
                    && (null == fetchThread
                        || !fetchThread.isAlive())) {
                String gameId = owner.getGameId();
                String deviceInfo = owner.getDeviceInfo();
                AdFetcher fetcherTask =
                    new AdFetcher(owner, gameId, deviceInfo);
                fetchThread =
                    new Thread(fetcherTask);
            }
        } finally {
            closeStore(rsTOC);
            // A newly created thread is not alive yet, so this starts it. A thread that is still
            // running is left alone.
            if (null != fetchThread
                    && !fetchThread.isAlive()) {
                fetchThread.start();
            }
        }
    }
    
    /**
     * Rebuilds owner.pendingAds from one queue of the table of contents: record 1 when shuffle is
     * true and record 2 otherwise. Record 6 gives the concurrent ad total and record 7 the
     * first-run flag. An exception anywhere stops the scan, keeping the ads found so far, and the
     * size of the list is returned.
     */
    public static int loadCacheIndex(AdForm owner, boolean shuffle)
    {
        owner.pendingAds = new Vector(1, 1);
        RecordStore toc = null;
        
        try {
            toc = RecordStore.openRecordStore("AdCacheTOC", false);
            
            byte[] record = toc.getRecord(6);
            owner.concurrentAds = new String(record);
            owner.adCountTotal = Integer.parseInt(owner.concurrentAds);
            
            record = toc.getRecord(7);
            
            if (AdUtil.equalsIgnoreCase(new String(record), "true")) {
                owner.firstRun = true;
            } else {
                owner.firstRun = false;
            }
            
            int queueRecord = shuffle ? 1 : 2;
            byte[] adIndex = toc.getRecord(queueRecord);
            
            closeStore(toc);
            
            if (adIndex != null) {
                for (int i = 0; i < adIndex.length; i++) {
                    byte fileIndex = adIndex[i];
                    String rsName = "AdCache" + fileIndex;
                    RecordStore rsCache =
                        RecordStore.openRecordStore(rsName, false);
                    byte[] triesLeftRaw = rsCache.getRecord(2);
                    int triesLeft =
                        Integer.parseInt(new String(triesLeftRaw));
                    long expiry = readLongRecord(rsCache, 4, 0);
                    
                    // An ad is kept while it has tries left and its expiry lies in the future or
                    // is 0. The "NULL" default that startElement stores does not parse, so
                    // readLongRecord returns 0 for it and such an ad never expires.
                    if (triesLeft > 0
                            && (expiry > System.currentTimeMillis()
                                || expiry == 0)) {
                        owner.pendingAds.addElement(rsName);
                    }
                    
                    closeStore(rsCache);
                }
            }
        } catch (Exception ex) {}
        
        return owner.pendingAds.size();
    }
    
    /**
     * A cache store holds url, tries left, comma-separated report ids, expiry, HTML and then
     * images, in records 1 to 5 and up. Loading an ad uses up one try and one report id. A
     * record-store error gives null, and any other error returns whatever ad had been built so
     * far.
     */
    private static final AdUtil loadCachedAd(AdForm owner, String rsName)
    {
        AdUtil ad = null;
        ready = false;
        RecordStore rsCache = null;
        
        try {
            rsCache = RecordStore.openRecordStore(rsName, false);
            
            byte[] urlBytes = rsCache.getRecord(1);
            byte[] triesLeftRaw = rsCache.getRecord(2);
            byte[] rptId = rsCache.getRecord(3);
            byte[] epochBytes = rsCache.getRecord(4);
            byte[] data = rsCache.getRecord(5);
            String url = new String(urlBytes);
            count = new String(triesLeftRaw);
            String reportIds = new String(rptId);
            // The last id is taken and the rest are written back. With "a,b,c", transId becomes
            // "c" and record 3 becomes "a,b".
            int offset = reportIds.lastIndexOf(',');
            if (offset < 0) {
                transId = reportIds.trim();
            } else {
                transId =
                    reportIds.substring(offset + 1).trim();
                reportIds =
                    reportIds.substring(0, offset).trim();
            }
            expiry = new String(epochBytes);
            
            // Tries "3" are stored back as "2", while the static count keeps "3" for the check in
            // fetchAd.
            int tries = Integer.parseInt(count);
            tries--;
            rsCache.setRecord(2, (tries + "").getBytes(), 0,
                              (tries + "").getBytes().length);
            rsCache.setRecord(3, reportIds.getBytes(), 0,
                              reportIds.getBytes().length);
                              
            closeStore(rsCache);
            
            ad = AdUtil.startLoadingWithStore(owner, url,
                                          new ByteArrayInputStream(data),
                                          rsName);
            ad.transId = transId;
        } catch (RecordStoreException ex) {
            System.err.println("WARN: Fail to load ad, returning null.");
            return null;
        } catch (Exception ex) {}
        
        return ad;
    }
    
    /**
     * Appends "param=value@millis" to table-of-contents record 3, joined by '&'. Logging trans_id
     * 0 at time 200 after "trans_id=5@100" gives "trans_id=5@100&trans_id=0@200". If record 9 or 8
     * is missing or not numeric, nothing is logged.
     */
    public static final void logEvent(String param, String value)
    {
        RecordStore rsTOC = null;
        int newHits = 0;
        int maxHits = 0;
        
        try {
            rsTOC = RecordStore.openRecordStore("AdCacheTOC", true);
            
            byte[] hitsBytes = rsTOC.getRecord(9);
            newHits = Integer.parseInt(new String(hitsBytes));

            byte[] maxHitsBytes = rsTOC.getRecord(8);
            maxHits = Integer.parseInt(new String(maxHitsBytes));
            
            // Record 9 counts the events logged since the last download and record 8 caps them.
            // Once the count reaches the cap, events are dropped, though finally still closes the
            // store.
            if(newHits < maxHits) {
            	newHits += 1;
            } else {
            	return;
            }

            rsTOC.setRecord(9, (newHits + "").getBytes(), 0, (newHits + "").getBytes().length);
            byte[] eventBytes = rsTOC.getRecord(3);
            String events = null;
            
            if (eventBytes == null || eventBytes.length == 0) {
                events = param + "=" + value + "@"
                         + System.currentTimeMillis();
            } else {
                String eventList = new String(eventBytes);
                events = eventList + "&" + param + "="
                         + value + "@" + System.currentTimeMillis();
            }
            
            eventBytes = events.getBytes();
            rsTOC.setRecord(3, eventBytes, 0, eventBytes.length);
        } catch (Exception ex) {} finally {
            closeStore(rsTOC);
        }
    }
    
    /**
     * Returns null on any record-store error. The finally block closes the store even after the
     * record has been returned.
     */
    private static final byte[] readRecord(String name, int record)
    {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getRecord(record);
        } catch (RecordStoreException ex) {
            return null;
        } finally {
            closeStore(rs);
        }
    }
    
    /**
     * Any failure, including an empty record or text such as "NULL", yields defaultValue.
     */
    public static final long readLongRecord(RecordStore rs,
                                            int record, long defaultValue)
    {
        try {
            return Long.parseLong(new String(rs.getRecord(record)));
        } catch (Exception ex) {}
        
        return defaultValue;
    }
    
    private static final void closeStore(RecordStore rs)
    {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException ex) {}
        }
    }
    
    /**
     * Each byte of the array is one cache index, so it names the store "AdCache" plus that value.
     */
    private static final void deleteCacheStores(byte[] oldestAds)
    {
        if (oldestAds != null) {
            for (int i = 0; i < oldestAds.length; i++) {
                String element = "AdCache" + oldestAds[i];
                
                try {
                    RecordStore.deleteRecordStore(element);
                } catch (RecordStoreException ex) {}
            }
        }
    }
    
    /**
     * Stores the value as decimal text. A failed write is ignored and the old record stays.
     */
    public static final void writeLongRecord(RecordStore rs,
            int recordId, long value)
    {
        byte[] bytes = Long.toString(value).getBytes();
        
        try {
            rs.setRecord(recordId, bytes, 0,
                         bytes.length);
        } catch (RecordStoreException ex) {}
    }
    
    public AdFetcher(AdForm owner, String gameId, String deviceInfo)
    {
        this.owner = owner;
        this.gameId = gameId;
        this.deviceInfo = deviceInfo;
    }
    
    /**
     * Boxes each byte so the queue can grow as ads are added, and vectorToBytes unboxes it again
     * when the queue is saved.
     */
    private final void addBytesTo(Vector queue, byte[] bytes)
    {
        for (int i = 0; i < bytes.length; i++) {
            queue.addElement(new Byte(bytes[i]));
        }
    }
    
    // AdResultHandler methods start here.
    public void endDocument(AdForm owner, String storeName)
    throws Exception
    {
        RecordStore rsTOC = null;
        
        try {
            rsTOC = RecordStore.openRecordStore("AdCacheTOC", true);
            
            // A table of contents that was just created has no records, and setRecord needs
            // existing ids. Adding nine empty records makes ids 1 to 9 available for the writes
            // below.
            if (rsTOC.getNextRecordID() == 1) {
                byte[] empty = {};
                
                for (int i = 0; i < 9; i++) {
                    rsTOC.addRecord(empty, 0, empty.length);
                }
            }
            
            byte[] primaryBytes =
                vectorToBytes(primaryQueue, 10);
            byte[] secondaryBytes =
                vectorToBytes(secondaryQueue, 10);
                
            rsTOC.setRecord(1, primaryBytes, 0, primaryBytes.length);
            rsTOC.setRecord(2, secondaryBytes, 0,
                            secondaryBytes.length);
            rsTOC.setRecord(6, owner.concurrentAds.getBytes(), 0,
                            owner.concurrentAds.getBytes().length);
            rsTOC.setRecord(7, showImmediately.getBytes(), 0,
                            showImmediately.getBytes().length);
            rsTOC.setRecord(8, maxReports.getBytes(), 0,
                            maxReports.getBytes().length);
            // The event counter starts again at 0 for each new download, so up to the new
            // maxReports events can be logged.
            rsTOC.setRecord(9, "0".getBytes(), 0, "0".getBytes().length);

            writeLongRecord(rsTOC, 4, System.currentTimeMillis());
            
            // A missing or non-numeric interval is stored as 0, which makes the next refresh due
            // at once.
            long newInterval = 0;
            
            if (interval != null) {
                try {
                    newInterval = Long.parseLong(interval);
                } catch (NumberFormatException ex) {}
            }
            
            writeLongRecord(rsTOC, 5, newInterval);
        } catch (RecordStoreException ex) {} finally {
            closeStore(rsTOC);
        }
    }
    
    public void startDocument(AdForm owner, String storeName)
    throws Exception
    {
        // Both queues are seeded from the existing table of contents when it is there, and stay
        // empty otherwise. When called from run, the old table has already been deleted, so they
        // normally start empty.
        primaryQueue = new Vector();
        secondaryQueue = new Vector();
        cachedRecords = new Hashtable();
        
        RecordStore rsTOC = null;
        
        try {
            rsTOC = RecordStore.openRecordStore("AdCacheTOC", false);
            byte[] bytes = null;
            
            // deal with possible empty primary queue
            try {
                bytes = rsTOC.getRecord(1);
                addBytesTo(primaryQueue, bytes);
            } catch (Exception ex) {}
            
            // deal with possible empty secondary queue
            try {
                bytes = rsTOC.getRecord(2);
                addBytesTo(secondaryQueue, bytes);
            } catch (Exception ex) {}
        } catch (Exception ex) {} finally {
            closeStore(rsTOC);
        }
    }
    
    public void endElement(AdForm owner, String tag, String storeName)
    throws Exception
    {
        // Ad and Ads wrap the content but are not part of the stored HTML.
        if (tag.equals("Ad") || AdUtil.equalsIgnoreCase(tag, "Ads")) {
            // ignore
        } else if (AdUtil.equalsIgnoreCase(tag, "html")) {
            htmlBuffer.append('<');
            htmlBuffer.append('/');
            htmlBuffer.append(tag);
            htmlBuffer.append('>');
            
            Vector queue = primaryQueue;
            
            if (placement != null
                    && placement.equals("en")) {
                queue = secondaryQueue;
            }
            
            // The ad is written with the attributes of the current Ad element and queued by its
            // index. If writing fails, the ad is dropped and parsing goes on.
            try {
                byte adIndex =
                    writeAdCache(owner, owner.adUrl,
                                 htmlBuffer.toString(),
                                 imageBytes, count, transId, expiry);
                queue.addElement(new Byte(adIndex));
            } catch (Exception ex) {}
            
            // stop accepting new fragments
            // the next fragment will start a new html buffer
            htmlBuffer = null;
        } else {
            // Don't simplify too much, want to avoid appending to a null buffer.
            if (htmlBuffer != null) {
                htmlBuffer.append('<');
                htmlBuffer.append('/');
                htmlBuffer.append(tag);
                htmlBuffer.append('>');
            }
        }
    }
    
    /*
     * Returns the stored report list, or null if none could be read.
     */
    private static final String readPendingReports()
    {
        RecordStore rsTOC = null;
        String oldHits = null;
        
        try {
            rsTOC = RecordStore.openRecordStore("AdCacheTOC", false);
            
            try {
                oldHits = new String(rsTOC.getRecord(3));
            } catch (Exception ex) {
            }
        } catch (RecordStoreException ex) {
        } finally {
            closeStore(rsTOC);
        }
        
        return oldHits;
    }
    
    /**
     * Order matters here. Pending events are read before the download so they go out with the
     * request, and the old cache is cleared only after the XML has arrived, so a failed connection
     * keeps the old ads. An error while parsing happens after the clear, which leaves whatever
     * part of the new cache was written.
     */
    public void run()
    {
        String adUrl = owner.adUrl;
        
        String oldHits = readPendingReports();
        
        // Pending events are stored as "key=value@time" pairs joined by '&', so they can be
        // appended to the query string directly.
        String params = owner.buildQueryString("2.0", "mx");
        
        if (oldHits != null) {
            params += ("&" + oldHits);
        }
        
        InputStream is = null;
        
        try {
            byte[] xml = AdUtil.fetch(null, adUrl, params);
            // The return value, the events read before clearing, is not needed here because
            // readPendingReports already collected them.
            loadAndClearCache();
            is = new ByteArrayInputStream(xml);
            AdUtil.parse(owner, this, new InputStreamReader(is));
            
            // If an ad was already on screen, the form is told to reload from the new cache.
            if (owner.adShown) {
                owner.adShown = false;
                owner.refreshAds();
                owner.refreshed = true;
            }
            
            // report impressions
            if (reportsEnabled) {
                // buildReportQuery reads the report ids of the cache that was just written.
                AdUtil.fetch(null, adUrl, buildReportQuery());
            }
        } catch (IOException ex) {
            if (owner.adShown) {
                logEvent("trans_id", "0");
            }
            
            Alert alert = new Alert("Info", "Oops, your phone can't seem to connect to the Zentro network. Please check to make sure your phone has service. The 'Help' option below will give you more information or contact us via the Zentro forums for more help.", null, AlertType.INFO);
            alert.addCommand(owner.helpCommand);
            
            // The OK command is offered only when cached ads are left and none is shown. Otherwise
            // the user is sent to the game.
            if (!owner.adShown && owner.adsRemaining > 0) {
                alert.addCommand(owner.okCommand);
            } else {
                alert.addCommand(owner.gotoGameCommand);
            }
            
            alert.setCommandListener(owner);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(owner.getMidlet()).setCurrent(alert, owner);
        } catch	(SecurityException ex) {
            // A SecurityException here means network access was refused, so the form is replaced
            // with a message plus exit and help commands.
            owner.deleteAll();
            owner.setTitle("Error");
            owner.append("Please allow network access.");
            owner.clearCommands();
            owner.addCommand(owner.exitCommand);
            owner.addCommand(owner.helpCommand);
            owner.showDisplayable(owner);
        } catch (Exception ex) {
            System.err.println("WARN: Bad xml returned from server, just ignore and download next time.");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {}
            }
            // Clearing fetchThread lets the next refresh start a new fetch, even after a throw.
            fetchThread = null;
        }
        
        // imageUrls is also reset here, for the case where parsing stopped inside an html element.
        imageUrls = new Vector(1, 1);
        Runtime.getRuntime().gc();
    }
    
    /* returns the cache store index */
    private final byte writeAdCache(AdForm owner, String url, String html,
    								Vector imageBytes, String count, String transId, String expiry) throws Exception
    {
        // owner.busy stays true only while the store is being written, and finally clears it on
        // both paths.
        owner.busy = true;
        byte counter = nextCacheIndex();
        String storeName = "AdCache" + counter;
        RecordStore rsCache = null;

        try {
            rsCache = RecordStore.openRecordStore(storeName, true);
            // Records are added in a fixed order that loadCachedAd reads by id: 1 url, 2 count, 3
            // trans_id, 4 expiry, 5 html, 6 onward the images in img order.
            byte[] bytes = url.getBytes();
            rsCache.addRecord(bytes, 0, bytes.length);
			bytes = count.getBytes();
			rsCache.addRecord(bytes, 0, bytes.length);
			bytes = transId.getBytes();
			rsCache.addRecord(bytes, 0, bytes.length);
			bytes = expiry.getBytes();
			rsCache.addRecord(bytes, 0, bytes.length);
            bytes = html.getBytes();
            rsCache.addRecord(bytes, 0, bytes.length);
            Vector notCached = imageUrls;
            
            // imageUrls and imageBytes line up by position. That is why startElement adds an entry
            // to imageBytes for every img, even an empty one.
            for (int i = 0; i < notCached.size(); i++) {
                String imgUrl = (String) notCached.elementAt(i);

                Object result = cachedRecords.get(imgUrl);
                
                if (result == null) {
                    bytes = new byte[0];
                    
                    if ((imageBytes != null)
                            && (i < imageBytes.size())) {
                        bytes = (byte[]) imageBytes.elementAt(i);
                    }
                    
                    // remember where this image is stored
                    Object[] cacheInfo = new Object[2];
                    cacheInfo[0] = storeName;
                    // getNextRecordID before addRecord gives the id that the image below will get,
                    // which later ads use to copy it.
                    cacheInfo[1] = new Integer(rsCache.getNextRecordID());
                    cachedRecords.put(imgUrl, cacheInfo);
                } else {
                    // reuse the image already stored in another cache store
                    Object[] cacheInfo = (Object[]) result;
                    bytes = readRecord(cacheInfo[0].toString(),
                                       ((Integer) cacheInfo[1]).intValue());
                                       
                    // The earlier copy could not be read, so the whole ad fails and its partial
                    // store is deleted below.
                    if (bytes == null) {
                        throw new Exception();
                    }
                }
                
                rsCache.addRecord(bytes, 0, bytes.length);
            }
            
            imageUrls = new Vector(1, 1);
            return counter;
        } catch (Exception e) {
            // A failed ad leaves no store behind. Its index becomes free again for nextCacheIndex,
            // and the exception reaches endElement.
            owner.busy = false;
            closeStore(rsCache);
            
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (RecordStoreException e2) {}
            
            throw e;
        } finally {
            owner.busy = false;
            imageUrls = new Vector(1, 1);
            closeStore(rsCache);
        }
    }
    
    /**
     * The Ads element carries settings for the whole download, and each Ad element sets the count,
     * expiry, trans_id and placement used by the html element that follows it. The img and
     * menuoption elements are stored separately from the HTML text.
     */
    public void startElement(AdForm owner, String name,
                             Hashtable attributes, String storeName)
    throws Exception
    {
        if (AdUtil.equalsIgnoreCase(name, "Ads")) {
            interval = (String) attributes.get("interval");
            owner.concurrentAds =
                (String) attributes.get("concurrentads");
            // "" + turns a missing attribute into the text "null", so these fields are never null
            // after an Ads element.
            showImmediately =
                "" + attributes.get("showadsimmediately");
            maxReports =
                    "" + attributes.get("maxreports");
            if (AdUtil.equalsIgnoreCase("" + attributes.get("reports"), "true")) {
                reportsEnabled = true;
            } else {
                reportsEnabled = false;
            }
        } else if (name.equals("Ad")) {
            String newCount = (String) attributes.get("count");
            String newExpiry = (String) attributes.get("expiry");
            String newTransId = (String) attributes.get("trans_id");
            // An Ad element without trans_id keeps the id of the previous ad.
            if(newTransId != null) {
            	transId = newTransId;
            }
            
            // Defaults are one try and an expiry of "NULL", which loadCacheIndex treats as never
            // expiring.
            if(newCount != null) {
                count = newCount;
            } else {
            	count = "1";
            }
        
            if(newExpiry != null) {
                expiry = newExpiry;
            } else {
            	expiry = "NULL";
            }

            placement =
                (String) attributes.get("placement");
        } else if (AdUtil.equalsIgnoreCase(name, "html")) {
            htmlBuffer = new StringBuffer(3000);
            if(transId != null) {
            	// The trans_id is put into the html tag's attributes, so it becomes part of the
            	// stored HTML.
            	attributes.put("trans_id", transId);
            }
            imageBytes = new Vector();
            appendTag(htmlBuffer, name, attributes);
        } else if (AdUtil.equalsIgnoreCase(name, "img")) {
            // keep the image data for the cache and drop it from the tag
            String src = (String) attributes.get("src");
            // Every img adds a src, even a null one, so imageBytes must add exactly one entry per
            // img below to stay in step.
            imageUrls.addElement(src);
            String data =
                (String) attributes.get("data");
            // The base64 data is kept out of the stored HTML, and its bytes go into their own
            // record instead.
            attributes.remove("data");
            appendTag(htmlBuffer, name, attributes);
            
            if (imageBytes != null) {
                if (src == null) {
                    imageBytes.addElement(new byte[0]);
                    return;
                } else if (cachedRecords.containsKey(src)) {
                    imageBytes.addElement(new byte[0]);
                    return;
                }
                
                byte[] image = null;
                
                // A download is tried only when data is present but fails to decode. With no data,
                // the entry stays empty.
                if (data != null) {
                    try {
                        image = decodeBase64(data);
                    } catch (Exception ex) {
                        try {
                            image = AdUtil.download(src);
                        } catch (IOException ex2) {
                            System.err.println("WARN: Failed downloading image, just ignore, browser can handle broken images.");
                        }
                    }
                }
                
                if (image == null) {
                    image = new byte[0];
                }
                
                imageBytes.addElement(image);
            }
        } else if (AdUtil.equalsIgnoreCase(name, "menuoption")) {
            // Missing attributes become the text "null" through "" +, so target is never null when
            // passed on.
            String type = "" + attributes.get("type");
            String actionValue = "" + attributes.get("value");
            String text = "" + attributes.get("text");
            String target = "" + attributes.get("target");
            String menuid = "" + attributes.get("menuid");
            
            saveMenuOption(type, actionValue, text, target, menuid);
            
        } else {
            // Don't simplify too much, want to avoid appending to a null buffer.
            if (htmlBuffer != null) {
                appendTag(htmlBuffer, name, attributes);
            }
        }
    }
    
    /**
     * Each option gets its own store from the shared cache numbering, with type, action, text,
     * target and menuid added in that order. The store's name is added to the menu store so
     * loadAndClearCache can delete it. Errors are ignored, which can leave a name listed without
     * its store.
     */
    public void saveMenuOption(String type, String action, String text, String target, String menuid)
    {
        RecordStore mainstore = null;
        RecordStore store = null;
        
        try {
            mainstore = RecordStore.openRecordStore("HovrMenuCommands", true);
            
            byte counter = nextCacheIndex();
            String storeName = "AdCache" + counter;
            mainstore.addRecord(storeName.getBytes(), 0, storeName.getBytes().length);
            
            try {
                store = RecordStore.openRecordStore(storeName, true);
                store.addRecord(type.getBytes(), 0, type.getBytes().length);
                store.addRecord(action.getBytes(), 0, action.getBytes().length);
                store.addRecord(text.getBytes(), 0, text.getBytes().length);
                
                if (target != null) {
                    store.addRecord(target.getBytes(), 0, target.getBytes().length);
                }
                
                store.addRecord(menuid.getBytes(), 0, menuid.getBytes().length);
            } catch (Exception e2) {} finally {
                closeStore(store);
            }
        } catch (Exception ex) {} finally {
            closeStore(mainstore);
        }
    }
    
    
    public void characters(AdForm owner, String text, String storeName)
    throws Exception
    {
        // Text outside an html element is dropped.
        if (htmlBuffer != null) {
            htmlBuffer.append(text);
        }
    }
    
    // AdResultHandler methods end here.
    
    private byte[] vectorToBytes(Vector queue, int maxSize)
    {
        // Unboxes each Byte in queue order into an array of the same length.
        byte[] queueBytes = new byte[queue.size()];
        
        for (int i = 0; i < queueBytes.length; i++) {
            queueBytes[i] = ((Byte) queue.elementAt(i)).byteValue();
        }
        
        return queueBytes;
    }
    
    /**
     * Walks the primary and then the secondary queue and splits each cache's report ids from the
     * end. "a,b,c" gives "report=c&report=b&report=a" once the leading '&' is removed. This
     * overwrites the static transId, and an exception returns the ids gathered so far.
     */
    public String buildReportQuery()
    {
        String result = "";
        RecordStore rsTOC = null;
        
        // collect the report ids of every cached ad
        try {
            rsTOC = RecordStore.openRecordStore("AdCacheTOC", false);
            byte[] adIndex = rsTOC.getRecord(1);
            
            if (adIndex != null) {
                for (int i = 0; i < adIndex.length; i++) {
                    byte fileIndex = adIndex[i];
                    RecordStore rsCache =
                        RecordStore.openRecordStore("AdCache"
                                                    + fileIndex, false);
                    String reportIds = new String(rsCache.getRecord(3));
                    
                    while (!reportIds.equals("")) {
                        int offset = reportIds.lastIndexOf(',');
                        
                        if (offset < 0) {
                            transId = reportIds.trim();
                            reportIds = "";
                        } else {
                            transId =
                                reportIds.substring(offset + 1).trim();
                            reportIds =
                                reportIds.substring(0, offset).trim();
                        }
                        
                        result += ("&report=" + transId);
                    }
                    
                    closeStore(rsCache);
                }
            }
            
            // The table of contents is closed once both queue records have been read, before the
            // secondary stores are opened.
            adIndex = rsTOC.getRecord(2);
            closeStore(rsTOC);
            
            if (adIndex != null) {
                for (int i = 0; i < adIndex.length; i++) {
                    byte fileIndex = adIndex[i];
                    RecordStore rsCache =
                        RecordStore.openRecordStore("AdCache"
                                                    + fileIndex, false);
                    String reportIds = new String(rsCache.getRecord(3));
                    
                    while (!reportIds.equals("")) {
                        int offset = reportIds.lastIndexOf(',');
                        
                        if (offset < 0) {
                            transId = reportIds.trim();
                            reportIds = "";
                        } else {
                            transId =
                                reportIds.substring(offset + 1).trim();
                            reportIds =
                                reportIds.substring(0, offset).trim();
                        }
                        
                        result += ("&report=" + transId);
                    }
                    
                    closeStore(rsCache);
                }
            }
        } catch (Exception ex) {}
        
        return result.length() == 0 ? result : result.substring(1);
    }
}
