// Stands in for the Restlet 1.1 API class com.noelios.restlet.local.DirectoryResource.
package com.noelios.restlet.local;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.restlet.Application;
import org.restlet.Directory;
import org.restlet.data.LocalReference;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.ReferenceList;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.FileRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.restlet.service.MetadataService;

/**
 * The file (or folder) of a {@link Directory} that a request names: the directory's root
 * joined with the rest of the request's path. Files are served with the media type of their
 * extension (from the application's {@link MetadataService}).
 */
public class DirectoryResource extends Resource {

    private final Directory directory;
    private final File file;

    public DirectoryResource(Directory directory, Request request, Response response) throws IOException {
        super(directory.getContext(), request, response);
        this.directory = directory;
        final String root = Reference.decode(directory.getRootRef().getPath());
        // In this stub the request's file is read and written straight through java.io.File, from
        // the decoded root path and the rest of the request's path. The Restlet class instead
        // reaches the file through the context's client dispatcher and the file connector.
        this.file = new File(root + '/' + Reference.decode(request.getResourceRef().getRemainingPart()));
        setModifiable(directory.isModifiable());
    }

    public Directory getDirectory() {
        return directory;
    }

    /**
     * @return The file's representation; for a folder, its index file's or, if listing is
     * allowed, the directory's index variants; none for a missing file.
     */
    @Override
    public List<Variant> getVariants() {
        final List<Variant> variants = new ArrayList<Variant>();
        if (file.isFile())
            variants.add(representationOf(file));
        else if (file.isDirectory()) {
            final String index = directory.getIndexName();
            final File[] indexFiles = index == null ? null : file.listFiles(f -> f.isFile() && f.getName().startsWith(index + '.'));
            if (indexFiles != null && indexFiles.length > 0)
                variants.add(representationOf(indexFiles[0]));
            else if (directory.isListingAllowed())
                variants.addAll(directory.getIndexVariants(getListing()));
        }
        return variants;
    }

    @Override
    public Representation represent(Variant variant) throws ResourceException {
        return variant instanceof Representation ? (Representation) variant :
            directory.getIndexRepresentation(variant, getListing());
    }

    /**
     * Write the entity to the file: 201 when it is new, 204 when it is replaced; 403 for a file
     * outside the directory's root.
     */
    @Override
    public void storeRepresentation(Representation entity) throws ResourceException {
        final String root = Reference.decode(directory.getRootRef().getPath());
        if (!file.toPath().normalize().startsWith(new File(root).toPath().normalize()))
            throw new ResourceException(Status.CLIENT_ERROR_FORBIDDEN, '"' + file.getPath() + "\": outside the root");
        if (file.isDirectory())
            throw new ResourceException(Status.CLIENT_ERROR_CONFLICT, '"' + file.getPath() + "\" is a folder");
        final boolean existed = file.exists();
        final File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, '"' + parent.getPath() + "\": could not create");
        try (OutputStream out = new FileOutputStream(file)) {
            if (entity != null)
                entity.write(out);
        }
        catch (IOException e) {
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
        }
        getResponse().setStatus(existed ? Status.SUCCESS_NO_CONTENT : Status.SUCCESS_CREATED);
    }

    /**
     * Delete the file (or empty folder): 204.
     */
    @Override
    public void removeRepresentations() throws ResourceException {
        if (!file.exists())
            throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
        if (!file.delete())
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, '"' + file.getPath() + "\": could not delete");
        getResponse().setStatus(Status.SUCCESS_NO_CONTENT);
    }

    private ReferenceList getListing() {
        final ReferenceList list = new ReferenceList();
        list.setIdentifier(LocalReference.createFileReference(file));
        final File[] files = file.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files)
                list.add(LocalReference.createFileReference(f));
        }
        return list;
    }

    private static Representation representationOf(File file) {
        final Application app = Application.getCurrent();
        final MetadataService ms = app != null ? app.getMetadataService() : new MetadataService();
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        final MediaType type = dot < 0 ? null : ms.getMediaType(name.substring(dot + 1));
        return new FileRepresentation(file, type != null ? type : MediaType.APPLICATION_OCTET_STREAM, 0);
    }
}
