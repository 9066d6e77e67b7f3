package com.welvelia.android.sbtconso.appmgr;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view around X, Y and Z by interpolating each angle. The rotation is centred on a pivot
 * that is resolved in initialize.
 */
public class Flip3DAnimation extends Animation {
    private final float fromDegreesX;
    private final float toDegreesX;
    private final float fromDegreesY;
    private final float toDegreesY;
    private final float fromDegreesZ;
    private final float toDegreesZ;
    private final Camera camera = new Camera();
    private float pivotX;
    private final int pivotXType;
    private float pivotXValue = 0.0f;
    private float pivotY;
    private final int pivotYType;
    private float pivotYValue = 0.0f;
    private final Matrix matrix = new Matrix();
    private float scale = 1.0f;

    /**
     * Creates a 3D flip animation between two angles around the X, Y and Z axes.
     * 
     * @param fromDegreesX
     *            the start angle of the 3D rotation around the X axis
     * @param toDegreesX
     *            the end angle of the 3D rotation around the X axis
     * @param fromDegreesY
     *            the start angle of the 3D rotation around the Y axis
     * @param toDegreesY
     *            the end angle of the 3D rotation around the Y axis
     * @param fromDegreesZ
     *            the start angle of the 3D rotation around the Z axis
     * @param toDegreesZ
     *            the end angle of the 3D rotation around the Z axis
     */
    public Flip3DAnimation(float fromDegreesX, float toDegreesX, float fromDegreesY, float toDegreesY, float fromDegreesZ, float toDegreesZ, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        // Pivot types are Animation's ABSOLUTE, RELATIVE_TO_SELF or RELATIVE_TO_PARENT. The pivot
        // values are converted to pixels in initialize.
        this.fromDegreesX = fromDegreesX;
        this.toDegreesX = toDegreesX;
        this.fromDegreesY = fromDegreesY;
        this.toDegreesY = toDegreesY;
        this.fromDegreesZ = fromDegreesZ;
        this.toDegreesZ = toDegreesZ;
        this.pivotXValue = pivotXValue;
        this.pivotXType = pivotXType;
        this.pivotYValue = pivotYValue;
        this.pivotYType = pivotYType;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromX = fromDegreesX;
        final float fromY = fromDegreesY;
        final float fromZ = fromDegreesZ;
        final float toX = toDegreesX;
        final float toY = toDegreesY;
        final float toZ = toDegreesZ;
        // Each axis is linear in interpolatedTime: going from 0 to -90, time 0.5 gives -45.
        final float tX = fromX + ((toX - fromX) * interpolatedTime);
        final float tY = fromY + ((toY - fromY) * interpolatedTime);
        final float tZ = fromZ + ((toZ - fromZ) * interpolatedTime);

        Matrix matrix = this.matrix;

        Camera camera = this.camera;
        // save and restore keep the camera unrotated between frames, so angles do not build up
        // from one frame to the next.
        camera.save();
        camera.rotateX(tX);
        camera.rotateY(tY);
        camera.rotateZ(tZ);
        camera.getMatrix(matrix);
        camera.restore();

        // scale is never changed in this class, so this step is always skipped.
        if( scale != 1.0f) {
            matrix.postScale(scale, scale);
        }

        // Moves the pivot to the origin, rotates, then moves it back. Only a pivot at the top-left
        // corner needs no move.
        if( pivotX != 0.0f || pivotY != 0.0f) {
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }

        t.getMatrix().set(matrix);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // For example, RELATIVE_TO_PARENT with 0.5 and a 400 px wide parent gives pivotX 200.
        pivotX = resolveSize(pivotXType, pivotXValue, width, parentWidth);
        pivotY = resolveSize(pivotYType, pivotYValue, height, parentHeight);
    }
}
