package velverix.context.cache;

/**
 * One row of the cache table: a stored request or a cached piece of app data. name is the
 * CacheDatabase.EventTable constant the row belongs to; apiType is kept in the "lastused" column.
 */
public class CachedApiCall {

    /**
     * 0 until CacheDatabase.insert sets the new id, and -1 if that insert failed.
     */
    private long id = 0;
    /**
     * Fields start as "" or 0, so a row built without every setter stores no nulls.
     */
    private String name = "";
    private long timestamp = 0;
    private String data = "";
    private String extra = "";
    private int urlType = 0;
    /**
     * Kept in the "lastused" column. Rows written without it, like the single-row tables, keep 0.
     */
    private int apiType = 0;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getUrlType() {
        return urlType;
    }

    public void setUrlType(int urlType) {
        this.urlType = urlType;
    }

    public int getApiType() {
        return apiType;
    }

    public void setApiType(int apiType) {
        this.apiType = apiType;
    }
}
