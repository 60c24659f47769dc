/*
 * Android view that plots heart-rate samples as a line graph whose segments are colored by three
 * zone thresholds read from shared preferences. Samples arrive in bulk from a Cursor or one at a
 * time as live data; each becomes a GraphDataItem whose X is a time in milliseconds and whose Y is
 * the heart rate. Consecutive items are joined by GraphLine segments, split wherever they cross a
 * zone threshold. A GraphViewPort maps content coordinates to the screen, and every change to it
 * goes through viewPortUpdated, which reprojects all lines, rebuilds the visible item list and
 * axis lines, and invalidates. Pinch, scroll, tap and double-tap gestures zoom, pan, show a value
 * toast, or toggle the zoom level.
 */
package com.woxthebox.zephyr.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.woxthebox.zephyr.Preferences;
import com.woxthebox.zephyr.Utils;
import com.woxthebox.zephyr.provider.HeartRate;
import com.woxthebox.zephyrsensor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GraphView extends FrameLayout {
    private static final int GRAPH_BACKGROUND_COLOR = Color.rgb(250, 250, 250);
    private static final int DIVIDER_COLOR = Color.rgb(213, 213, 213);

    private static final int GREEN = Color.rgb(0, 153, 63);
    private static final int YELLOW = Color.rgb(253, 200, 20);
    private static final int ORANGE = Color.rgb(245, 135, 0);
    private static final int RED = Color.parseColor("#d72929");

    /**
     * Vertical extent, in heart-rate units, of the colored zone bar drawn on the right edge by
     * setupFrameLines.
     */
    private static final double DEFAULT_CONTENT_MIN_Y = 0;
    private static final double DEFAULT_CONTENT_MAX_Y = 220;

    /**
     * Visible X span in milliseconds at or below which points are drawn. It is also the smallest
     * width the live view port gets in fit-to-graph mode.
     */
    private static final int VISIBLE_POINTS_VIEW_PORT_WIDTH = 30000; // 30 s
    /**
     * Vertical limits passed to the view port for history data; MAX_CONTENT_HEIGHT is also used as
     * the content height.
     */
    private static final int MIN_CONTENT_HEIGHT = 40;
    private static final int MAX_CONTENT_HEIGHT = 220;
    private static final int MIN_LIVE_VIEW_WIDTH = 30000; // 30 s

    private final ScaleListener mScaleListener = new ScaleListener();
    private final GestureListener mGestureListener = new GestureListener();
    private final GestureDetector mGestureDetector = new GestureDetector(getContext(), mGestureListener);
    private final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);

    private GraphToast mGraphToast;
    private boolean mIsLiveGraph;
    /**
     * Subtracted from every sample's timestamp to form its X. It is set when the first item is
     * added, and is 0 in real-time mode so that X stays an absolute clock time.
     */
    private double mStartTime;
    /**
     * Set once the scale detector reports a scale in progress and cleared only on ACTION_UP, so
     * panning stays off for the rest of that gesture.
     */
    private boolean mScaleInProgress;
    private boolean mXAxisZoomEnabled = true;
    private boolean mYAxisZoomEnabled = true;
    private boolean mTouchEnabled = true;
    private boolean mPanEnabled = true;
    private boolean mOneAxisZoom;

    /**
     * Every item in the order it was added; mVisibleDataItems is rebuilt by viewPortUpdated and
     * holds the ones drawn and tested for taps.
     */
    private ArrayList<GraphDataItem> mDataItems = new ArrayList<>();
    private ArrayList<GraphDataItem> mVisibleDataItems = new ArrayList<>();
    private ArrayList<GraphLine> mFrameLines = new ArrayList<>();
    private ArrayList<GraphLine> mHorizontalHelpLines = new ArrayList<>();
    private ArrayList<GraphLine> mVerticalHelpLines = new ArrayList<>();

    /**
     * When true, the live view port widens to 1.25 times the last sample's X instead of following
     * the last sample.
     */
    private boolean mIsLiveViewPortFitToGraph;

    private Paint mPaint = new Paint();
    private GraphViewPort mViewPort = new GraphViewPort();
    private Rect mGraphContentRect = new Rect();

    /**
     * Zone thresholds in heart-rate units; a value at or above a threshold takes the higher color.
     * With the default of 0 for all three, any non-negative value is red.
     */
    private int mGreenToYellow;
    private int mYellowToOrange;
    private int mOrangeToRed;
    /**
     * Vertical range of the live graph. Integer.parseInt throws NumberFormatException if the
     * stored preference string is not an integer.
     */
    private int mGraphMaxHeartRate;
    private int mGraphMinHeartRate;
    private int mGraphTextColor;

    private float mAxisTextSize;

    private int mLeftContentPadding;
    private int mRightContentPadding;
    private int mTopContentPadding;
    private int mBottomContentPadding;
    private int mHelpLinesWidth;
    private int mPointLinesWidth;
    private int mFrameLinesWidth;
    private int mTimeLinesHeight;
    private int mGraphPointRadius;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A FrameLayout skips onDraw by default; clearing this flag makes the graph painting run.
        setWillNotDraw(false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        mGreenToYellow = sharedPref.getInt(getContext().getString(R.string.settings_key_green_to_yellow), 0);
        mYellowToOrange = sharedPref.getInt(getContext().getString(R.string.settings_key_yellow_to_orange), 0);
        mOrangeToRed = sharedPref.getInt(getContext().getString(R.string.settings_key_orange_to_red), 0);
        mGraphMaxHeartRate = Integer.parseInt(sharedPref.getString(getContext().getString(R.string.settings_key_maximum_heart_rate_value), "0"));
        mGraphMinHeartRate = Integer.parseInt(sharedPref.getString(getContext().getString(R.string.settings_key_minimum_heart_rate_value), "0"));
        mGraphTextColor = context.getResources().getColor(R.color.general_text_color_dark);
        mAxisTextSize = context.getResources().getDimension(R.dimen.graph_axis_text_size);

        mLeftContentPadding = getResources().getDimensionPixelSize(R.dimen.graph_left_content_padding);
        mRightContentPadding = getResources().getDimensionPixelSize(R.dimen.graph_right_content_padding);
        mTopContentPadding = getResources().getDimensionPixelSize(R.dimen.graph_top_content_padding);
        mBottomContentPadding = getResources().getDimensionPixelSize(R.dimen.graph_bottom_content_padding);
        mHelpLinesWidth = getResources().getDimensionPixelSize(R.dimen.graph_help_lines_width);
        mPointLinesWidth = getResources().getDimensionPixelSize(R.dimen.graph_point_lines_width);
        mFrameLinesWidth = getResources().getDimensionPixelSize(R.dimen.graph_frame_lines_width);
        mTimeLinesHeight = getResources().getDimensionPixelSize(R.dimen.graph_time_lines_height);
        mGraphPointRadius = getResources().getDimensionPixelSize(R.dimen.graph_point_radius);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The toast is a child view from the layout. It may be absent, and the tap handler checks
        // it for null before use.
        mGraphToast = (GraphToast) findViewById(R.id.graph_toast);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The content rect is the view bounds minus the four paddings; the view port gets its
        // left, top, width and height.
        mGraphContentRect.set(mLeftContentPadding, mTopContentPadding, w - mRightContentPadding, h - mBottomContentPadding);
        mViewPort.setScreenViewRect(mGraphContentRect.left, mGraphContentRect.top, w - mLeftContentPadding - mRightContentPadding, h - mTopContentPadding - mBottomContentPadding);
        // The new size changes every screen position, so all lines are reprojected. Frame lines
        // are rebuilt because they sit on the view port's edges.
        viewPortUpdated();

        setupFrameLines();
    }

    public void setIsLiveGraph(boolean isLiveGraph) {
        mIsLiveGraph = isLiveGraph;
    }

    public void setZoomAxisEnabled(boolean xAxisZoomEnabled, boolean yAxisZoomEnabled) {
        mXAxisZoomEnabled = xAxisZoomEnabled;
        mYAxisZoomEnabled = yAxisZoomEnabled;
    }

    public void setPanEnabled(boolean panEnabled) {
        mPanEnabled = panEnabled;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        mTouchEnabled = touchEnabled;
    }

    /**
     * Drops all items and lines. The fresh view port keeps only the screen rect, so zoom, position
     * and content limits return to their defaults.
     */
    public void resetGraph() {
        mVisibleDataItems.clear();
        mDataItems.clear();
        mHorizontalHelpLines.clear();
        mVerticalHelpLines.clear();
        mFrameLines.clear();
        mViewPort = new GraphViewPort(mViewPort.mScreenViewRect);
        invalidate();
    }

    /**
     * liveDataWidth is the visible span in milliseconds, or -1 to fit the whole recording. The
     * limits are opened from 0 to Double.MAX_VALUE so the live view port can move without
     * clamping.
     */
    public void setLiveDataWidth(long liveDataWidth) {
        mViewPort.setMaxMinValues(0, Double.MAX_VALUE, 0, Double.MAX_VALUE);

        if (liveDataWidth == -1) {
            mIsLiveViewPortFitToGraph = true;
            double width = VISIBLE_POINTS_VIEW_PORT_WIDTH;
            if (mDataItems.size() > 0) {
                double maxValue = mDataItems.get(mDataItems.size() - 1).mValueX;
                // Example: a last X of 60000 gives a width of 75000; a last X of 10000 gives
                // 12500, which is raised to 30000.
                width = Math.max(maxValue * 1.25, VISIBLE_POINTS_VIEW_PORT_WIDTH);
            }
            mViewPort.setViewPortWidth(width);
        } else {
            mIsLiveViewPortFitToGraph = false;
            mViewPort.setViewPortWidth(liveDataWidth);
        }

        updateLiveDataViewPort();
    }

    /**
     * Appends one sample joined to the previous last item, then moves the live view port to it.
     * The new item is among the last ten that viewPortUpdated always reprojects, so it has its new
     * screen position before the animation starts.
     */
    public void addLiveData(long dateTime, int heartBeat) {
        GraphDataItem lastItem = null;
        if (mDataItems.size() > 0) {
            lastItem = mDataItems.get(mDataItems.size() - 1);
        }

        GraphDataItem newItem = addDataItem(dateTime, heartBeat, lastItem);

        updateLiveDataViewPort();

        newItem.startLiveAnimation(this);
    }

    /**
     * Only history graphs can use real time; X then holds the sample's clock time, and labels show
     * times of day.
     */
    private boolean useRealTime() {
        return !mIsLiveGraph && Preferences.getInstance().isHistoryDetailUseRealTime();
    }

    /**
     * In follow mode, the last sample is placed a quarter of the width in from the left edge.
     * Example: a width of 60000 and a last X of 100000 give left = 85000, leaving three quarters
     * free for new data. In fit mode, left stays 0 and only the width grows.
     */
    private void updateLiveDataViewPort() {
        double left = 0;
        if (mDataItems.size() > 0) {
            if (!mIsLiveViewPortFitToGraph) {
                GraphDataItem dataItem = mDataItems.get(mDataItems.size() - 1);
                double width = mViewPort.getWidth();
                left = dataItem.mValueX - width / 4;
            } else {
                double maxValue = mDataItems.get(mDataItems.size() - 1).mValueX;
                double width = Math.max(maxValue * 1.25, VISIBLE_POINTS_VIEW_PORT_WIDTH);
                mViewPort.setViewPortWidth(width);
            }
        }
        // The vertical center is the midpoint of the preference range. Example: min 40 and max 200
        // give a height of 160 centered at 120.
        double height = mGraphMaxHeartRate - mGraphMinHeartRate;
        mViewPort.setContentSize(0, height);
        mViewPort.setViewPort(left, (height / 2) + mGraphMinHeartRate, mViewPort.getWidth(), height);

        // Frame lines are built here if onSizeChanged has not built them yet or resetGraph has
        // cleared them.
        if (mFrameLines.size() == 0) {
            setupFrameLines();
        }

        viewPortUpdated();
    }

    /**
     * Loads history rows. With a null cursor or fewer than two rows, the graph is reset instead.
     */
    public void setDataFromCursor(Cursor cursor) {
        mDataItems.clear();

        if (cursor != null && cursor.getCount() > 1) {
            int minValueY = Integer.MAX_VALUE;
            int maxValueY = Integer.MIN_VALUE;
            double minValueX = Double.MAX_VALUE;
            double maxValueX = Double.MIN_VALUE;
            // Rewinds the cursor so that moveToNext starts at the first row even if the cursor was
            // read before.
            cursor.moveToPosition(-1);
            GraphDataItem lastDataItem = null;

            while (cursor.moveToNext()) {
                // For live graphs, each earlier item has its point turned off as the next one is
                // read, so only the final item keeps its point flag.
                if (mIsLiveGraph && lastDataItem != null) {
                    lastDataItem.mDrawPoint = false;
                }

                long dateTime = cursor.getLong(HeartRate.PROJECTION_INDEX_TIME);
                int heartRate = cursor.getInt(HeartRate.PROJECTION_INDEX_HEART_RATE);
                lastDataItem = addDataItem(dateTime, heartRate, lastDataItem);

                if (lastDataItem.mValueX > maxValueX) {
                    maxValueX = lastDataItem.mValueX;
                }
                if (lastDataItem.mValueX < minValueX) {
                    minValueX = lastDataItem.mValueX;
                }

                // The Y extremes are tracked only to center the view port vertically on the data.
                if (lastDataItem.mValueY > maxValueY) {
                    maxValueY = heartRate;
                }
                if (lastDataItem.mValueY < minValueY) {
                    minValueY = heartRate;
                }
            }

            // The content width spans the data's X range, and the height is fixed. Example: X from
            // 0 to 600000 and Y from 60 to 140 center the view port on (300000, 100).
            mViewPort.setContentSize(maxValueX - minValueX, MAX_CONTENT_HEIGHT);
            mViewPort.setMaxMinValues(minValueX, maxValueX, MIN_CONTENT_HEIGHT, MAX_CONTENT_HEIGHT);
            // Center the view port on the data
            mViewPort.setViewPort((maxValueX + minValueX) / 2, (maxValueY + minValueY) / 2.0, mViewPort.mContentWidth, mViewPort.mContentHeight);
            viewPortUpdated();

            // Before layout, width is 0; onSizeChanged later builds the frame lines and, through
            // viewPortUpdated, the help lines.
            if (getWidth() > 0) {
                setupFrameLines();
                setupHelpLines();
            }
        } else {
            resetGraph();
        }
    }

    /**
     * The first item fixes mStartTime. Example: a first sample at 1000000 ms and a later one at
     * 1005000 give X values of 0 and 5000.
     */
    private GraphDataItem addDataItem(long dateTime, int heartBeat, GraphDataItem lastItem) {
        if (mDataItems.size() == 0) {
            mStartTime = useRealTime() ? 0 : dateTime;
        }

        GraphDataItem dataItem = new GraphDataItem(dateTime - mStartTime, heartBeat, mGraphPointRadius, lastItem);
        dataItem.mColor = getColorForValueY(dataItem.mValueY);

        mDataItems.add(dataItem);
        // The segments from the previous item are stored on the new one, so each item draws the
        // line that leads into it.
        if (lastItem != null) {
            ArrayList<GraphLine> lines = addLineBetweenItems(lastItem, dataItem);
            dataItem.addBeforeLines(lines);
        }

        return dataItem;
    }

    /**
     * Maps the preset live widths to the tick spacing, giving five or six ticks. Example: 300000
     * maps to 60000. Any other width gets one seventh of the view port width, the same value the
     * caller passes in.
     */
    private int getIntervalForLiveWidth(int width) {
        int interval;
        switch (width) {
            case 30000:
                interval = 5000;
                break;
            case 60000:
                interval = 10000;
                break;
            case 300000:
                interval = 60000;
                break;
            case 600000:
                interval = 120000;
                break;
            case 900000:
                interval = 180000;
                break;
            case 1200000:
                interval = 240000;
                break;
            case 1500000:
            case 1800000:
                interval = 300000;
                break;
            default:
                interval = (int) (mViewPort.getWidth() / 7);
                break;
        }
        return interval;
    }

    /**
     * Checks from the highest threshold down. Example with thresholds 100/140/170: 150 is orange,
     * 170 is red and 99 is green. The zones only make sense if the thresholds ascend.
     */
    private int getColorForValueY(double valueY) {
        if (valueY >= mOrangeToRed) {
            return RED;
        } else if (valueY >= mYellowToOrange) {
            return ORANGE;
        } else if (valueY >= mGreenToYellow) {
            return YELLOW;
        }

        return GREEN;
    }

    /**
     * Returns the nearest threshold beyond the first value in the direction of the second.
     * Example: thresholds 100/140/170, called with (90, 150), gives 100. Beyond the last threshold
     * it falls back to the view port's vertical limit.
     */
    private double getNextColorThreshold(double lastY, double y) {
        // The strict comparisons skip a threshold the value already sits on. Example with
        // 100/140/170: from 140 going down, the result is 100; from 140 going up, it is 170.
        if (lastY > y) {
            if (lastY > mOrangeToRed) {
                return mOrangeToRed;
            } else if (lastY > mYellowToOrange) {
                return mYellowToOrange;
            } else if (lastY > mGreenToYellow) {
                return mGreenToYellow;
            }
            return mViewPort.mMinBottom;
        } else {
            if (lastY < mGreenToYellow) {
                return mGreenToYellow;
            } else if (lastY < mYellowToOrange) {
                return mYellowToOrange;
            } else if (lastY < mOrangeToRed) {
                return mOrangeToRed;
            }
            return mViewPort.mMaxTop;
        }
    }

    /**
     * Recursively splits a segment at each zone threshold it crosses, and each piece takes the
     * color of its start. tanAngle is the slope angle, so a Y change divided by its tangent gives
     * the X distance. Example with 100/140/170, from (0,90) to (10000,150): green to
     * (1666.67,100), yellow to (8333.33,140), then orange to the end.
     */
    private void addLinesBetweenValues(List<GraphLine> lines, double tanAngle, double lastX, double lastY, double x, double y) {
        int lastColor = getColorForValueY(lastY);
        int color = getColorForValueY(y);

        GraphLine line = new GraphLine(lastColor, mPointLinesWidth);
        line.mPoint1.setValues(lastX, lastY);
        if (lastColor != color) {
            double newY = getNextColorThreshold(lastY, y);
            // Points are ordered by Y, not X, so the walk can run leftward; the sign keeps the
            // split X between the two ends.
            double directionX = (x - lastX) > 0 ? 1 : -1;
            double newX = lastX + directionX * (Math.abs((newY - lastY)) / Math.tan(tanAngle));
            line.mPoint2.setValues(newX, newY);
            line.fixPointsOrder();
            line.updateScreenPos(mViewPort);
            lines.add(line);
            addLinesBetweenValues(lines, tanAngle, newX, newY, x, y);
        } else if (lastX != x || lastY != y) {
            line.mPoint2.setValues(x, y);
            line.fixPointsOrder();
            line.updateScreenPos(mViewPort);
            lines.add(line);
        }
    }

    /**
     * Passes the lower point first, so the threshold walk always runs upward. When both X values
     * are equal, atan of infinity gives a right angle, and the split points keep that X.
     */
    private ArrayList<GraphLine> addLineBetweenItems(GraphDataItem me, GraphDataItem otherItem) {
        ArrayList<GraphLine> lines = new ArrayList<>();

        double tanAngle = Math.atan(Math.abs(me.mValueY - otherItem.mValueY) / Math.abs(me.mValueX - otherItem.mValueX));
        if (otherItem.mValueY > me.mValueY) {
            addLinesBetweenValues(lines, tanAngle, me.mValueX, me.mValueY, otherItem.mValueX, otherItem.mValueY);
        } else {
            addLinesBetweenValues(lines, tanAngle, otherItem.mValueX, otherItem.mValueY, me.mValueX, me.mValueY);
        }

        return lines;
    }

    /**
     * Builds the fixed lines. A gray bottom line appears only for history graphs, and a colored
     * bar on the right edge shows the zones, from 0 up to each threshold and on to 220.
     */
    private void setupFrameLines() {
        mFrameLines.clear();
        int colorWidth = mFrameLinesWidth;

        GraphLine line1 = new GraphLine(Color.LTGRAY, mHelpLinesWidth);
        line1.mPoint1.setValues(mViewPort.mLeft, mViewPort.mBottom);
        line1.mPoint2.setValues(mViewPort.mRight, mViewPort.mBottom);
        if (!mIsLiveGraph) {
            mFrameLines.add(line1);
        }

        GraphLine line2 = new GraphLine(Color.LTGRAY, mHelpLinesWidth);
        line2.mPoint1.setValues(mViewPort.mLeft, mViewPort.mTop);
        line2.mPoint2.setValues(mViewPort.mRight, mViewPort.mTop);

        GraphLine line3 = new GraphLine(Color.LTGRAY, mHelpLinesWidth);
        line3.mPoint1.setValues(mViewPort.mLeft, DEFAULT_CONTENT_MIN_Y);
        line3.mPoint2.setValues(mViewPort.mLeft, DEFAULT_CONTENT_MAX_Y);

        GraphLine line4 = new GraphLine(GREEN, colorWidth);
        line4.mPoint1.setValues(mViewPort.mRight, DEFAULT_CONTENT_MIN_Y);
        line4.mPoint2.setValues(mViewPort.mRight, mGreenToYellow);
        mFrameLines.add(line4);

        GraphLine line5 = new GraphLine(YELLOW, colorWidth);
        line5.mPoint1.setValues(mViewPort.mRight, mGreenToYellow);
        line5.mPoint2.setValues(mViewPort.mRight, mYellowToOrange);
        mFrameLines.add(line5);

        GraphLine line6 = new GraphLine(ORANGE, colorWidth);
        line6.mPoint1.setValues(mViewPort.mRight, mYellowToOrange);
        line6.mPoint2.setValues(mViewPort.mRight, mOrangeToRed);
        mFrameLines.add(line6);

        GraphLine line7 = new GraphLine(RED, colorWidth);
        line7.mPoint1.setValues(mViewPort.mRight, mOrangeToRed);
        line7.mPoint2.setValues(mViewPort.mRight, DEFAULT_CONTENT_MAX_Y);
        mFrameLines.add(line7);

        // Each added line is projected with the current view port, then given
        // setFixedScreenPos(true, false), the same flags as the horizontal help lines.
        for (GraphLine line : mFrameLines) {
            line.updateScreenPos(mViewPort);
            line.setFixedScreenPos(true, false);
        }

        line1.setFixedScreenPos(true, true);
        line2.setFixedScreenPos(true, true);
        line3.setFixedScreenPos(true, true);
    }

    /**
     * Rebuilds the labeled horizontal lines and the time ticks along the bottom. Nothing is built
     * until the view port has a positive width.
     */
    private void setupHelpLines() {
        if (mViewPort.getWidth() <= 0) {
            return;
        }

        mVerticalHelpLines.clear();
        mHorizontalHelpLines.clear();

        int colorWidth = mHelpLinesWidth;
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(mGraphTextColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(mAxisTextSize);

        // Twelve lines at 0, 20, ..., 220 cover the same range as the zone bar.
        int step = 20;
        for (int i = 0; i < 12; i++) {
            GraphLine line = new GraphLine(DIVIDER_COLOR, colorWidth);
            line.mPoint1.setValues(mViewPort.mLeft, step * i);
            line.mPoint2.setValues(mViewPort.mRight, step * i);
            line.setText(String.valueOf(step * i), textPaint, GraphLine.TextAlignment.LEFT);
            line.updateScreenPos(mViewPort);
            line.setFixedScreenPos(true, false);
            mHorizontalHelpLines.add(line);
        }

        SimpleDateFormat sdf = null;
        StringBuilder sb = null;
        int timeSteps = 7; // Default

        if (useRealTime()) {
            // A span under ten minutes shows seconds and uses five intervals instead of seven.
            boolean lessThan10Min = (mViewPort.mRight - mViewPort.mLeft) < 10 * 60 * 1000;
            if (lessThan10Min) {
                sdf = new SimpleDateFormat("HH:mm:ss");
                timeSteps = 5;
            } else {
                sdf = new SimpleDateFormat("HH:mm");
            }
        } else {
            // In elapsed mode, one builder is reused for every label.
            sb = new StringBuilder(12);
        }

        int timeInterval = 0;
        if (mIsLiveGraph) {
            timeInterval = getIntervalForLiveWidth((int) mViewPort.getWidth());
        } else {
            // Example: a history span of 700000 ms over 7 steps gives a tick every 100000 ms.
            timeInterval = (int) (mViewPort.getWidth() / timeSteps);
        }

        // Ticks start at the left edge if the first sample sits exactly on it; otherwise they
        // start at the first multiple of the interval at or after the left edge. Example: left
        // 12000 and interval 5000 give 12000 % 5000 = 2000, so the first tick is at 15000.
        double timeX = 0;
        if (mDataItems.size() > 0 && mDataItems.get(0).mValueX == mViewPort.mLeft) {
            timeX = mViewPort.mLeft;
        } else if (mViewPort.mLeft % timeInterval == 0) {
            timeX = mViewPort.mLeft;
        } else {
            timeX = (mViewPort.mLeft + timeInterval) - mViewPort.mLeft % timeInterval;
        }

        for (; timeX <= mViewPort.mRight; timeX += timeInterval) {
            GraphLine line = new GraphLine(DIVIDER_COLOR, colorWidth);
            line.mPoint1.setValues(timeX, mViewPort.mBottom - mViewPort.toContentViewDy(mTimeLinesHeight)); // Short tick above the bottom edge
            line.mPoint2.setValues(timeX, mViewPort.mBottom);

            String displayTime = null;
            if (useRealTime()) {
                // In real-time mode X is epoch milliseconds, formatted in the default time zone.
                displayTime = sdf.format(new Date((long) timeX));
            } else {
                sb.setLength(0);
                // Otherwise X is elapsed milliseconds, converted to whole seconds for the label.
                displayTime = Utils.formatElapsedTime(sb, (long) timeX / 1000);
            }
            line.setText(displayTime, textPaint, GraphLine.TextAlignment.BOTTOM);
            line.updateScreenPos(mViewPort);
            line.setFixedScreenPos(false, true);
            mVerticalHelpLines.add(line);
        }
    }

    /**
     * Called after every view port change. It reprojects all lines, picks the visible items,
     * rebuilds the help lines and redraws.
     */
    private void viewPortUpdated() {
        for (GraphLine line : mHorizontalHelpLines) {
            line.updateScreenPos(mViewPort);
        }
        for (GraphLine line : mVerticalHelpLines) {
            line.updateScreenPos(mViewPort);
        }
        for (GraphLine line : mFrameLines) {
            line.updateScreenPos(mViewPort);
        }

        int count = mDataItems.size();
        double viewPortLeft = mViewPort.mLeft;
        // The sampled span ends at the last item or the right edge, whichever is smaller, so a
        // long recording zoomed into its start is not thinned.
        double lastX = count > 0 ? mDataItems.get(mDataItems.size() - 1).mValueX : 0;
        lastX = lastX > mViewPort.mRight ? mViewPort.mRight : lastX;
        // Sampling stride, one item per 200000 ms of visible span. Example: 1,000,000 ms visible
        // gives every 5th item. A span under 200000, or a view port panned past the last item,
        // gives 0 or less, which is raised to 1.
        int stride = (int) ((lastX - viewPortLeft) / 200000);
        stride = stride <= 0 ? 1 : stride;

        mVisibleDataItems.clear();

        // Check only every stride-th item, then always the last 10 items
        GraphDataItem beforeVisibleItem = null;

        boolean drawPoints = false;

        // Points are drawn only when 30 s or less is visible.
        if (mViewPort.getWidth() <= VISIBLE_POINTS_VIEW_PORT_WIDTH) {
            drawPoints = true;
        }

        int i = 0;
        // This loop stops ten short of the end, and the next one starts exactly there, so no item
        // is visited twice. Example: 1000 items with stride 5 visit 0, 5, ..., 985, then 990 to
        // 999. With ten items or fewer, only the second loop runs.
        for (; i < count - 10; i += stride) {
            beforeVisibleItem = updateDataItemViewPort(mDataItems.get(i), beforeVisibleItem, drawPoints);
        }
        i = Math.max(0, count - 10);
        for (; i < count; i++) {
            beforeVisibleItem = updateDataItemViewPort(mDataItems.get(i), beforeVisibleItem, drawPoints);
        }

        // Help lines need a laid-out width; before layout, onSizeChanged calls this method again.
        if (getWidth() > 0) {
            setupHelpLines();
            invalidate();
        }
    }

    /**
     * Returns the latest item inside the view port's X range, carrying the previous one forward
     * when this item is outside. When a visible item's previous visible item is not its linked
     * before-item, for example because the stride skipped items, it is relinked and given segments
     * that bridge the gap.
     */
    private GraphDataItem updateDataItemViewPort(GraphDataItem dataItem, GraphDataItem beforeVisibleItem, boolean drawPoint) {
        dataItem.updateScreenPos(mViewPort);

        // Live graphs keep the per-item point flags set when the data was loaded.
        if (!mIsLiveGraph) {
            dataItem.mDrawPoint = drawPoint;
        }

        if (dataItem.isInViewPortX(mViewPort)) {
            if (beforeVisibleItem != null && beforeVisibleItem != dataItem.mBeforeItem) {
                dataItem.mBeforeItem = beforeVisibleItem;
                ArrayList<GraphLine> lines = addLineBetweenItems(beforeVisibleItem, dataItem);
                dataItem.addBeforeLines(lines);
            }

            mVisibleDataItems.add(dataItem);
        } else {
            dataItem = beforeVisibleItem;
        }
        return dataItem;
    }

    /**
     * Help lines are drawn before clipping, filtered by their first point, so their labels can
     * extend into the padding. Data lines, then points on top, then frame lines are drawn inside
     * the clip.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setAntiAlias(true);

        canvas.drawColor(GRAPH_BACKGROUND_COLOR);

        for (GraphLine line : mHorizontalHelpLines) {
            if (mGraphContentRect.top <= (int) line.mPoint1.mScreenPosY && mGraphContentRect.bottom >= (int) line.mPoint1.mScreenPosY) {
                line.draw(canvas, mPaint);
            }
        }

        for (GraphLine line : mVerticalHelpLines) {
            if (mGraphContentRect.left <= (int) line.mPoint1.mScreenPosX && mGraphContentRect.right >= (int) line.mPoint1.mScreenPosX) {
                line.draw(canvas, mPaint);
            }
        }

        canvas.save();
        // Keeps segments that cross the content edge from spilling into the padding.
        canvas.clipRect(mGraphContentRect);

        for (GraphDataItem dataItem : mVisibleDataItems) {
            dataItem.drawLine(canvas, mPaint);
        }
        for (GraphDataItem dataItem : mVisibleDataItems) {
            dataItem.drawPoint(canvas, mPaint);
        }

        for (GraphLine line : mFrameLines) {
            line.draw(canvas, mPaint);
        }

        canvas.restore();
    }

    /**
     * The scale detector is fed only when a zoom axis is enabled. Once scaling starts, panning is
     * suppressed until the finger lifts; the two results are OR'd.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTouchEnabled) {
            return false;
        }

        boolean handled = false;

        if (mXAxisZoomEnabled || mYAxisZoomEnabled) {
            handled = mScaleDetector.onTouchEvent(ev);
        }

        if (mScaleDetector.isInProgress()) {
            mScaleInProgress = true;
            mScaleListener.detectScaleDirection(ev);
        }

        if (!mScaleInProgress && mPanEnabled) {
            handled = mGestureDetector.onTouchEvent(ev) || handled;
        }

        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            mScaleInProgress = false;
        }

        return handled;
    }

    /**
     * Locks each pinch to one axis, chosen once per gesture by detectScaleDirection, and converts
     * the detector's factors into view port zoom.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private boolean mIsScalingX;
        private boolean mIsScalingY;

        /**
         * Clears the axis lock so each new pinch chooses again.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mIsScalingX = false;
            mIsScalingY = false;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // The factor is mirrored around 1, so it moves opposite to the finger span: spreading
            // with a factor of 1.1 gives 0.9. The per-axis factors below are mirrored in the same
            // way from the span ratios.
            float scaleX = (1.0f - scaleFactor) + 1.0f;

            float scaleFactorX =  1.0f - detector.getCurrentSpanX() / detector.getPreviousSpanX();
            scaleFactorX = scaleFactorX + 1.0f;

            float scaleFactorY = 1.0f - detector.getCurrentSpanY() / detector.getPreviousSpanY();
            scaleFactorY = scaleFactorY + 1.0f;

            if (scaleX != 1) {
                // No zoom happens until an axis is locked; in the locked case, the other axis gets
                // a factor of 1.
                if (mIsScalingX || mIsScalingY) {
                    float newScaleFactorX = scaleFactorX;
                    float newScaleFactorY = scaleFactorY;

                    if (mIsScalingX) {
                        newScaleFactorY = 1;
                    } else if (mIsScalingY) {
                        newScaleFactorX = 1;
                    }

                    if (mOneAxisZoom) {
                        mViewPort.zoom(newScaleFactorX, newScaleFactorY);
                    } else {
                        // This branch does not use the axis lock; each enabled axis gets the same
                        // uniform factor.
                        double xScale = mXAxisZoomEnabled ? scaleX : 1;
                        double yScale = mYAxisZoomEnabled ? scaleX : 1;
                        mViewPort.zoom(xScale, yScale);
                    }

                    viewPortUpdated();
                }
            }

            return true;
        }

        /**
         * Locks on the first event with two pointers. A wider horizontal finger spread chooses X;
         * for example, 300 px apart in X and 100 px in Y. A disabled axis then forces the other
         * one.
         */
        public void detectScaleDirection(MotionEvent ev) {
            if (ev.getPointerCount() > 1 && !mIsScalingX && !mIsScalingY) {
                if (Math.abs(ev.getX(0) - ev.getX(1)) > Math.abs(ev.getY(0) - ev.getY(1))) {
                    mIsScalingX = true;
                } else {
                    mIsScalingY = true;
                }

                if (!mXAxisZoomEnabled) {
                    mIsScalingX = false;
                    mIsScalingY = true;
                } else if (!mYAxisZoomEnabled) {
                    mIsScalingX = true;
                    mIsScalingY = false;
                }
            }
        }
    }

    /**
     * Pans the view port, shows a toast for a tapped item, and toggles the zoom on double-tap.
     * mTappedItem remembers the last tapped item so its animation can be cancelled.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GraphDataItem mTappedItem;

        /**
         * Returning true on down lets GestureDetector go on to report scrolls and taps for this
         * gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Each scroll event moves along its dominant axis only, so a diagonal drag pans
            // straight.
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                distanceY = 0;
            } else {
                distanceX = 0;
            }

            // Pixel distances are converted to content units. Y is negated because the content Y
            // axis grows upward, as the tick placement in setupHelpLines shows.
            mViewPort.move(mViewPort.toContentViewDx(distanceX), mViewPort.toContentViewDy(-distanceY));
            viewPortUpdated();

            return true;
        }

        /**
         * A tap on empty space, or on an item that is still animating, is ignored. A previous
         * item's running animation is cancelled before the new one starts.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            GraphDataItem tappedItem = findTouchedItem(e.getX(), e.getY());
            if (tappedItem == null || tappedItem.isAnimating()) {
                return false;
            }

            if (mTappedItem != null && mTappedItem.isAnimating()) {
                mTappedItem.cancelTapAnimation(GraphView.this);
            }

            mTappedItem = tappedItem;
            mTappedItem.startTapAnimation(GraphView.this);

            if (mGraphToast != null) {
                // In real-time mode X holds the sample's clock time, shown as on the time axis.
                mGraphToast.show(GraphView.this,
                        String.valueOf((int) mTappedItem.mValueY),
                        useRealTime() ? new SimpleDateFormat("HH:mm:ss").format(new Date((long) mTappedItem.mValueX))
                                : Utils.formatElapsedTime((long) mTappedItem.mValueX / 1000));
            }

            // In elapsed mode, the toast shows the tapped item's X as whole seconds from the first
            // sample, and Y as a whole heart rate.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Toggles between two levels. Example: an X zoom of 1 becomes 0.5 on both axes; 0.5 or
            // 0.3 becomes 1.
            if (mViewPort.mZoomValueX > 0.5d) {
                mViewPort.setZoomValues(0.5d, 0.5d);
            } else {
                mViewPort.setZoomValues(1, 1);
            }

            viewPortUpdated();

            return true;
        }

        /**
         * Only visible items are searched, and the first match in list order wins.
         */
        private GraphDataItem findTouchedItem(float x, float y) {
            for (GraphDataItem item : mVisibleDataItems) {
                if (item.isTouched(x, y)) {
                    return item;
                }
            }
            return null;
        }
    }
}
