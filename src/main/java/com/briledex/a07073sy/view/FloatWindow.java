/*
 * Shows a draggable floating button over other apps and runs its idle cycle. setIcons must run
 * first, because it builds the ImageView and window parameters; show or addBtn then attach the
 * view and register the accelerometer, and destroy detaches both. Idle timing is driven by delayed
 * messages: 5000 ms after showing or snapping, the button sleeps with an edge icon, 2000 ms later
 * it dims, and any touch wakes it. A release after a drag snaps the button to the nearer edge, a
 * short release counts as a click, and accelerometer readings can toggle visibility.
 */
package com.briledex.a07073sy.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.briledex.a07073sy.callback.OnFloatViewClickCallBack;
import com.briledex.a07073sy.data.ConfigManager;
import com.briledex.a07073sy.data.UserInfo;
import com.briledex.a07073sy.ui.H5WebActivity;
import com.briledex.a07073sy.utils.DensityUtil;
import com.briledex.a07073sy.utils.logger.Logger;

import java.lang.ref.WeakReference;

public class FloatWindow implements SensorEventListener, View.OnClickListener, View.OnTouchListener {

    private WindowManager mWManager;
    /**
     * Single shared instance; it keeps the Context from the first getInstance call.
     */
    private static FloatWindow mFloatWindow;
    private ImageView mBtn;
    private WindowManager.LayoutParams mBtnLp;
    private Context mContext;
    private SensorManager mSensorManager;
    /**
     * Offset of the finger inside the button at ACTION_DOWN, subtracted from raw screen
     * coordinates while dragging so the button does not jump under the finger.
     */
    private int x, y;
    private float startX, startY, lastX, lastY;
    /**
     * mCenterX is half the screen width less 30 dp, the left x of the 60 dp button when centred;
     * locateBtn compares x with it to pick an edge.
     */
    private int mCenterX, mWidth, mHeight;
    /**
     * Read and flipped by onSensorChanged; hide clears it, but show does not set it, so the sensor
     * code sets it after calling show.
     */
    public boolean isVisible = true;
    /**
     * Cleared once a face-down reading has acted and set again by the next face-up reading, so one
     * flip triggers one toggle.
     */
    public boolean isSensorEnable = true;

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    /**
     * Edge the button last settled on; sleepMenu uses it to choose the left or right sleep icon.
     */
    private int mAlign = LEFT;


    public static final int STATE_CLOSE = 0;//关闭所有menu模式
    public static final int STATE_OPEN = 1;//打开 menu 动画  模式
    public static final int STATE_MOVING = 2;//移动过程中 模式
    public static final int STATE_HIDE = 4;//所有menu 隐藏模式
    public static final int STATE_NOT_INIT = 3;//所有menu  未初始化
    public static final int STATE_DEEPSLEEP = 5;//按钮在休眠状态
    public static final int STATE_SLEEP = 6;//按钮睡眠准备状态
    /**
     * The idle cycle goes CLOSE, SLEEP, DEEPSLEEP; a drag release sets MOVING until the snap ends,
     * and destroy sets NOT_INIT.
     */
    public int mState = STATE_CLOSE;

    /**
     * MenuHandler calls the no-arg Handler constructor, so it binds to the Looper of the thread
     * that constructs FloatWindow.
     */
    private Handler mHandler = new MenuHandler(this);

    private static final int MSG_ACTION = 0;
    private static final int MSG_SLEEP = 1;
    private static final int MSG_DEEPSLEEP = 2;

    /**
     * Holds the window weakly so queued delayed messages do not keep it reachable.
     */
    static class MenuHandler extends Handler {

        WeakReference<FloatWindow> windowRef;

        public MenuHandler(FloatWindow window) {
            windowRef = new WeakReference<FloatWindow>(window);
        }

        @Override
        public void handleMessage(Message msg) {

            FloatWindow window = windowRef.get();

            switch (msg.what) {
                // Only cancels pending sleep and deep-sleep messages; it is sent on every touch
                // and on destroy.
                case MSG_ACTION:
                    removeMessages(MSG_SLEEP);
                    removeMessages(MSG_DEEPSLEEP);
                    break;
                case MSG_SLEEP:
                    window.sleepMenu();
                    break;
                case MSG_DEEPSLEEP:
                    window.deepSleepMenu();
                    break;
                default:
                    break;
            }
        }
    }

    private int mIconSleepL;
    private int mIconSleepR;
    private int mIconNor;

    private FloatWindow(Context context) {
        mContext = context;
    }

    /**
     * Builds the button and its overlay parameters from the display metrics; the screen size is
     * read only here, at setIcons time.
     */
    private void initView(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mWManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        mWManager.getDefaultDisplay().getMetrics(outMetrics);
        mCenterX = outMetrics.widthPixels / 2 - DensityUtil.dip2px(context, 30);
        mWidth = outMetrics.widthPixels;
        mHeight = outMetrics.heightPixels;
        mBtn = new ImageView(context);
        mBtn.setVisibility(View.GONE);
        mBtn.setOnTouchListener(this);
        mBtn.setOnClickListener(this);
        mBtnLp = new WindowManager.LayoutParams();
        // KITKAT and later use a TYPE_TOAST window; older releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mBtnLp.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            mBtnLp.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mBtnLp.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input stays with the app underneath, and not touch-modal, so
        // touches outside the button pass through.
        mBtnLp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        mBtnLp.width = DensityUtil.dip2px(context, 60);
        mBtnLp.height = DensityUtil.dip2px(context, 60);
        mBtnLp.gravity = Gravity.LEFT | Gravity.TOP;
        mBtnLp.x = 0;
        // Starts at the left edge, vertically centred: half the screen height minus half of the 60
        // dp height.
        mBtnLp.y = mHeight / 2 - DensityUtil.dip2px(context, 30);
    }

    /**
     * Creates the instance on the first call only; later contexts are ignored.
     */
    public static synchronized FloatWindow getInstance(Context context) {
        if (null == mFloatWindow) {
            synchronized (FloatWindow.class) {
                mFloatWindow = new FloatWindow(context);
            }
        }
        return mFloatWindow;
    }

    /**
     * Must run before show or addBtn, since initView creates the button and layout params those
     * methods use; it returns this for chaining.
     */
    public FloatWindow setIcons(int resIdNor, int resIdSleepL, int resIdSleepR) {

        initView(mContext);

        mIconNor = resIdNor;
        mIconSleepL = resIdSleepL;
        mIconSleepR = resIdSleepR;

        mBtn.setImageResource(resIdNor);
        return this;
    }

    public synchronized void addBtn() {

        // Attaches only when the button is closed and not yet added, or after destroy set
        // NOT_INIT; any other call does nothing, so addView does not run twice.
        if ((mState == STATE_CLOSE && !isAdd) || mState == STATE_NOT_INIT) {
            mState = STATE_OPEN;
            mWManager.addView(mBtn, mBtnLp);
            // The accelerometer is registered with the view and unregistered in destroy, so sensor
            // events arrive only while the button is attached.
            mSensorManager.registerListener(this,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);

            isAdd = true;
            isAttached = true;

            // isAdd is already true here, so show does not call back into addBtn.
            show();
        }
    }

    OnFloatViewClickCallBack onFloatViewClickCallBack;

    public void setOnFloatViewClickCallBack(OnFloatViewClickCallBack onFloatViewClickCallBack) {
        this.onFloatViewClickCallBack = onFloatViewClickCallBack;
    }

    /**
     * Returns early when setIcons has not built the button, or destroy has cleared it.
     */
    public synchronized FloatWindow show() {

        Logger.log("FloatWindow ---> show");

        if (mBtn == null) {
            return this;
        }

        if (!isAdd) {
            addBtn();
        }

        if (null != mBtn && isAdd) {

            //按钮进入唤醒状态
            wakeUpMenu();
            // Forced to CLOSE even when wakeUpMenu returned early, so the queued sleep message
            // finds the state in which sleepMenu swaps the icon.
            mState = STATE_CLOSE;
            mBtn.setVisibility(View.VISIBLE);
            //启动休眠检查
            mHandler.sendEmptyMessageDelayed(MSG_SLEEP, 5000);
        }
        return this;
    }

    /**
     * Only sets the view GONE and clears isVisible; the window stays attached, the sensor stays
     * registered, and pending sleep messages still run.
     */
    public synchronized FloatWindow hide() {

        Logger.log("FloatWindow ---> hide");

        if (null != mBtn) {
            mBtn.setVisibility(View.GONE);
            isVisible = false;
        }
        return this;
    }


    /**
     * Does nothing unless the button was added. Afterwards mBtn is null, so show returns early
     * until setIcons builds a new button.
     */
    public synchronized void destroy() {

        Logger.log("FloatWindow ---> destroy");

        if (mState == STATE_NOT_INIT || mBtn == null || !isAdd) {
            return;
        }

        // Drops queued sleep messages so they do not act on the removed view.
        mHandler.sendEmptyMessage(MSG_ACTION);

        mState = STATE_NOT_INIT;

        mWManager.removeView(mBtn);

        mBtn = null;

        isAdd = false;

        isAttached = false;

        mSensorManager.unregisterListener(this);
    }


    /**
     * Snaps the button to the nearer side edge. Each frame moves x by a tenth of the screen width
     * and reposts itself until x passes 0 or the right limit. With width 1080 at 3x density: step
     * 108, mCenterX 450, button 180 px; x 300 goes 192, 84, -24 and stops LEFT; x 600 goes 708,
     * 816, 924 and stops RIGHT, because 924 ≥ 900.
     */
    private void locateBtn() {
        // MOVING makes onClick ignore taps until the snap finishes.
        mState = STATE_MOVING;
        mBtn.post(new Runnable() {
            public void run() {
                if ((mBtnLp.x <= mCenterX) && (mBtnLp.x > 0)) {
                    mAlign = LEFT;
                    mBtnLp.x -= mWidth / 10;
                    mWManager.updateViewLayout(mBtn, mBtnLp);
                    mBtn.post(this);
                } else if ((mBtnLp.x > mCenterX) && (mBtnLp.x < (mWidth - mBtnLp.width))) {
                    mAlign = RIGHT;
                    mBtnLp.x += mWidth / 10;
                    mWManager.updateViewLayout(mBtn, mBtnLp);
                    mBtn.post(this);
                } else {
                    // Alignment is set here too, because a drop already at or past an edge skips
                    // both moving branches.
                    if (mBtnLp.x <= mCenterX) {
                        mAlign = LEFT;
                    } else if (mBtnLp.x > mCenterX) {
                        mAlign = RIGHT;
                    }
                    mState = STATE_CLOSE;
                    //休眠检查
                    mHandler.sendEmptyMessageDelayed(MSG_SLEEP, 5000);
                }
            }
        });
    }


    @Override
    public boolean onTouch(View v, final MotionEvent event) {

        // Always returns true and consumes the gesture, so a click is raised manually through
        // performClick on release.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Cancels pending sleep timers so the button does not dim while it is touched.
                mHandler.sendEmptyMessage(MSG_ACTION);

                x = (int) event.getX();
                y = (int) event.getY();
                startX = event.getRawX();
                startY = event.getRawY();

                //唤醒按钮
                wakeUpMenu();
                break;
            case MotionEvent.ACTION_MOVE:

                mHandler.sendEmptyMessage(MSG_ACTION);

                // The window follows the finger: the raw screen point minus the press offset
                // inside the button.
                mBtnLp.x = (int) event.getRawX() - x;
                mBtnLp.y = (int) event.getRawY() - y;
                mWManager.updateViewLayout(mBtn, mBtnLp);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastX = event.getRawX();
                lastY = event.getRawY();
                // A move over 15 pixels counts as a drag; a move of (9, 12) is exactly 15 and
                // still counts as a tap.
                if (Math.sqrt(((lastX - startX) * (lastX - startX)) + ((lastY - startY) * (lastY - startY))) > 15) {
                    //拖动
                    locateBtn();
                } else {
                    //点击
                    v.performClick();
                }
                break;
            default:
                break;
        }

        return true;
    }

    //按钮点击事件
    public void onClick(View view) {
        // Taps during the snap animation are ignored.
        if (mState == STATE_MOVING) {
            return;
        }

        if (view.equals(mBtn)) {
            // With no callback registered, the buoy URL opens in H5WebActivity.
            if (onFloatViewClickCallBack == null) {
                String url = ConfigManager.getInstance().getAppConfig().getBuoyUrl();
                UserInfo userInfo = ConfigManager.getInstance().getUserInfo();
                if (userInfo != null&&!TextUtils.isEmpty(userInfo.getUsername())&&!TextUtils.isEmpty(userInfo.getToken())) {
                    // The username and token segments are added only when both are non-empty, and
                    // they are joined straight onto the base URL with no separator added.
                    url += "username/" + userInfo.getUsername() + "/token/" + userInfo.getToken();
                }
                Intent intent = new Intent(mContext, H5WebActivity.class);
                // Starting an activity from a Context that is not an Activity requires NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", url);
                mContext.startActivity(intent);
            } else {
                onFloatViewClickCallBack.onClick(mBtn);
            }
        }
    }


    /**
     * isAdd records that addView has run; isAttached is what the sleep code checks. The two are
     * set and cleared together.
     */
    private boolean isAdd = false;
    private boolean isAttached = false; //标记是否存在悬浮窗

    //深度睡眠
    private synchronized void deepSleepMenu() {

        // Only a button still in SLEEP is dimmed, so a wake-up during the 2000 ms gap cancels the
        // dimming.
        if (mState != STATE_SLEEP || !isAttached) {
            return;
        }

        // Dimming uses window alpha, which wakeUpMenu restores to 1.0.
        mBtnLp.alpha = 0.3f;
        mWManager.updateViewLayout(mBtn, mBtnLp);

        //按钮进入深度睡眠状态
        mState = STATE_DEEPSLEEP;
    }

    //睡眠
    private synchronized void sleepMenu() {

        if (!isAttached) {
            return;
        }

        // The edge icon is swapped only from CLOSE; other states enter SLEEP with their icon
        // unchanged.
        if (mState == STATE_CLOSE) {
            if (mAlign == LEFT) {
                mBtn.setImageResource(mIconSleepL);
            } else {
                mBtn.setImageResource(mIconSleepR);
            }
        }

        //按钮进入睡眠状态
        mState = STATE_SLEEP;

        mHandler.sendEmptyMessageDelayed(MSG_DEEPSLEEP, 2000);
    }

    //唤醒
    private synchronized void wakeUpMenu() {

        // Only a sleeping or deep-sleeping button is woken.
        if (mState != STATE_DEEPSLEEP && mState != STATE_SLEEP) {
            return;
        }

        mBtnLp.alpha = 1.0f;
        mBtn.setImageResource(mIconNor);
        mWManager.updateViewLayout(mBtn, mBtnLp);

        //按钮进入唤醒状态
        mState = STATE_CLOSE;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Two rules act on each reading. A value above 17 on any axis toggles visibility. Then z
     * handles flips: while visible and enabled, z below -5 hides and disables; while disabled, z
     * above 5 re-enables; while hidden and enabled, z below -5 shows and disables. Android reports
     * z near -9.8 when the screen faces down. Trace: z -9 hides, z 9 re-arms, z -9 shows, z 9
     * re-arms.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            if ((Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math.abs(values[2]) > 17)) {
                if (!isVisible) {
                    show();
                    isVisible = true;
                } else {
                    hide();
                }
            }
        }

        float zGravity = values[2];
        if (!isVisible || !isSensorEnable) {
            if (zGravity < -5 && isSensorEnable) {
                show();
                isVisible = true;
                isSensorEnable = false;
            }
            if (zGravity > 5 && !isSensorEnable) {
                isSensorEnable = true;
            }
        } else {
            if (zGravity < -5) {
                hide();
                isSensorEnable = false;
            }
        }
    }
}
