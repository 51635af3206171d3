/*
 * Serializable favourite item; four public strings and no logic, so even CreatDate is kept as
 * text.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 收藏项
 */
public class MOAFavMoedl implements Serializable {
    public String FavName;
    public String FavType;
    public String RelationGuid;
    public String CreatDate;
}
