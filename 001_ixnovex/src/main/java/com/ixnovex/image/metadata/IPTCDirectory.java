package com.ixnovex.image.metadata;

/**
 * An <code>IPTCDirectory</code> holds the IPTC (IIM) tags of an image.  A
 * tag's ID is its record number times 256 plus its dataset number, so 0x0219
 * (537) is 2:25, the keywords.  The object name and the caption are named
 * "title" and "description", as the remote services read them from the
 * metadata XML.
 */
public final class IPTCDirectory extends IM_Directory {

    public static final String NAME = "IPTC";

    public static final int OBJECT_NAME         = 0x0205;
    public static final int KEYWORDS            = 0x0219;
    public static final int BYLINE              = 0x0250;
    public static final int CITY                = 0x025A;
    public static final int PROVINCE_STATE      = 0x025F;
    public static final int COUNTRY             = 0x0265;
    public static final int HEADLINE            = 0x0269;
    public static final int CREDIT              = 0x026E;
    public static final int COPYRIGHT_NOTICE    = 0x0274;
    public static final int CAPTION             = 0x0278;

    public String getName() {
        return NAME;
    }

    public IPTCTagInfo[] getTagInfos() {
        return TAGS;
    }

    private static final IPTCTagInfo[] TAGS = {
        new IPTCTagInfo( OBJECT_NAME, "title", false, false, "dc:title/Alt" ),
        new IPTCTagInfo( KEYWORDS, "Keywords", true, false, "dc:subject/Bag" ),
        new IPTCTagInfo( BYLINE, "Byline", true, false, "dc:creator/Seq" ),
        new IPTCTagInfo( CITY, "City", false, false, "photoshop:City" ),
        new IPTCTagInfo( PROVINCE_STATE, "ProvinceState", false, false, "photoshop:State" ),
        new IPTCTagInfo( COUNTRY, "Country", false, false, "photoshop:Country" ),
        new IPTCTagInfo( HEADLINE, "Headline", false, false, "photoshop:Headline" ),
        new IPTCTagInfo( CREDIT, "Credit", false, false, "photoshop:Credit" ),
        new IPTCTagInfo( COPYRIGHT_NOTICE, "CopyrightNotice", false, false, "dc:rights/Alt" ),
        new IPTCTagInfo( CAPTION, "description", false, true, "dc:description/Alt" ),
    };
}
/* vim:set et sw=4 ts=4: */
