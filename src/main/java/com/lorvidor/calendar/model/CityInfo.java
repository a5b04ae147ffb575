/*
 * A mutable city value shared by the city table, the stored cities and the screens, and passed
 * between activities as a Parcelable. writeToParcel and the Parcel constructor must write and read
 * the fields in exactly the same order, with location carried as an int. A new field has to go at
 * the same position in both. equals and hashCode both rest on postId alone.
 */
package com.lorvidor.calendar.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A city: a row of the "city" table (name, pinyin, py, codes, province, city) or of the stored
 * cities (name, postID, weatherInfo, isLocation). Two CityInfo are equal when they have the same
 * postId, so a city read from the city table matches its stored row.
 */
public class CityInfo implements Parcelable {
    private String name;
    private String postId;
    private String pinyin;
    private String py;
    private String phoneCode;
    private String areaCode;
    private String province;
    private String city;
    private String weatherInfo;
    private boolean location;

    public CityInfo() {
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; a mismatch shifts every field that
     * follows.
     */
    protected CityInfo(Parcel in) {
        name = in.readString();
        postId = in.readString();
        pinyin = in.readString();
        py = in.readString();
        phoneCode = in.readString();
        areaCode = in.readString();
        province = in.readString();
        city = in.readString();
        weatherInfo = in.readString();
        // Only 1 reads as true; any other int reads as false.
        location = in.readInt() == 1;
    }

    /**
     * Parcel and Intent extras use this to rebuild instances.
     */
    public static final Creator<CityInfo> CREATOR = new Creator<CityInfo>() {
        @Override
        public CityInfo createFromParcel(Parcel in) {
            return new CityInfo(in);
        }

        @Override
        public CityInfo[] newArray(int size) {
            return new CityInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(postId);
        dest.writeString(pinyin);
        dest.writeString(py);
        dest.writeString(phoneCode);
        dest.writeString(areaCode);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(weatherInfo);
        dest.writeInt(location ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CityInfo)) return false;
        String other = ((CityInfo) o).postId;
        // Only postId counts. Two CityInfo with different names but the same postId are equal, and
        // so are two whose postId is null.
        return postId == null ? other == null : postId.equals(other);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: a null postId hashes to 0.
        return postId == null ? 0 : postId.hashCode();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPostId() { return postId; }
    public void setPostId(String postId) { this.postId = postId; }
    public String getPinyin() { return pinyin; }
    public void setPinyin(String pinyin) { this.pinyin = pinyin; }
    public String getPy() { return py; }
    public void setPy(String py) { this.py = py; }
    public String getPhoneCode() { return phoneCode; }
    public void setPhoneCode(String phoneCode) { this.phoneCode = phoneCode; }
    public String getAreaCode() { return areaCode; }
    public void setAreaCode(String areaCode) { this.areaCode = areaCode; }
    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = province; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    /** The stored weather body (JSON) of this city, null before the first fetch. */
    public String getWeatherInfo() { return weatherInfo; }
    public void setWeatherInfo(String weatherInfo) { this.weatherInfo = weatherInfo; }
    /** True for the row saved by locating (isLocation=1). */
    public boolean isLocation() { return location; }
    public void setLocation(boolean location) { this.location = location; }
}
