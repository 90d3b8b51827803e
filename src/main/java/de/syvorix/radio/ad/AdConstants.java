/*
 * String keys grouped as ad location keys and ad article types; the private constructor keeps the
 * holder from being instantiated, so only its static fields are used.
 */
package de.syvorix.radio.ad;

public class AdConstants {
    // Ad Location Keys
    public static final String AD_LOK_MAIN = "main";
    public static final String AD_LOK_NEWS = "news";
    public static final String AD_LOK_TRAFFIC = "verkehr";
    public static final String AD_LOK_RADIO = "radio";
    public static final String AD_LOK_NEWS_DETAIL = "news_details";

    // Ad Article Types
    public static final String AD_ARTICLE_TYPE_MAIN = "index";
    public static final String AD_ARTICLE_TYPE_NEWS = "news";

    private AdConstants() {

    }
}
