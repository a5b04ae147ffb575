// Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location): keeps the
// options the app sets; the stand-in LocationClient reads the scan span.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    int scanSpan;

    /**
     * Empty in this stub, unlike the Baidu SDK, which stores each option for the client.
     */
    public void setOpenGps(boolean openGps) {
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setProdName(String prodName) {
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
    }
}
