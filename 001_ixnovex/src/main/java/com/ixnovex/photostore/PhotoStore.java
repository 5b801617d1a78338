package com.ixnovex.photostore;

import java.io.File;
import java.util.List;

/**
 * A remote photo service mirrored into a folder of the server root: its albums (containers),
 * the images in them and the synchronization of both into the local folder.
 */
public interface PhotoStore extends PhotoStoreFactory {

    /** The service's name, also the name of its folder in the server root. */
    String getName();

    /** The XML of the operations the service supports. */
    String getCapabilities();

    /** The local folder the service is mirrored into. */
    File getLocalRoot();

    /** The albums inside a container ("" for the top level). */
    List<String> getContainers( String containerName );

    /** The album names inside a container ("" for the top level), as known now. */
    List<String> getAlbums( String containerName );

    /** Create an album; imageName names an already uploaded image that starts it, or null. */
    boolean addContainer( String containerName, String imageName );

    /** Delete an album. */
    boolean removeContainer( String containerName );

    /** The absolute local paths of the images in an album. */
    List<String> getImageNamesInContainer( String containerName );

    List<String> getImageNamesByTags( String tag );

    List<String> getTagsOnImage( String imageName );

    /** The local file of an image named by a path that contains the service's name. */
    File getImageFileByName( String imageName );

    /** The service's name followed by the part of the path after it. */
    String getLogicalName( String physicalName );

    /** Refresh the albums and images known from the service. */
    void synchronize( boolean forceRefresh );

    /** Bring one image's local file up to date. */
    void synchronize( String imageName );

    /** Queue a synchronization of the whole service into its folder. */
    void createFullSynchronizationTask( boolean shallow );

    /** Queue a synchronization of one image at a priority. */
    void createSynchronizationTask( String imageName, int priority );

    /** Stop mirroring the service: its folder is deleted or archived. */
    boolean remove( boolean delete );
}
/* vim:set et sw=4 ts=4: */
