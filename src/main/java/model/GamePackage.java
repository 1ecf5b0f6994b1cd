/*
 * Plain holder for one package's fields, with no logic tying them together: every String starts
 * null and every int 0 until its setter runs, and prices are kept per currency in separate fields
 * (gold, vcoin, USD, VND) that nothing here converts between.
 */
package model;

/**
 * One game package as the server lists it (inAppPurchase.packages). A packageType of 3 is sold
 * through the Play store under mappingKeyGoogle.
 */
public class GamePackage {
    private String name;
    private String description;
    private int promotionalPercent;
    private String imageUrl;
    /**
     * No equals or hashCode override, so two objects with the same key compare unequal and count
     * as distinct entries in sets or as map keys.
     */
    private String key;
    private int priceGold;
    private int priceVcoin;
    /**
     * Prices are ints, so each holds whole units only; a fractional amount cannot be stored as is.
     */
    private int priceUsd;
    private int priceVnd;
    /**
     * Stored as given; nothing here checks it against which price field is filled.
     */
    private String currency;
    private int totalGold;
    private int moneyScale;
    /**
     * Null until its setter runs, so a caller reading it for a Play store purchase must handle
     * null.
     */
    private String mappingKeyGoogle;
    /**
     * An int with no range check; any value the setter gets is kept.
     */
    private int packageType;
    private int packagePaymentType;
    private String content;
    private String promotionalText;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPromotionalPercent(int promotionalPercent) {
        this.promotionalPercent = promotionalPercent;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPriceGold(int priceGold) {
        this.priceGold = priceGold;
    }

    public void setPriceVcoin(int priceVcoin) {
        this.priceVcoin = priceVcoin;
    }

    public int getPriceUsd() {
        return priceUsd;
    }

    public void setPriceUsd(int priceUsd) {
        this.priceUsd = priceUsd;
    }

    public int getPriceVnd() {
        return priceVnd;
    }

    public void setPriceVnd(int priceVnd) {
        this.priceVnd = priceVnd;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setTotalGold(int totalGold) {
        this.totalGold = totalGold;
    }

    public void setMoneyScale(int moneyScale) {
        this.moneyScale = moneyScale;
    }

    public String getMappingKeyGoogle() {
        return mappingKeyGoogle;
    }

    public void setMappingKeyGoogle(String mappingKeyGoogle) {
        this.mappingKeyGoogle = mappingKeyGoogle;
    }

    public int getPackageType() {
        return packageType;
    }

    public void setPackageType(int packageType) {
        this.packageType = packageType;
    }

    public void setPackagePaymentType(int packagePaymentType) {
        this.packagePaymentType = packagePaymentType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPromotionalText(String promotionalText) {
        this.promotionalText = promotionalText;
    }
}
