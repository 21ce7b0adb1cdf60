package prinelix.livewallpaper19free;

import android.graphics.Camera;
import android.graphics.Matrix;

import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part that Robolectric lacks: its android.graphics.Camera has no native side, so
 * getMatrix writes nothing and the sprites' matrices pile up. This does the camera's work: its
 * rotations as a perspective Matrix seen from 576 px (8 inches) in front of the screen, y up, so
 * that rotateZ turns counterclockwise as on a device. Named in robolectric.properties; the start
 * uses it too.
 */
@Implements(Camera.class)
public class CameraShadow {
    private static final float DISTANCE = 576;
    private final Deque<float[]> saved = new ArrayDeque<>();
    private float[] rotation = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    @Implementation
    protected void save() {
        saved.push(rotation.clone());
    }

    @Implementation
    protected void restore() {
        rotation = saved.pop();
    }

    @Implementation
    protected void rotateX(float degrees) {
        double a = Math.toRadians(degrees);
        turn(new float[] {1, 0, 0, 0, cos(a), -sin(a), 0, sin(a), cos(a)});
    }

    @Implementation
    protected void rotateY(float degrees) {
        double a = Math.toRadians(-degrees);
        turn(new float[] {cos(a), 0, sin(a), 0, 1, 0, -sin(a), 0, cos(a)});
    }

    @Implementation
    protected void rotateZ(float degrees) {
        double a = Math.toRadians(degrees);
        turn(new float[] {cos(a), -sin(a), 0, sin(a), cos(a), 0, 0, 0, 1});
    }

    @Implementation
    protected void getMatrix(Matrix matrix) {
        float[] r = rotation;
        matrix.setValues(new float[] {r[0], -r[1], 0, -r[3], r[4], 0, r[6] / DISTANCE, -r[7] / DISTANCE, 1});
    }

    /** Applies the new rotation before the ones already made, as the camera does. */
    private void turn(float[] b) {
        float[] a = rotation, c = new float[9];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                c[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
        rotation = c;
    }

    private static float cos(double a) {
        return (float) Math.cos(a);
    }

    private static float sin(double a) {
        return (float) Math.sin(a);
    }
}
