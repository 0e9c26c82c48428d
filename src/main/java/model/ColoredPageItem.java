package model;

/**
 * One image of the ColoredPages bucket: its display name, content Uri, modified date (seconds,
 * as text and as a number) and size in bytes.
 */
public class ColoredPageItem {

    private final String name;
    private final String uri;
    private final String date;
    private final long dateModified;
    private final int size;

    /**
     * Stores the values as given; the date text and number are not checked against each other.
     */
    public ColoredPageItem(String name, String uri, String date, long dateModified, int size) {
        this.name = name;
        this.uri = uri;
        this.date = date;
        this.dateModified = dateModified;
        this.size = size;
    }

    public String getUri() {
        return uri;
    }
}
