/*
 * Empty type, handed out in arrays by getAdmobBannerConfigs.
 */
package com.doodlemobile.helper;

public class BannerConfig {
}
