package app.image.edit.util;

import android.graphics.ColorMatrix;

/**
 * The colour-matrix looks of the editor's effect menu (EffectMenuView): cell 0 is the
 * unfiltered image, the others one look each.
 */
public class ColorMatrixFactory {

    /** The identity: the image as it is. */
    public ColorMatrix baseMatrix() {
        return new ColorMatrix();
    }

    /** Sepia. */
    public ColorMatrix presetMatrix() {
        return new ColorMatrix(new float[] {
                .393f, .769f, .189f, 0, 0,
                .349f, .686f, .168f, 0, 0,
                .272f, .534f, .131f, 0, 0,
                0, 0, 0, 1, 0});
    }

    /** Black and white. */
    public ColorMatrix filterMatrix() {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(0);
        return m;
    }

    /** A cool, faded tone: less saturation, blue raised. */
    public ColorMatrix toneMatrix() {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(.6f);
        m.postConcat(new ColorMatrix(new float[] {
                .9f, 0, 0, 0, 0,
                0, 1, 0, 0, 10,
                0, 0, 1.1f, 0, 25,
                0, 0, 0, 1, 0}));
        return m;
    }

    /** Brightness: the given share of full scale (-1..1) added to each colour. */
    public ColorMatrix adjustMatrix(float amount) {
        float d = amount * 255;
        return new ColorMatrix(new float[] {
                1, 0, 0, 0, d,
                0, 1, 0, 0, d,
                0, 0, 1, 0, d,
                0, 0, 0, 1, 0});
    }

    /** Washes the image toward white by the given percent. */
    public ColorMatrix blendMatrix(float percent) {
        float k = 1 - percent / 100, d = 255 * percent / 100;
        return new ColorMatrix(new float[] {
                k, 0, 0, 0, d,
                0, k, 0, 0, d,
                0, 0, k, 0, d,
                0, 0, 0, 1, 0});
    }

    /** Shifts the colour balance warm: red raised and blue lowered by the given amount. */
    public ColorMatrix shiftMatrix(float amount) {
        return new ColorMatrix(new float[] {
                1, 0, 0, 0, amount,
                0, 1, 0, 0, amount / 4,
                0, 0, 1, 0, -amount,
                0, 0, 0, 1, 0});
    }
}
