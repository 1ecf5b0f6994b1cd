package cache;

/**
 * One purchase confirmation kept in the preferences (a Gson list under the username) until the
 * server has confirmed it.
 */
public class CachedOrder {
    private String packageName;
    private String orderId;
    private String purchaseToken;
    private String date;
    private String time;
    private String accountName;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
