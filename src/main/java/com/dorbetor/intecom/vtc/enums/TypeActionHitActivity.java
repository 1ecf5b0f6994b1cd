package com.dorbetor.intecom.vtc.enums;

/**
 * activityType values for SDKManager.hitActivity and the payment screen's hits.
 */
public enum TypeActionHitActivity {
    TYPE_ACTION_OTHER(0);

    private final int valuesTypeAction;

    TypeActionHitActivity(int valuesTypeAction) {
        this.valuesTypeAction = valuesTypeAction;
    }

    public int getValuesTypeAction() {
        return valuesTypeAction;
    }
}
