// Stands in for the Restlet 1.1 API class org.restlet.Directory.
package org.restlet;

import com.noelios.restlet.local.DirectoryResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.restlet.data.LocalReference;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.ReferenceList;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * Serves the files under a root "file:" URI, the rest of the request's path naming the file,
 * through a {@link DirectoryResource}: GET of files, of a folder's index file
 * ("&lt;index name&gt;.*") or, if listing is allowed, of the folder's listing; PUT and DELETE
 * when modifiable.
 */
public class Directory extends Finder {

    private Reference rootRef;
    private String indexName = "index";
    private boolean listingAllowed;
    private boolean modifiable;

    public Directory(Context context, String rootUri) {
        this(context, new LocalReference(rootUri));
    }

    public Directory(Context context, LocalReference rootLocalRef) {
        super(context);
        this.rootRef = rootLocalRef;
    }

    public Reference getRootRef() {
        return rootRef;
    }

    public void setRootRef(Reference rootRef) {
        this.rootRef = rootRef;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public boolean isListingAllowed() {
        return listingAllowed;
    }

    public void setListingAllowed(boolean listingAllowed) {
        this.listingAllowed = listingAllowed;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    @Override
    public Resource findTarget(Request request, Response response) {
        try {
            return new DirectoryResource(this, request, response);
        }
        catch (IOException e) {
            getLogger().log(Level.WARNING, "Unable to find the directory's resource", e);
            return null;
        }
    }

    /**
     * @return The variants of a folder's listing (a modifiable list): "text/uri-list".
     */
    public List<Variant> getIndexVariants(ReferenceList indexContent) {
        List<Variant> list = new ArrayList<Variant>();
        list.add(new Variant(MediaType.TEXT_URI_LIST));
        return list;
    }

    /**
     * @return A folder's listing in the given variant: the URIs of its files.
     */
    public Representation getIndexRepresentation(Variant variant, ReferenceList indexContent) {
        return new StringRepresentation(indexContent.getText(), MediaType.TEXT_URI_LIST);
    }
}
