/*
 * Holds six immutable strings for a district with its city and province, names beside ids, set
 * once in the constructor and only read afterward.
 */
package com.cytevik.www.model;

/**
 * One row of the region list: a district with its city and province, names and ids.
 */
public class AreaItem {

    private String provinceName;
    private String cityName;
    private String addrName;
    /**
     * The ids are kept as strings like the names; nothing here converts or checks them.
     */
    private String provinceId;
    private String cityId;
    private String regionId;

    public AreaItem(String provinceName, String cityName, String addrName, String provinceId, String cityId, String regionId) {
        this.provinceName = provinceName;
        this.cityName = cityName;
        this.addrName = addrName;
        this.provinceId = provinceId;
        this.cityId = cityId;
        this.regionId = regionId;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getAddrName() {
        return addrName;
    }

    public String getProvinceId() {
        return provinceId;
    }

    public String getCityId() {
        return cityId;
    }

    public String getRegionId() {
        return regionId;
    }

    @Override
    public String toString() {
        // A widget that shows items through toString, such as ArrayAdapter, displays only the
        // district name.
        return addrName;
    }
}
