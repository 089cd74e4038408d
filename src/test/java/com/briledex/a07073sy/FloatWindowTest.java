/*
 * Checks the floating button through the single view that init adds to the window manager. A tap
 * opens the buoy page or calls the game's own click callback; drags and idle time change its
 * position, icon and alpha; accelerometer events show, hide or toggle it. Each test starts with
 * init for game 1001, whose config includes the button.
 */
package com.briledex.a07073sy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.briledex.a07073sy.data.ConfigManager;
import com.briledex.a07073sy.view.FloatWindow;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class FloatWindowTest extends SdkTestCase {
    private SensorManager sensorManager;
    private Sensor accelerometer;

    /**
     * Registered before each test so the button's sensor listener has an accelerometer whose
     * events tilt can send.
     */
    @Before
    public void addAccelerometer() {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
    }

    private ImageView button() {
        return (ImageView) floatViews().get(0);
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) button().getLayoutParams();
    }

    /**
     * The resource id the button's current drawable was created from, so tests can compare icons
     * against R.drawable constants.
     */
    private int icon() {
        return shadowOf(button().getDrawable()).getCreatedFromResId();
    }

    /**
     * Down, move and up at one y. Idling afterwards runs whatever the release posted to the main
     * looper, such as the slide to an edge.
     */
    private void drag(float fromX, float toX) {
        touch(button(), MotionEvent.ACTION_DOWN, fromX, 100);
        touch(button(), MotionEvent.ACTION_MOVE, toX, 100);
        touch(button(), MotionEvent.ACTION_UP, toX, 100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Values are x, y and z acceleration; only x and z vary in these tests.
     */
    private void tilt(float x, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, 0, z}).build());
    }

    @Test
    public void tapOpensBuoyPageWithTheUserOnceLoggedIn() throws Exception {
        init("1001", null);
        // Down then up at the same point, with no move between, counts as a tap.
        touch(button(), MotionEvent.ACTION_DOWN, 10, 10);
        touch(button(), MotionEvent.ACTION_UP, 10, 10);
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(platform.baseUrl() + "buoy/", first.getStringExtra("url"));
        // The start is recorded on the application rather than an activity, and it carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((first.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Once a user answer with a username and token has been handled, the buoy URL gains
        // /username/u7/token/t7.
        ConfigManager.getInstance().handleUserResponse("{\"state\":1,\"data\":{\"username\":\"u7\",\"token\":\"t7\"}}");
        touch(button(), MotionEvent.ACTION_DOWN, 10, 10);
        touch(button(), MotionEvent.ACTION_UP, 10, 10);
        assertEquals(platform.baseUrl() + "buoy/username/u7/token/t7",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void tapGoesToTheGamesOwnCallbackWhenGiven() throws Exception {
        final View[] clicked = new View[1];
        init("1001", view -> clicked[0] = view);
        touch(button(), MotionEvent.ACTION_DOWN, 10, 10);
        touch(button(), MotionEvent.ACTION_UP, 10, 10);

        assertSame(button(), clicked[0]);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void releasedButtonSlidesToTheNearestEdge() throws Exception {
        init("1001", null);
        int screenWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;

        // Releasing at 60% of the screen width, right of centre, must end at or past screenWidth
        // minus width; releasing at 30% must end at or left of 0. Neither drag counts as a tap.
        drag(10, 10 + screenWidth * 0.6f);
        assertTrue(params().x >= screenWidth - params().width);

        drag(10, 10 + screenWidth * 0.3f);
        assertTrue(params().x <= 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void idleButtonSleepsThenFadesAndATouchWakesIt() throws Exception {
        init("1001", null);
        assertEquals(R.drawable.cy_icon_normal, icon());

        // Five idle seconds swap in the left-side icon at full alpha, two more drop alpha to 0.3,
        // and a touch restores both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(R.drawable.cy_icon_left, icon());
        assertEquals(1.0f, params().alpha, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0.3f, params().alpha, 0);

        touch(button(), MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(1.0f, params().alpha, 0);
        assertEquals(R.drawable.cy_icon_normal, icon());

        // Dragging 200 px right of the current x settles the button on the right edge, after which
        // sleeping shows the right-side icon.
        drag(10, 10 + params().x + 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(R.drawable.cy_icon_right, icon());
    }

    @Test
    public void shakeTogglesAndFaceDownHides() throws Exception {
        init("1001", null);
        // An x of 20 with a z of 9.8 counts as a shake and flips visibility each time; a z of -9.8
        // counts as face down and hides the button.
        tilt(20, 9.8f);
        assertEquals(View.GONE, button().getVisibility());
        tilt(20, 9.8f);
        assertEquals(View.VISIBLE, button().getVisibility());

        tilt(0, -9.8f);
        assertEquals(View.GONE, button().getVisibility());
    }

    @Test
    public void hideShowAndDestroy() throws Exception {
        init("1001", null);
        FloatWindow floatWindow = FloatWindow.getInstance(game);

        floatWindow.hide();
        assertEquals(View.GONE, button().getVisibility());
        floatWindow.show();
        assertEquals(View.VISIBLE, button().getVisibility());
        // Both checks matter: removing the view alone would leave the instance registered with the
        // sensor manager.
        floatWindow.destroy();
        assertTrue(floatViews().isEmpty());
        assertFalse(shadowOf(sensorManager).hasListener(floatWindow));
    }
}
