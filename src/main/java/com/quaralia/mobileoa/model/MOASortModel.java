/*
 * Contacts sort entry: sortLetters is the key PinyinComparator orders by, and setTitle builds the
 * shown title from a department name and a job title. UserGuid, photoUrl and userMap are open
 * public fields that need no setter.
 */
package com.quaralia.mobileoa.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 通讯录人员排序项
 */
public class MOASortModel implements Serializable {
    private String name;
    private String sortLetters;
    private String title;
    public String UserGuid;
    public String photoUrl;
    public HashMap<String, Object> userMap;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    /**
     * 部门:职务，没有职务时只显示部门
     */
    public void setTitle(String ouName, String title) {
        // TextUtils.isEmpty covers both null and "": ("办公室", null) gives "办公室", while ("办公室",
        // "主任") gives "办公室:主任".
        this.title = TextUtils.isEmpty(title) ? ouName : ouName + ":" + title;
    }

    public String getTitle() {
        return title;
    }
}
