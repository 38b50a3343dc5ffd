/*
 * Checks one face in a MediaPipe landmark result against an on-screen oval guide and returns a
 * status code. The face must lie inside the oval, its head pitch and roll must each be within 10
 * degrees, and its on-screen area must reach the oval's area. The caller must first set the view,
 * oval and image sizes. The face's box is computed by mapping landmarks from image space into view
 * space. The last box found stays in the min/max fields after each call.
 */
package com.solteria.okaycam.processor;

import android.util.Size;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;
import com.solteria.okaycam.models.ScaleAndOffset;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * FaceDetectionProcessor that checks for face and it position / rotations
 */
public class FaceDetectionProcessor {
    /**
     * Size of the center frame / oval that display in screen
     */
    public Size ovalSize;
    /**
     * Size of the overall screen frame / view
     */
    public Size viewSize;
    /**
     * Size of the image with face detection
     */
    public Size imageSize;

    /**
     * Screen-space bounds of the face found by the latest computeFaceBounds call. They start
     * inverted so that the first landmark compared replaces them.
     */
    public float minX = Float.MAX_VALUE;
    public float maxX = -Float.MAX_VALUE;
    public float minY = Float.MAX_VALUE;
    public float maxY = -Float.MAX_VALUE;

    /**
     * Every size starts null; the setters must run before checkDetectedFace, or the size
     * arithmetic throws a NullPointerException.
     */
    public FaceDetectionProcessor() { }

    /**
     * Set the center frame / oval size
     *
     * @param size Width and Height Data of oval size
     */
    public void setOvalSize(Size size) {
        this.ovalSize = size;
    }

    /**
     * Set the view frame / oval size
     *
     * @param size Width and Height Data of view size
     */
    public void setViewSize(Size size) {
        this.viewSize = size;
    }

    /**
     * Set the width and height of image
     *
     * @param size Width and Height Data of image size
     */
    public void setImageSize(Size size) {
        this.imageSize = size;
    }

    /**
     * Reset state
     */
    public void resetState() {
        // Clears the sizes as well as the bounds, so the setters must be called again before the
        // next check.
        viewSize = null;
        imageSize = null;
        ovalSize = null;

        minX = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        minY = Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;
    }

    /**
     * Maps every landmark used by the face tessellation into view pixels and returns the width and
     * height of their bounding box. Only the first face in the result is used, so the result must
     * hold at least one face.
     */
    public final Size computeFaceBounds(FaceLandmarkerResult result) {
        // Find the map coordinates and calculate the box size
        List<NormalizedLandmark> landmarkList = result.faceLandmarks().get(0);
        // The scale is the larger of the two view-to-image ratios, so the image covers the whole
        // view and is cropped evenly on the overflowing axis. Example: a 1080x1920 view and a
        // 480x640 image give max(2.25, 3.0) = 3.0, so the image is scaled to 1440x1920.
        ScaleAndOffset scaleAndOffset = new ScaleAndOffset();

        // Calculate the scale factor and offset to map to image coordinate
        scaleAndOffset.scaleFactor = Math.max(
                (float) viewSize.getWidth() / imageSize.getWidth(),
                (float) viewSize.getHeight() / imageSize.getHeight()
        );

        float scaledWidth = imageSize.getWidth() * scaleAndOffset.scaleFactor;
        float scaledHeight = imageSize.getHeight() * scaleAndOffset.scaleFactor;

        // Centres the scaled image. In the example above, xOffset = (1080 - 1440) / 2 = -180 and
        // yOffset = 0, so a landmark at x = 0.5 maps to 0.5 * 480 * 3 - 180 = 540, the view's
        // centre.
        scaleAndOffset.xOffset = (viewSize.getWidth() - scaledWidth) / 2;
        scaleAndOffset.yOffset = (viewSize.getHeight() - scaledHeight) / 2;

        // Start from empty bounds for this result
        minX = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        minY = Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;

        // Calculate offsetted coordinate
        FaceLandmarker.FACE_LANDMARKS_TESSELATION.forEach((connection) -> {
            // Landmark coordinates are normalised to 0..1. They are scaled by the image size and
            // the fill scale, and then the offset is added.
            float startX = (landmarkList.get(connection.start()).x() * imageSize.getWidth() * scaleAndOffset.scaleFactor) +
                    scaleAndOffset.xOffset;
            float startY = (landmarkList.get(connection.start()).y() * imageSize.getHeight() * scaleAndOffset.scaleFactor) +
                    scaleAndOffset.yOffset;
            float endX = (landmarkList.get(connection.end()).x() * imageSize.getWidth() * scaleAndOffset.scaleFactor) +
                    scaleAndOffset.xOffset;
            float endY = (landmarkList.get(connection.end()).y() * imageSize.getHeight() * scaleAndOffset.scaleFactor) +
                    scaleAndOffset.yOffset;

            minX = Math.min(minX, startX);
            minX = Math.min(minX, endX);
            maxX = Math.max(maxX, startX);
            maxX = Math.max(maxX, endX);

            minY = Math.min(minY, startY);
            minY = Math.min(minY, endY);
            maxY = Math.max(maxY, startY);
            maxY = Math.max(maxY, endY);
        });

        // The casts truncate toward zero, so sizes can come out up to one pixel smaller than the
        // float bounds.
        return new Size((int) (maxX - minX), (int) (maxY - minY));
    }

    /**
     * Check for detected face with head rotation
     *
     * @param result Result from Mediapipe face detection
     * @implNote All validation codes
     * <ul>
     *     <li>0 => Valid, Means no error detected</li>
     *     <li>1 => Face area between 80% and 100% of the oval area</li>
     *     <li>2 => Pitch below -10 degrees</li>
     *     <li>3 => Pitch above 10 degrees</li>
     *     <li>4 => Roll below -10 degrees</li>
     *     <li>5 => Roll above 10 degrees</li>
     *     <li>6 => Face area below 80% of the oval area</li>
     *     <li>8 => Face out of screen or oval boundary</li>
     * </ul>
     */
    public int checkDetectedFace(@Nonnull FaceLandmarkerResult result) {
        // Check all face landmarks are within screen and check all 4 boundaries
        List<NormalizedLandmark> faceList = result.faceLandmarks().get(0);
        // The x values of landmarks 93 and 323 serve as the face's left and right extent, and the
        // y values of landmarks 10 and 152 as its top and bottom extent, in every bounds check
        // below.
        float faceX1 = faceList.get(93).x();
        float faceX2 = faceList.get(323).x();
        float faceY1 = faceList.get(10).y();
        float faceY2 = faceList.get(152).y();


        // Any extent past 1 lies beyond the right or bottom edge of the image, so code 8 is
        // returned before the oval check.
        if (faceX1 > 1 || faceX2 > 1 || faceY1 > 1 || faceY2 > 1) {
            return 8;
        }

        // The oval is centred in the view. Example: in a 1080x1920 view, an 800x1000 oval spans x
        // 140..940 and y 460..1460.
        float ovalX1 = (viewSize.getWidth() / 2f) - (ovalSize.getWidth() /2f);
        float ovalX2 = (viewSize.getWidth() / 2f) + (ovalSize.getWidth() /2f);
        float ovalY1 = (viewSize.getHeight() / 2f) - (ovalSize.getHeight() /2f);
        float ovalY2 = (viewSize.getHeight() / 2f) + (ovalSize.getHeight() /2f);


        // Normalising puts the oval in the same 0..1 space as the landmarks, which are normalised
        // to the image. The image fills the view as in computeFaceBounds, so the oval is measured
        // on the scaled image. In the example above, with a 1080x1920 image, it becomes about x
        // 0.130..0.870 and y 0.240..0.760.
        float scale = Math.max((float) viewSize.getWidth() / imageSize.getWidth(),
                (float) viewSize.getHeight() / imageSize.getHeight());
        float scaledWidth = imageSize.getWidth() * scale;
        float scaledHeight = imageSize.getHeight() * scale;
        float xOffset = (viewSize.getWidth() - scaledWidth) / 2;
        float yOffset = (viewSize.getHeight() - scaledHeight) / 2;
        float normalizedOvalX1 = (ovalX1 - xOffset) / scaledWidth;
        float normalizedOvalX2 = (ovalX2 - xOffset) / scaledWidth;
        float normalizedOvalY1 = (ovalY1 - yOffset) / scaledHeight;
        float normalizedOvalY2 = (ovalY2 - yOffset) / scaledHeight;

        // Code 8 is returned when any one extent lies outside the oval, so the whole face must fit
        // inside it before rotation or size are judged.
        if (faceX1 < normalizedOvalX1 || faceX2 > normalizedOvalX2 ||
            faceY1 < normalizedOvalY1 || faceY2 > normalizedOvalY2
        ) {
            // check face inside boundary
            return 8;
        }

        // check face rotation (applied 10 degree tolerance)
        int rotationCode = 0;
        // The matrix is present only when the landmarker was built to output transformation
        // matrices. Without it, the rotation step is skipped and only size is checked.
        Optional<List<float[]>> facialTransformationMatrixes = result.facialTransformationMatrixes();
        if(facialTransformationMatrixes.isPresent()) {
            // convert [16] to [4][4] array
            float[] flattenedMatrix = facialTransformationMatrixes.get().get(0);

            // The flattened 16 values fill a 4x4 array row by row: index i goes to row i / 4,
            // column i % 4.
            float[][] resultMatrix = new float[(int) Math.ceil((double) flattenedMatrix.length / 4)][4];
            for (int i = 0; i < flattenedMatrix.length; i++) {
                int row = i / 4;
                int col = i % 4;
                resultMatrix[row][col] = flattenedMatrix[i];
            }

            double roll, pitch, yaw;
            // The pitch and roll angles come from the rotation part of the matrix. When
            // normalizedZ is near zero, the roll formula using [2][1] and [2][2] breaks down, so
            // roll is taken from the [1][2] and [1][1] entries instead.
            double normalizedZ = Math.sqrt(resultMatrix[0][0] * resultMatrix[0][0] + resultMatrix[1][0] * resultMatrix[1][0]);
            if(normalizedZ < 0.000001){
                roll = Math.atan2(-resultMatrix[1][2], resultMatrix[1][1]);
                pitch = Math.atan2(-resultMatrix[2][0], normalizedZ);
            }
            else {
                roll = Math.atan2(resultMatrix[2][1], resultMatrix[2][2]);
                pitch = Math.atan2(-resultMatrix[2][0], normalizedZ);
                yaw = Math.atan2(resultMatrix[1][0], resultMatrix[0][0]);
            }
            // Convert to degree
            roll *= (180.f / Math.PI);
            // Radians are converted to degrees. Example: if -[2][0] is 0.2 and normalizedZ is
            // about 1, pitch is about 0.197 rad, which is about 11.3 degrees, and the result is
            // code 3.
            pitch *= (180.f / Math.PI);

            // Pitch is tested before roll, so a face outside both limits reports only its pitch
            // code.
            if (pitch < -10.0) {
                rotationCode = 2;
            } else if (pitch > 10.0) {
                rotationCode = 3;
            } else if (roll < -10.0) {
                rotationCode = 4;
            } else if (roll > 10.0 ) {
                rotationCode = 5;
            }
        }

        // The area check runs only when the face is upright within tolerance.
        if (rotationCode != 0)
            return rotationCode;

        // check face distance
        Size faceAreaSize = computeFaceBounds(result);
        // The face area is compared with the oval's bounding rectangle, not the area of the
        // ellipse.
        int faceDimension = faceAreaSize.getWidth() * faceAreaSize.getHeight();
        float ovalDimension = (float) ovalSize.getWidth() * ovalSize.getHeight();

        // Example: a 400x500 oval gives 200000 and a threshold of 160000. A 380x450 face (171000)
        // returns 1, a 350x400 face (140000) returns 6, and any face of 200000 or more returns 0.
        if (faceDimension < ovalDimension  * 0.8) {
            return 6;
        }
        else if (faceDimension >= ovalDimension  * 0.8 && faceDimension < ovalDimension) {
            return 1;
        }

        return 0;
    }
}
