/*
 * Holds one role report as plain fields, each String null and each int 0 until set.
 * VNAdapter.submitData reads it one of two ways: for state 4 only excString, as the crash event
 * text; for any other state serverId, serverName, roleId, roleName, roleLevel, vipLevel and
 * accountId, which are copied into the role JSON given to SDKManager.updateGameInfo together with
 * the server id as text.
 */
package com.rentetor.bridge.bean;

/**
 * The role Unity reports through setUserInfo, filled by SDKManager.setUserInfo. Event 4 fills only
 * excString.
 */
public class RoleInfoBean {

    /**
     * An int that submitData passes twice: as a number in the role JSON and through String.valueOf
     * as the SDK's first argument, so 12 gives "12"; an unset id goes out as 0 and "0".
     */
    private int serverId;
    private String serverName;
    /**
     * Unset int fields such as roleId, roleLevel and vipLevel are 0, which submitData sends as
     * real values, not as missing keys.
     */
    private int roleId;
    private String roleName;
    private int roleLevel;
    private String professionId;
    private String porfessionName;
    private String gender;
    private int power;
    private int vipLevel;
    private int balanceId;
    private String balanceName;
    private int balanceNum;
    private int partyId;
    private String partyName;
    private int partyRoleId;
    private String partyRoleName;
    /**
     * A null accountId or serverName drops that key from the role JSON, since JSONObject.put with
     * null removes the name.
     */
    private String accountId;
    private String excString;

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setProfessionId(String professionId) {
        this.professionId = professionId;
    }

    public void setPorfessionName(String porfessionName) {
        this.porfessionName = porfessionName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setBalanceId(int balanceId) {
        this.balanceId = balanceId;
    }

    public void setBalanceName(String balanceName) {
        this.balanceName = balanceName;
    }

    public void setBalanceNum(int balanceNum) {
        this.balanceNum = balanceNum;
    }

    public void setPartyId(int partyId) {
        this.partyId = partyId;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setPartyRoleId(int partyRoleId) {
        this.partyRoleId = partyRoleId;
    }

    public void setPartyRoleName(String partyRoleName) {
        this.partyRoleName = partyRoleName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getExcString() {
        return excString;
    }

    public void setExcString(String excString) {
        this.excString = excString;
    }
}
