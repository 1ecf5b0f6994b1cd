/*
 * Carries one payment request from Unity as plain fields set one at a time, with no constructor
 * arguments and no checks, so each String starts null and each int 0 until its setter runs.
 * VNAdapter.pay reads four of them: orderId, productId, productName and money go into the order
 * JSON sent to Unity with code 10 and copied into the 7, 8 and 9 results, and productId alone
 * picks the item SDKManager.openShop opens.
 */
package com.rentetor.bridge.bean;

/**
 * The order Unity sends to pay, filled by SDKManager.pay.
 */
public class PayParams {

    private String openGooglePay;
    private String openMolPay;
    /**
     * Kept as text, so VNAdapter.pay writes "money" into the order JSON as a string, e.g. "20000"
     * rather than 20000.
     */
    private String money;
    private String productId;
    private String productName;
    /**
     * A null orderId leaves the key out of the order JSON, because JSONObject.put with a null
     * value removes the name.
     */
    private String orderId;
    private String accountId;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String serverName;
    private String danceClubName;
    private int gemsCount;
    private int vipLevel;
    private String deviceId;
    private String extString;

    public void setOpenGooglePay(String openGooglePay) {
        this.openGooglePay = openGooglePay;
    }

    public void setOpenMolPay(String openMolPay) {
        this.openMolPay = openMolPay;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setDanceClubName(String danceClubName) {
        this.danceClubName = danceClubName;
    }

    public void setGemsCount(int gemsCount) {
        this.gemsCount = gemsCount;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setExtString(String extString) {
        this.extString = extString;
    }
}
