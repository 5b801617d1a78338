package com.ixnovex.image;

import com.ixnovex.mediax.jai.PlanarImage;

import java.awt.geom.Rectangle2D;
import java.awt.image.Raster;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Finds faces, with OpenCV's Haar cascade for frontal faces (from the opencv-data package),
 * and red pupils in the eye band of those faces.
 */
public class FaceDetection {

    private static final String FACE_CASCADE =
        "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";

    private static CascadeClassifier faceClassifier;

    /** The detector, loaded the first time; null if the cascade file is missing. */
    private static synchronized CascadeClassifier faceClassifier() {
        if (faceClassifier == null && new File(FACE_CASCADE).exists()) {
            nu.pattern.OpenCV.loadLocally();
            faceClassifier = new CascadeClassifier(FACE_CASCADE);
        }
        if (faceClassifier == null)
            System.err.println("No face detection: " + FACE_CASCADE + " is missing");
        return faceClassifier;
    }

    /**
     * The faces in the image, largest first, each as {center x, center y, width, angle} in
     * pixels (angle 0: upright faces are found); null if faces can't be looked for.
     */
    public static float[][] findFacesIn(PlanarImage image) {
        Rect[] faces = faces(rgb(image), image.getWidth(), image.getHeight());
        if (faces == null)
            return null;
        float[][] result = new float[faces.length][];
        for (int i = 0; i < faces.length; i++)
            result[i] = new float[] {faces[i].x + faces[i].width / 2f, faces[i].y + faces[i].height / 2f, faces[i].width, 0};
        return result;
    }

    /**
     * The red pupils in the image's faces: in the band of each face where the eyes are, the
     * round patches of pixels whose red is over twice their green and blue, sized like pupils;
     * bounding boxes in pixels, at most two a face. Null if faces can't be looked for.
     */
    public static Rectangle2D.Float[] findRedEyesIn(PlanarImage image) {
        int width = image.getWidth(), height = image.getHeight();
        int[] rgb = rgb(image);
        Rect[] faces = faces(rgb, width, height);
        if (faces == null)
            return null;
        List<Rectangle2D.Float> eyes = new ArrayList<Rectangle2D.Float>();
        for (Rect face : faces) {
            Rect band = new Rect(face.x, face.y + face.height / 5, face.width, face.height * 2 / 5);
            Mat red = new Mat(band.height, band.width, CvType.CV_8U);
            byte[] mask = new byte[band.width * band.height];
            for (int y = 0; y < band.height; y++) {
                for (int x = 0; x < band.width; x++) {
                    int p = ((band.y + y) * width + band.x + x) * 3;
                    int r = rgb[p], g = rgb[p + 1], b = rgb[p + 2];
                    mask[y * band.width + x] = (byte) (r > 60 && r > 2 * Math.max(g, b) ? 255 : 0);
                }
            }
            red.put(0, 0, mask);
            Imgproc.morphologyEx(red, red, Imgproc.MORPH_CLOSE,
                                 Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(3, 3)));
            Mat labels = new Mat(), stats = new Mat(), centroids = new Mat();
            int n = Imgproc.connectedComponentsWithStats(red, labels, stats, centroids);
            List<int[]> pupils = new ArrayList<int[]>();
            for (int i = 1; i < n; i++) {
                int[] s = new int[5];
                stats.get(i, 0, s);
                int w = s[Imgproc.CC_STAT_WIDTH], h = s[Imgproc.CC_STAT_HEIGHT], area = s[Imgproc.CC_STAT_AREA];
                if (w >= face.width / 40 && w <= face.width / 6 && h <= 2 * w && w <= 2 * h && area >= 0.4 * w * h)
                    pupils.add(s);
            }
            pupils.sort(Comparator.comparingInt((int[] s) -> -s[Imgproc.CC_STAT_AREA]));
            for (int[] s : pupils.subList(0, Math.min(2, pupils.size())))
                eyes.add(new Rectangle2D.Float(image.getMinX() + band.x + s[Imgproc.CC_STAT_LEFT],
                                               image.getMinY() + band.y + s[Imgproc.CC_STAT_TOP],
                                               s[Imgproc.CC_STAT_WIDTH], s[Imgproc.CC_STAT_HEIGHT]));
        }
        return eyes.toArray(new Rectangle2D.Float[0]);
    }

    /** The faces in 8 bit RGB pixels, largest first; null without a detector. */
    private static Rect[] faces(int[] rgb, int width, int height) {
        CascadeClassifier classifier = faceClassifier();
        if (classifier == null)
            return null;
        byte[] gray = new byte[width * height];
        for (int i = 0; i < gray.length; i++)
            gray[i] = (byte) Math.round(0.299 * rgb[3 * i] + 0.587 * rgb[3 * i + 1] + 0.114 * rgb[3 * i + 2]);
        Mat m = new Mat(height, width, CvType.CV_8U);
        m.put(0, 0, gray);
        Imgproc.equalizeHist(m, m);
        MatOfRect found = new MatOfRect();
        int min = Math.max(24, Math.min(width, height) / 20);
        synchronized (classifier) {
            classifier.detectMultiScale(m, found, 1.1, 3, 0, new Size(min, min), new Size());
        }
        Rect[] faces = found.toArray();
        Arrays.sort(faces, Comparator.comparingInt((Rect r) -> -r.width));
        return faces;
    }

    /** The image's pixels as 8 bit r, g, b by rows (gray repeated in all three). */
    private static int[] rgb(PlanarImage image) {
        Raster data = image.getData();
        int[] pixels = data.getPixels(data.getMinX(), data.getMinY(), data.getWidth(), data.getHeight(), (int[]) null);
        int bands = data.getNumBands(), shift = data.getSampleModel().getSampleSize(0) - 8;
        int[] rgb = new int[data.getWidth() * data.getHeight() * 3];
        for (int i = 0; i < rgb.length; i++)
            rgb[i] = pixels[i / 3 * bands + (bands >= 3 ? i % 3 : 0)] >> shift;
        return rgb;
    }
}
