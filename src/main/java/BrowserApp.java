/**
 * Two callbacks to start or end the host application; WRAPPER implements them.
 */
public interface BrowserApp {
    
    public void startBrowserApp();
    
    public void destroyBrowserApp();
    
}
