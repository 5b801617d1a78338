/*
 * Holds the capability flags and the name lists used for remote services; SERVICE_NAME stays null
 * until other code assigns it.
 */
package com.ixnovex.services.remote;

public class RemoteConstants {

    public static String SERVICE_NAME;
    
    public enum Capabilities {
        DeletePhoto,
        AddAlbum,
        DeleteAlbum,
        ChangeTitle,
        ChangeCaption,
        ChangeTags
    }

    public static String [] services = {
        "Amazon", "Facebook", "Flickr", "Picasa", "Shutterfly", "Smugmug", "Twentythree"
    };

    public static String [] displayNames = {
        "Amazon S3 Backup", "Bebo", "Facebook", "Flickr", "Picasa", "Shutterfly", "SmugMug", "23hq.com"
    };

    /**
     * Same names as services without "Amazon", in the same order.
     */
    public static String [] photostores = {
        "Facebook", "Flickr", "Picasa", "Shutterfly", "Smugmug", "Twentythree"
    };
    
}
