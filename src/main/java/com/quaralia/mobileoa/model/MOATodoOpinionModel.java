/*
 * Serializable common opinion: a single public string, OpinionText.
 */
package com.quaralia.mobileoa.model;

import java.io.Serializable;

/**
 * 常用意见
 */
public class MOATodoOpinionModel implements Serializable {
    public String OpinionText;
}
