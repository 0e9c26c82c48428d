package helpers;

/**
 * Shares the app, or one page image, through the system's send chooser.
 */
public class ShareHelper {
}
