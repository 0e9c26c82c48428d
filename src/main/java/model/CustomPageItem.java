package model;

/**
 * One image of the CustomPages bucket: its display name, content Uri, modified date (seconds,
 * as text and as a number) and size in bytes.
 */
public class CustomPageItem extends ColoredPageItem {

    /**
     * Same fields as a colored page; only the type tells them apart.
     */
    public CustomPageItem(String name, String uri, String date, long dateModified, int size) {
        super(name, uri, date, dateModified, size);
    }
}
