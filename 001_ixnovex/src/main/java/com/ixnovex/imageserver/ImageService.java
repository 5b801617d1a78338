/*
 * Serves images over REST and keeps the state behind image editing. GET and POST both go through
 * handleGet. It either saves the edited image as JPEG, returns an auto-relight value, or asks
 * getImage for content. getImage returns one of four things: a tile of the current editing
 * context, XML geometry for a freshly rendered transform, the stored transform XML, or thumbnails
 * and previews backed by two on-disk JPEG caches. Static state is guarded by the
 * ImageService.class lock: the current EditingContext and a background "save image" whose tiles
 * are queued by a Swing idle timer. Each request stops that timer and the background work first
 * and restarts the timer at the end. saveImage reuses the background image when its transform
 * matches.
 */
package com.ixnovex.imageserver;

import com.ixnovex.image.ImageInfo;
import com.ixnovex.image.UnknownImageTypeException;
import com.ixnovex.image.metadata.ImageMetadata;
import com.ixnovex.image.processing.ImagePipeline;
import com.ixnovex.image.processing.Rendering;
import com.ixnovex.image.types.ImageType;
import com.ixnovex.image.types.JPEGFileReader;
import com.ixnovex.image.types.JPEGFileWriter;
import com.ixnovex.image.types.JPEGImageType;
import com.ixnovex.imageserver.util.JPEGOutputRepresentation;
import com.ixnovex.imageserver.util.PNGOutputRepresentation;
import com.ixnovex.jai.JAIContext;
import com.ixnovex.jai.utils.Functions;
import com.ixnovex.mediax.jai.JAI;
import com.ixnovex.mediax.jai.PlanarImage;
import com.ixnovex.mediax.jai.TileComputationListener;
import com.ixnovex.mediax.jai.TileRequest;
import com.ixnovex.mediax.jai.operator.TransposeType;
import com.ixnovex.platform.Platform;
import com.ixnovex.util.ApplicationInfo;
import com.ixnovex.util.Postponer;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.file.cache.FileCacheKeyProvider;
import com.ixnovex.util.file.cache.ObjectFileCache;
import com.ixnovex.util.file.filter.FileOnlyFilter;
import com.ixnovex.util.restlet.DTO;
import com.ixnovex.util.restlet.DTOEntity;
import com.ixnovex.util.restlet.DTORestlet;
import com.ixnovex.util.restlet.RestletUtil;
import com.ixnovex.util.restlet.XMLEntityParser;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Timer;

import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.FileRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;

public class ImageService extends DTORestlet {

    private static final boolean USE_JPEG_OUTPUT = true;

    /**
     * ImageDTO encodes information passed in from a RESTful request.
     *
     *   ?tileX=x&tileY=y&ID=n : Get rendered tile x, y of the editing context
     *                           with the given ID.
     *   ?scale=s : Render the transform at scale s.
     *   ?maxDimension=d : Get image at max size d.
     *
     * ImageTransform is encoded as the XML payload.
     */
    public static final class ImageDTO extends DTOEntity<ImageTransform> {

        /**
         * Names the editing context. Tile requests must match the current context's ID, "-1" asks
         * for the full rendering as a JPEG, and "0" asks for the transform stored with the image.
         */
        public String ID;

        /**
         * Tile column and row in the context rendering; only used when tileY and ID are also set.
         */
        public Integer tileX;
        public Integer tileY;

        /**
         * Negative reads up to 8192 pixels uncached; values up to 320 use the thumbnail cache;
         * larger values use the 2048 preview cache.
         */
        public Integer maxDimension;

        /**
         * Fit box for transform renders without a scale; both must be set when the transform has
         * no crop rectangle, since Math.max unboxes them.
         */
        public Integer maxWidth;
        public Integer maxHeight;

        /**
         * When present, the transform is rendered at this scale instead of fitting maxWidth by
         * maxHeight.
         */
        public Float scale;

        /**
         * saveFile is checked before autoRelight, and both before any getImage work in handleGet.
         */
        public Boolean saveFile;
        public Boolean autoRelight;

        /**
         * Asks for the embedded thumbnail when the thumbnail cache has no file yet; the reply then
         * carries cheapThumb true.
         */
        public Boolean cheap;

        /**
         * The XML entity is parsed into an ImageTransform with an XStream that knows the
         * ImageTransform aliases.
         */
        ImageDTO(Request request) throws ResourceException {
            super(request, false, new XMLEntityParser<ImageTransform>(newXStream()));
        }

        /**
         * A fresh XStream per DTO; the same aliases are added wherever transforms are written, so
         * the XML round-trips.
         */
        private static XStream newXStream() {
            XStream xs = new XStream(new DomDriver());
            ImageTransform.addXStreamAliases(xs);
            return xs;
        }
    }

    /**
     * Lets handleGet read the cheap flag without knowing which output class produced the reply.
     */
    private interface CheapRepresentation {
        boolean isCheap();
    }

    /**
     * JPEG reply that also records whether the pixels came from an embedded thumbnail rather than
     * a full decode.
     */
    private static class CheapJPEGOutputRepresentation extends JPEGOutputRepresentation implements CheapRepresentation {
        private final boolean cheap;
        public CheapJPEGOutputRepresentation(RenderedImage image,
                                             ImageMetadata metadata,
                                             JPEGImageType.ExportOptions options,
                                             byte[] lznDoc,
                                             boolean cheap) {
            super(image, metadata, options, lznDoc);
            this.cheap = cheap;
        }

        @Override
        public boolean isCheap() {
            return cheap;
        }
    }

    /**
     * PNG counterpart of the cheap-aware JPEG reply.
     */
    private static class CheapPNGOutputRepresentation extends PNGOutputRepresentation implements CheapRepresentation {
        private final boolean cheap;
        public CheapPNGOutputRepresentation(RenderedImage image, boolean cheap) {
            super(image);
            this.cheap = cheap;
        }

        @Override
        public boolean isCheap() {
            return cheap;
        }
    }
    
    /**
     * Anything other than GET or POST is refused with 405.
     */
    @Override
	protected void handle(Request request, DTO dto, Response response)
			throws ResourceException {
		Method method = request.getMethod();
		if (method.equals(Method.GET)) {
			handleGet(request, dto, response);
		} else if (method.equals(Method.POST)) {
			handlePost(request, dto, response);
		}  else {
			throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * Every DTO is an ImageDTO, which is what the casts in handleGet rely on.
	 */
	@Override
	protected DTO newDTO(Request request) throws ResourceException {
		return new ImageDTO(request);
	}

    /**
     * Key is the absolute path plus cache size, e.g. "/p/a.jpg_thumbnail_image_320", so thumbnail
     * and preview entries for one file never share a key.
     */
    private static final class JPEGThumbCacheKeyProvider implements FileCacheKeyProvider {
        @Override
        public String getKeyFor(File file) {
            StringBuilder sb = new StringBuilder();
            sb.append(file.getAbsolutePath());
            sb.append("_thumbnail_image_");
            sb.append(THUMB_CACHE_IMAGE_SIZE);
            return sb.toString();
        }

    }

    /**
     * Same scheme with the preview size, e.g. "/p/a.jpg_preview_image_2048".
     */
    private static final class JPEGPreviewCacheKeyProvider implements FileCacheKeyProvider {
        @Override
        public String getKeyFor(File file) {
            StringBuilder sb = new StringBuilder();
            sb.append(file.getAbsolutePath());
            sb.append("_preview_image_");
            sb.append(PREVIEW_CACHE_IMAGE_SIZE);
            return sb.toString();
        }

    }

    /**
     * Listen for inactivity in LCServer so background hinting can be done.
     */
    private static Timer idleTimer = new Timer(1000, new ActionListener() {
        // Time of the last forced GC, starting at 0 so the first tick collects.
        private long lastGcTime = 0;
        // Runs on the Swing event thread about once a second. Background save-image tiles are
        // queued only while no TCL.getTile call is waiting. Ticks are about a second apart, so the
        // 10 ms gap has passed and System.gc() runs on nearly every tick.
        public void actionPerformed(ActionEvent e) {
            if (! TCL.busy()) {
                ImageService.startSaveImageRendering();
            }
            if(System.currentTimeMillis() - lastGcTime > 10) {
                System.gc();
                lastGcTime = System.currentTimeMillis();
            }
        }
    });

    /**
     * The idle timer and background save-image work are stopped before anything else, so the
     * request's own tile work does not compete with hinting. If an exception leaves this method,
     * the restart at the end is skipped and the timer stays stopped until a later request
     * completes.
     */
    private void handleGet(Request request, DTO dto, Response response) throws ResourceException {

        // Stop saveImage hinting on the image as LCServer is busy with this
        // request.  It will be started again after idleTimer idles.
        synchronized (idleTimer) {
            if (idleTimer.isRunning()) {
                idleTimer.stop();
            }
            // Cancels queued background tiles but keeps the save image so hinting can resume
            // later.
            stopSaveImageRendering();
        }

        try {
			// Get the unique file of this image service.
			File imageFile = 
                RestletUtil.getExistingFileOf(request, FileOnlyFilter.INSTANCE);
			
			// Requires a valid image type.
			ImageType t = ImageType.determineTypeByExtensionOf(imageFile);
			// The type comes from the file extension alone; an unknown extension gets 415.
			if (t == null) {
				throw new ResourceException(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, "Unknown image type");
			}

			// Now what to do.
            ImageDTO imageDTO = (ImageDTO) dto;
            // A successful save has no body, so 204 is returned.
            if (imageDTO != null && imageDTO.saveFile != null && imageDTO.saveFile) {
                saveImage(imageFile, imageDTO);
                response.setStatus(Status.SUCCESS_NO_CONTENT);
            } else if (imageDTO != null && imageDTO.autoRelight != null && imageDTO.autoRelight) {
                // Decodes the source at the 2048 preview size and returns the relight parameter
                // truncated to an integer, e.g. 37.8 becomes "37".
                long time = System.currentTimeMillis();
                ImageInfo imageInfo = ImageInfo.getInstanceFor(imageFile);
                PlanarImage image = PlanarImage.wrapRenderedImage(readImage(ImageTransform.getSourceFile(imageInfo), PREVIEW_CACHE_IMAGE_SIZE));
                double relight = ImagePipeline.autoRelightParam(image);
            	Representation rep = new StringRepresentation(Integer.toString((int)relight), 
                         MediaType.APPLICATION_XML);
           		response.setEntity(rep);
                System.out.println("Auto Relight execution time: " + (System.currentTimeMillis() - time));
            } else {
                // A null result means nothing could be decoded, and the body becomes the text "no
                // original".
                Representation rep = getImage(imageFile, t, (ImageDTO) dto);
                if (rep == null) {
                    response.setEntity("no original");
                } else {
                    response.setEntity(rep);
                }
                // Only a cheap-aware reply whose flag is set sends cheapThumb true; tiles, XML and
                // cached files all send false.
                if (rep instanceof CheapRepresentation && ((CheapRepresentation)rep).isCheap()) {
                    RestletUtil.setHeaderValue(response, "cheapThumb", "true");
                } else {
                    RestletUtil.setHeaderValue(response, "cheapThumb", "false");
                }
            }
		} catch (ResourceException e) {
			// ResourceExceptions keep their status; any other Throwable, Errors included, becomes
			// 500.
			throw e;
		} catch (Throwable t) {
            t.printStackTrace();
			throw new ResourceException(Status.SERVER_ERROR_INTERNAL, t);
		}

        // Start the idle timer.
        synchronized (idleTimer) {
            idleTimer.start();
        }
    }

    /**
     * POST behaves exactly like GET; the transform travels as the XML entity in both.
     */
    private void handlePost(Request request, DTO dto, Response response) throws ResourceException {
		handleGet(request, dto, response);
	}

    /**
     * Live tile request for the background save image; saveImage reads the image back through it.
     */
    private static TileRequest saveImageTileRequest = null;
    /**
     * Rendering built for the last scheduled transform, or null after cancelSaveImage.
     */
    private static PlanarImage saveImage = null;
    /**
     * Transform that saveImage was built from; compared with equals to decide reuse.
     */
    private static ImageTransform saveImageTransform = null;
    /**
     * Set while tiles are queued, so startSaveImageRendering does not queue them twice.
     */
    private static boolean saveImageRendering = false;
    
    /**
     * Builds a saveImage to be hinted on, computed in the background to prepare
     * the first image paint for image saving.
     */
    private static PlanarImage buildSaveImage(File imageFile, ImageTransform transform) {
        // A non-empty sourcePath is resolved against the image file's folder; null or empty means
        // the image file itself.
        File sourceFile = transform.sourcePath != null && ! transform.sourcePath.equals("") ? 
                          new File(imageFile.getParent(), transform.sourcePath) :
                          imageFile;

        // Fall back to the image file if the source file doesn't exist.
        if (!sourceFile.exists()) {
            // A missing source falls back to the requested image rather than failing the render.
            System.err.println("Trying to open inexistent file: " + sourceFile.getName());
            sourceFile = imageFile;
        }

        // Renders the transform to fit within 2048 by 2048 in sRGB.
        ImagePipeline pipeline = new ImagePipeline();
        PlanarImage image = 
            pipeline.render(sourceFile, transform, JAIContext.sRGBColorSpace, PREVIEW_CACHE_IMAGE_SIZE, PREVIEW_CACHE_IMAGE_SIZE);

        // Same persistent-cache property that readAndCacheImage puts on its decoded images.
        image.setProperty("LCPersistentCache", Boolean.TRUE);
        return image;
    }

    /**
     * Queues every tile in the image bounds; it does nothing without a save image or while tiles
     * are already queued.
     */
    private synchronized static void startSaveImageRendering() {
        if (saveImage != null && ! saveImageRendering) {
            saveImageTileRequest = saveImage.queueTiles(saveImage.getTileIndices(saveImage.getBounds()));
            saveImageRendering = true;
        }
    }

    /**
     * Cancels the queued tiles and keeps saveImage and its transform, so the next idle tick can
     * queue them again.
     */
    private synchronized static void stopSaveImageRendering() {
        if (saveImageTileRequest != null) {
            saveImageTileRequest.cancelTiles(saveImageTileRequest.getTileIndices());
            saveImageRendering = false;
        }
    }

    /**
     * Null transforms and a transform equal to the current one are ignored, so repeated renders of
     * one edit keep the same background image.
     */
    private static synchronized void scheduleSaveImage(File imageFile, ImageTransform transform) {
        if (! transform.nullTransform() && ! transform.equals(saveImageTransform)) {
            cancelSaveImage();
            saveImage = buildSaveImage(imageFile, transform);
            saveImageTransform = transform;
        }
    }

    /**
     * Disposes the image and resets all four save-image fields together, so
     * startSaveImageRendering cannot queue a disposed image.
     */
    private static synchronized void cancelSaveImage() {
        if (saveImage != null) {
            stopSaveImageRendering();
            saveImage.dispose();
            saveImage = null;
            saveImageTileRequest = null;
            saveImageRendering = false;
            saveImageTransform = null;
        }
    }

    /**
     * Saves the image with its transform to disk.  Uses a saveImage that is
     * already being rendered, if any, instead of rebuilding a brand new image.
     */
    private static void saveImage(File imageFile, ImageDTO imageDTO) throws IOException, ResourceException, UnknownImageTypeException {

        // Postpone uninterruptible jobs.
        try {
            // Paired with Postponer.proceed in the finally block, so other work resumes even when
            // saving fails.
            Postponer.postpone();

            long time = System.currentTimeMillis();
            System.out.println("Entering save operation");

            // Handle special permissions.
            File folder = imageFile.getParentFile();
            // The folder is resolved through the platform first; an unwritable folder gets 423
            // with the folder name.
            folder = Platform.getPlatform().resolveSpecialFile(folder);
            if (! FileUtil.canWrite(folder)) {
                throw new ResourceException(Status.CLIENT_ERROR_LOCKED, folder.getName());
            }

            // Load the image, or use a saveImage, to render full-size.
            ImageTransform transform = imageDTO.entity;

            PlanarImage image = null;
            // Reuse needs both a live tile request and an equal transform; otherwise the image is
            // rebuilt.
            synchronized (ImageService.class) {
                if (saveImageTileRequest != null && transform.equals(saveImageTransform)) {
                    image = saveImageTileRequest.getImage();
                }
            }

            if (image == null) {
                image = buildSaveImage(imageFile, transform);
            }

            // Find the file to save to.
            File dir = imageFile.getParentFile();
            String fileName = imageFile.getName();
            // sourcePath must be non-null here. If it ends with the image's own name, that image
            // is the original and the result goes to a sibling JPEG, e.g. "IMG_1.tif" becomes
            // "IMG_1" plus the edit suffix plus ".jpg". Otherwise the requested file is
            // overwritten.
            File newFile = transform.sourcePath.endsWith(fileName) ? 
                            new File(dir, fileName.substring(0, fileName.lastIndexOf('.')) + ApplicationInfo.getEditFileSuffix() + ".jpg") :
                            imageFile;

            // Save!
            // Get the auxiliary data components (metadata and transform).
            // Save the image to a temp file so that we don't destroy the
            // original if something goes wrong.
            File tmpFile = File.createTempFile("AUTMP", ".aut", dir);
            // Metadata is taken from the requested image file, not from the resolved source.
            ImageInfo imageInfo = ImageInfo.getInstanceFor(imageFile);

			// The transform is serialized as UTF-8 XML and embedded in the JPEG beside the
			// metadata, so the edit can be read back later.
			XStream xs = new XStream(new DomDriver());
			ImageTransform.addXStreamAliases(xs);
            JPEGImageType.ExportOptions options = JPEGImageType.INSTANCE.newExportOptions(tmpFile);
            JPEGImageType.putImageToFile(tmpFile, image, imageInfo.getMetadata(), options, xs.toXML(transform).getBytes("UTF-8"), null);
            // The target is replaced only after the temp file in the same folder is fully written.
            FileUtil.rename(tmpFile, newFile);

            System.out.println("Done with saving: " + (System.currentTimeMillis() - time) + "ms");
        } finally {
            Postponer.proceed();
        }
    }

    /**
     * Decodes without a cache, without the thumbnail shortcut and into the system color space.
     */
    private static RenderedImage readImage(File imageFile, int maxSize)
        throws Exception
    {
        return readAndCacheImage(imageFile, maxSize, null, false, false);
    }

    /**
     * Overload that converts into the system color space rather than sRGB.
     */
    private static RenderedImage readAndCacheImage(File imageFile, int maxSize,
                                                   ObjectFileCache<RenderedImage> fileCache, Boolean cheap)
        throws Exception
    {
        return readAndCacheImage(imageFile, maxSize, fileCache, false, cheap);
    }

    /**
     * With cheap set, it first tries the embedded thumbnail, applying the orientation correction
     * and color conversion, and swallows any failure. Otherwise, or when that yields nothing, it
     * fully decodes to maxSize, scales, rotates, converts the color and reduces the depth to 8
     * bits, then writes the result to fileCache if one is given. It returns null only when the
     * full decode returns null.
     */
    private static RenderedImage readAndCacheImage(File imageFile, int maxSize,
                                                   ObjectFileCache<RenderedImage> fileCache,
                                                   boolean sRGB,
                                                   Boolean cheap)
        throws Exception
    {
        ImageInfo imageInfo = ImageInfo.getInstanceFor(imageFile);
        ImageMetadata metadata = imageInfo.getMetadata();

        // Null when the orientation needs no correction.
        TransposeType transpose = metadata.getOrientation().getCorrection();

        RenderedImage image = null;
        if (cheap != null && cheap) {
            try {
                image = imageInfo.getThumbnailImage();
                if (image != null) {
                    if (transpose != null) {
                        ParameterBlock params = new ParameterBlock();
                        params.addSource(image);
                        params.add(transpose);
                        image = JAI.create("Transpose", params, null);
                    }
                    image = Functions.toColorSpace(image, sRGB ? JAIContext.sRGBColorSpace : JAIContext.systemColorSpace, null);
                }
            } catch (Exception e) {

            }
        }
        if (image == null) {
            if (cheap != null) {
                // Only the local parameter changes; callers learn that a full decode ran by
                // checking the cache afterwards.
                cheap = false;
            }
            // Decodes at maxSize; Rendering.scaleAndAdjustImage then applies the orientation
            // correction as well.
            image = imageInfo.getImage(null, maxSize);
            if (image == null) {
                return null;
            }

            image = Rendering.scaleAndAdjustImage(image, maxSize, transpose);

            image = Functions.toColorSpace(image, sRGB ? JAIContext.sRGBColorSpace : JAIContext.systemColorSpace, null);
            // Sample types other than bytes are reduced to 8 bits, the depth JPEG output stores.
            if (image.getSampleModel().getDataType() != DataBuffer.TYPE_BYTE) {
                image = Functions.fromUShortToByte(image, null);
            }
            if (image instanceof PlanarImage) {
                ((PlanarImage)image).setProperty("LCPersistentCache", Boolean.TRUE);
            }
            // Only full decodes reach the cache; embedded thumbnails are never written to it.
            if (fileCache != null) {
                fileCache.writeForFile(imageFile, image);
            }
        }

        return image;
    }

    /**
     * XStream turns these field names into XML element names, so renaming a field changes the
     * reply format.
     */
    static class ImageGeometry {
        String ID;
        Rectangle Bounds;
        Float scale;
        ImageTransform transform;
    }

    /**
     * The XML carries the context ID that later tile requests must echo, plus the rendering bounds
     * and the scale the pipeline chose.
     */
    private static String toImageGeometry(PlanarImage image, ImageTransform transform,
                                          float scale, String ID) {
        ImageGeometry imageGeometry = new ImageGeometry();

        imageGeometry.ID = ID;
        imageGeometry.Bounds = image.getBounds();
        imageGeometry.scale = scale;
        imageGeometry.transform = transform;

		XStream xstream = new XStream();
		xstream.alias("ImageGeometry", ImageGeometry.class);
		ImageTransform.addXStreamAliases(xstream);
        return xstream.toXML(imageGeometry);
    }

    /**
     * The single current editing session; tiles are cut from its rendering.
     */
    static class EditingContext {
        String ID;
        File file;
        ImageTransform transform;
        float scale;
        ImagePipeline pipeline;
        PlanarImage rendering;
    }

    /**
     * Clears both rendering caches and drops the context, so tile requests carrying the old ID are
     * rejected as stale.
     */
    private static void wipeEditContext() {
        Rendering.clearCaches();
        ImagePipeline.clearCaches();
        context = null;
    }

    /**
     * Read once per request in getImage and written under the ImageService.class lock.
     */
    private volatile static EditingContext context = null;
    /**
     * Incremented before use, so context IDs run "1", "2" and so on, never colliding with "0" or
     * "-1".
     */
    private volatile static long IDCounter = 0;

    /**
     * Largest requested size served from the thumbnail cache; also the limit for the render
     * shortcut.
     */
    private static final int THUMB_CACHE_IMAGE_SIZE = 320;
    /**
     * Preview cache size and the fit box for the background save image.
     */
    private static final int PREVIEW_CACHE_IMAGE_SIZE = 2048;
    /**
     * JPEG quality used when writing both caches.
     */
    private static final int CACHE_IMAGE_QUALITY = 85;

    /**
     * Both caches share one reader and writer and differ only in key provider.
     */
    private static final ObjectFileCache<RenderedImage> m_jpegThumbCache;
    private static final ObjectFileCache<RenderedImage> m_jpegPreviewCache;

    static {
        // Cache JPEGs are written without an embedded color profile.
        JPEGImageType.ExportOptions options = JPEGImageType.INSTANCE.newExportOptions(null);
        options.colorProfile.setValue(null);
        options.quality.setValue(CACHE_IMAGE_QUALITY);
        JPEGFileReader jpegReader = new JPEGFileReader();
        JPEGFileWriter jpegWriter = new JPEGFileWriter(options);
        m_jpegThumbCache = new ObjectFileCache<RenderedImage>(new JPEGThumbCacheKeyProvider(), jpegReader, jpegWriter);
        m_jpegPreviewCache = new ObjectFileCache<RenderedImage>(new JPEGPreviewCacheKeyProvider(), jpegReader, jpegWriter);
    }

    /**
     * Blocks a request thread until one tile is computed, cancelled or failed. The static
     * pendingTasks counts calls still waiting, and the idle timer reads it through busy().
     */
    private static class TCL implements TileComputationListener {

	/**
	 * Coordinates of the awaited tile; events for other tiles of the same image are ignored.
	 */
	private int tileX = -1, tileY = -1;
	private Raster tile = null;
    /**
     * Shared across instances and changed under the TCL.class lock.
     */
    private static int pendingTasks = 0;

    public static boolean busy() {
        return pendingTasks > 0;
    }

	public TCL() {
	}

	/**
	 * Stores the raster and wakes getTile only for the awaited tile.
	 */
	public synchronized void tileComputed(Object eventSource,
					      TileRequest[] requests,
					      PlanarImage image, int tX, int tY, 
					      Raster t) {
	    if (this.tileX == tX && this.tileY == tY) {
		tile = t;
		notifyAll();
	    }
	}

	/**
	 * A cancelled tile leaves the result null, which getImage reports as "Bad tile".
	 */
	public synchronized void tileCancelled(Object eventSource,
					       TileRequest[] requests,
					       PlanarImage image, int tX, int tY) {
	    if (this.tileX == tX && this.tileY == tY) {
		tile = null;
		notifyAll();
	    }
	}

	/**
	 * A failed computation also leaves the result null, so failures reach the client as "Bad
	 * tile".
	 */
	public synchronized void tileComputationFailure(Object eventSource,
					       TileRequest[] requests,
					       PlanarImage image, int tX, int tY,
					       Throwable situation) {
	    if (this.tileX == tX && this.tileY == tY) {
		tile = null;
		notifyAll();
	    }
	}

	/**
	 * Because this method holds the monitor until wait() and the callbacks need the same monitor,
	 * no notification is lost between queueTiles and wait. An interrupt returns whatever tile is
	 * stored, possibly null.
	 */
	public synchronized Raster getTile(PlanarImage image, int tX, int tY) {
        synchronized(TCL.class) {
            pendingTasks++;
        }
        this.tileX = tX;
		this.tileY = tY;
		this.tile = null;

		image.addTileComputationListener(this);
            TileRequest tr = image.queueTiles(new Point[] { new Point(tX, tY) });
		int tileStatus = tr.getTileStatus(tX, tY);
		// A tile already computed is read directly, because no event would arrive to end a wait.
		if (tileStatus != TileRequest.TILE_STATUS_COMPUTED) {
		    try {
			wait();
		    } catch (InterruptedException e) {
		    }
        } else {
		    tile = image.getTile(tX, tY);
        }

		// The listener is removed and the counter lowered on both paths before the tile is
		// returned.
		image.removeTileComputationListener(this);
        synchronized(TCL.class) {
            pendingTasks--;
        }
		return tile;
	}
    }

    /**
     * Only the file name of sourcePath is kept and looked up beside the image. For example,
     * "raw/IMG_1.CR2" with "/p/IMG_1_e.jpg" gives "/p/IMG_1.CR2" if that exists, else the image
     * file itself.
     */
    public static File sourceFile(File imageFile, ImageTransform transform) {
        if (transform.sourcePath != null && ! transform.sourcePath.equals("")) {
            String sourceFileName = new File(transform.sourcePath).getName();
            String directory = imageFile.getParent();
            File sourceFile = new File(directory, sourceFileName);

            if (sourceFile.exists()) {
                imageFile = sourceFile;
            } else {
                transform = new ImageTransform();
                transform.sourcePath = imageFile.getName();
            }
        }

        return imageFile;
    }

    /**
     * Checks run in order: tile request, transform entity, ID "0", maxDimension. A null DTO or one
     * matching none of these gets 500.
     */
    private Representation getImage(File imageFile, ImageType t, ImageDTO dto) throws ResourceException {

        if (dto != null) {
          // The volatile context is read once, so the checks and the tile fetch see the same
          // context.
          EditingContext currentContext = context;
            if (dto.tileX != null && dto.tileY != null && dto.ID != null) {
                // Tiles are only served from the current context; a changed ID means the client
                // holds an outdated geometry.
                if (currentContext == null || currentContext.rendering == null || ! currentContext.ID.equals(dto.ID)) {
                    throw new ResourceException(Status.SERVER_ERROR_INTERNAL, "Stale tile request.");
                }
                TCL tcl = new TCL();
                Raster tile = tcl.getTile(currentContext.rendering, dto.tileX, dto.tileY);
                if (tile != null) {
                    // The tile is moved to origin 0,0, as a BufferedImage needs.
                    tile = tile.createTranslatedChild(0, 0);
                    BufferedImage bufferedImage =
                        new BufferedImage(currentContext.rendering.getColorModel(), (WritableRaster) tile, false, null);
    
                    return new JPEGOutputRepresentation(bufferedImage, null, null, null);
                } else {
                    throw new ResourceException(Status.SERVER_ERROR_INTERNAL, "Bad tile");
                }
            } else if (dto.entity != null) {

                // Rendering, context replacement and save-image scheduling happen under one lock,
                // so they stay consistent with saveImage.
                synchronized (ImageService.class) {

                    PlanarImage rendering;
                    float scale = 1.0f;
                    ImageTransform transform = dto.entity;

                    // Find the real image to render.
                    imageFile = sourceFile(imageFile, transform);

                    ImagePipeline pipeline = new ImagePipeline();
                    try {
                        if (dto.scale != null) {
                            rendering = pipeline.render(imageFile, transform,
                                JAIContext.systemColorSpace, dto.scale);
                        } else {
                            PlanarImage image = null;
                            // Without a crop, a fit box of at most 320, e.g. 300 by 200, is fed
                            // from the thumbnail cache or a direct read. Otherwise image stays
                            // null and the pipeline decodes by itself.
                            if (transform.cropRectangle == null) {
                                int imageSize = Math.max(dto.maxWidth, dto.maxHeight);
                                if (imageSize <= THUMB_CACHE_IMAGE_SIZE) {
                                    File file = m_jpegThumbCache.getFileFor(imageFile);
                                    if (file != null) {
                                        image = JPEGImageType.getImageFromFile(file, JAIContext.systemColorSpace, imageSize);
                                    } else {
                                        image = PlanarImage.wrapRenderedImage(readImage(imageFile, imageSize));
                                    }
                                }
                            } else {
                                System.out.println("Cannot shotrcut rendering, crop rectangle: " + transform.cropRectangle);
                            }
                            rendering = pipeline.render(imageFile, image, transform,
                                JAIContext.systemColorSpace, dto.maxWidth, dto.maxHeight);
                        }
                        // Records the scale the pipeline chose, which the geometry XML reports.
                        scale = pipeline.scale;
                    } catch (Exception e) {
                        // Any exception or error during rendering becomes a "<Broken/>" XML reply
                        // instead of a server error.
                        rendering = null;
                    } catch (Error e) {
                        rendering = null;
                    }
                    if (rendering == null) {
                        return new StringRepresentation("<Broken/>", MediaType.APPLICATION_XML);
                    }

                    // Flush undecoded pixels on full-sized conversions.
                    if (dto.ID != null && dto.ID.equals("-1")) {
                        if (rendering.getNumXTiles() == 1 && rendering.getNumYTiles() == 1) {
                            TCL tcl = new TCL();
                            tcl.getTile(rendering, 0, 0);
                        }
                        return new JPEGOutputRepresentation(rendering, null, null, null);
                    }

                    // Create a new context if needed.
                    if (currentContext == null || rendering != currentContext.rendering) {
                        currentContext = new EditingContext();
                        currentContext.file = imageFile;
                        currentContext.transform = transform;
                        currentContext.rendering = rendering;
                        currentContext.scale = scale;
                        currentContext.ID = Long.toString(++IDCounter);
                        context = currentContext;
                    }

                    // Start an image render task.
                    scheduleSaveImage(imageFile, transform);

                    String xml = toImageGeometry(rendering, transform, scale, currentContext.ID);
                    return new StringRepresentation(xml, MediaType.APPLICATION_XML);
                }

            } else if (dto.ID != null && dto.ID.equals("0")) {

                synchronized (ImageService.class) {
                    ImageInfo imageInfo = ImageInfo.getInstanceFor(imageFile);

                    try {
                        String transformXML = ImageTransform.getImageTransform(imageInfo);
                        return new StringRepresentation(transformXML, MediaType.APPLICATION_XML);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
                    }
                }
            } else if (dto.maxDimension != null) {
                synchronized (ImageService.class) {
                    // Cancel save image tile request that may be in flight and
                    // destroy the last editing context.  Everything will be
                    // cleaned up before this request is handled.
                    cancelSaveImage();
                    wipeEditContext();

                    // Handle non-edit context requests.
                    try {
                        long startTime = System.currentTimeMillis();
                        RenderedImage image;
                        Boolean cheap = false;
                        // A negative size means a near-full-size decode, capped at 8192 and never
                        // cached.
                        if (dto.maxDimension < 0) {
                            image = readImage(imageFile, 8192);
                        }
                        else {
                            final int size;
                            final ObjectFileCache<RenderedImage> fileCache;
                            // e.g. maxDimension 200 uses the 320 thumbnail cache; 1000 uses the
                            // 2048 preview cache.
                            if (dto.maxDimension > THUMB_CACHE_IMAGE_SIZE) {
                                size = PREVIEW_CACHE_IMAGE_SIZE;
                                fileCache = m_jpegPreviewCache;
                            } else {
                                size = THUMB_CACHE_IMAGE_SIZE;
                                fileCache = m_jpegThumbCache;
                            }
                            if (size <= THUMB_CACHE_IMAGE_SIZE) {
                                File file = fileCache.getFileFor(imageFile);
                                if (file != null) {
                                    cheap = false;
                                    // A cached thumbnail is sent as the stored file with a
                                    // time-to-live of 3600 seconds.
                                    return new FileRepresentation(file, MediaType.IMAGE_JPEG, 3600);
                                } else {
                                    // The thumbnail is served at the 320 cache size, not rescaled
                                    // to maxDimension.
                                    cheap = dto.cheap != null && dto.cheap;
                                    image = readAndCacheImage(imageFile, size, fileCache, cheap);
                                    // A full-quality read in place of a cheap one is cached.
                                    cheap = cheap && fileCache.getFileFor(imageFile) == null;
                                    long endTime = System.currentTimeMillis();
                                    System.err.println("Thumb Total Time: "+(endTime-startTime));
                                }
                            }
                            else {
                                cheap = false;
                                File file = fileCache.getFileFor(imageFile);
                                if (file != null) {
                                    return new FileRepresentation(file, MediaType.IMAGE_JPEG, 3600);
                                }
                                else {
                                    final ImageInfo imageInfo = ImageInfo.getInstanceFor(imageFile);
                                    final ImageMetadata metadata = imageInfo.getMetadata();
                                    // Originals within 2048 on both sides are decoded straight at
                                    // maxDimension and not cached.
                                    if (metadata.getImageWidth() <= size && metadata.getImageHeight() <= size) {
                                        image = readImage(imageFile, dto.maxDimension);
                                    }
                                    else {
                                        // A cache read comes first; only on a miss is the original
                                        // decoded and written to the cache.
                                        image = fileCache.readForFile(imageFile);
                                        if (image == null) {
                                            image = readAndCacheImage(imageFile, size, fileCache, false);
                                        }
                                        long endTime = System.currentTimeMillis();
                                        System.err.println("Preview Total Time: "+(endTime-startTime));

                                        // When the cache now holds the file, that file is sent as
                                        // is, even though maxDimension may be smaller than 2048.
                                        file = fileCache.getFileFor(imageFile);
                                        if (file != null) {
                                            return new FileRepresentation(file, MediaType.IMAGE_JPEG, 3600);
                                        }

                                        // The orientation was already corrected when the preview
                                        // was made, so no transpose is passed here.
                                        image = Rendering.scaleAndAdjustImage(image, dto.maxDimension, null);
                                    }
                                }
                            }
                        }
                        // The cheap flag travels with the reply, so handleGet can set the
                        // cheapThumb header.
                        return new CheapJPEGOutputRepresentation(image, null, null, null, cheap);
                    } catch (Throwable e) {
                        System.err.println("No luck getting image " + imageFile.getName());
                        e.printStackTrace();
                        throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
                    }
                }
            }
        }

        // Reached for a null DTO or one whose fields match no request form.
        throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
    }

    /**
     * One pending cache write: the image, the cache to write it into and the file it belongs to.
     */
    private static class CacheEntry {
        final RenderedImage image;
        final ObjectFileCache<RenderedImage> fileCache;
        final File imageFile;

        public CacheEntry(RenderedImage image,
                          ObjectFileCache<RenderedImage> fileCache, File imageFile) {
            this.image = image;
            this.fileCache = fileCache;
            this.imageFile = imageFile;
        }
    }

    /**
     * Writes cache entries on its own thread, which starts as soon as the object is built.
     */
    private static class CacheSerializer extends Thread {
        private List<CacheEntry> queue = new LinkedList<CacheEntry>();

        CacheSerializer() {
            start();
        }

        /**
         * Adds an entry and wakes the writer without waiting for the write.
         */
        public void enqueue(RenderedImage image,
                            ObjectFileCache<RenderedImage> fileCache, File file) {
            synchronized (queue) {
                queue.add(new CacheEntry(image, fileCache, file));
                queue.notifyAll();
            }
        }

        @Override
        public void run() {
            // isAlive is true for the running thread itself, so the loop does not exit on its own.
            while (isAlive()) {
                synchronized (queue) {
                    try {
                        // Wakes on enqueue or after 300 ms. Each queued entry is written while the
                        // queue lock is held, so enqueue blocks during writes.
                        queue.wait(300);
                        while(queue.size() > 0) {
                            CacheEntry entry = queue.remove(0);
                            entry.fileCache.writeForFile(entry.imageFile, entry.image);
                        }
                    } catch (InterruptedException e) {

                    }
                }
            }
        }
    }

}
