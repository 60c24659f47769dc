/*
 * Shows the sensor connection status as a card with an image, title, text and one action button,
 * whose content depends on SensorService.ConnectionState. setConnectionState first resets every
 * part to the not-connected look. Its switch then changes only what differs per state and wires
 * the button either to the system Bluetooth settings or to the host through Callback. Two
 * ConnectingAnimationView children pulse while connecting. Battery and heart rate texts are set
 * separately and are visible only in the connected state.
 */
package com.woxthebox.zephyr.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.woxthebox.zephyr.GoogleAnalyticsHelper;
import com.woxthebox.zephyr.service.SensorService;
import com.woxthebox.zephyrsensor.R;

public class ConnectionStateView extends RelativeLayout {
    /**
     * Implemented by the host that owns the sensor connection. The DISCONNECTED button calls
     * connectSensor, and the CONNECTED button calls startTracking with true.
     */
    public interface Callback {
        void connectSensor();
        void startTracking(boolean checkBattery);
    }

    private ConnectingAnimationView mLeftConnectingAnimation;
    private ConnectingAnimationView mRightConnectingAnimation;
    private TextView mStatusTitle;
    private TextView mStatusText;
    private TextView mStatusButton;
    private TextView mStatusIconBattery;
    private TextView mStatusIconHeartRate;
    private ImageView mStatusImage;
    private View mStatusIcons;

    public ConnectionStateView(Context context) {
        super(context);
    }

    public ConnectionStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConnectionStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLeftConnectingAnimation = (ConnectingAnimationView) findViewById(R.id.left_connecting_animation);
        mRightConnectingAnimation = (ConnectingAnimationView) findViewById(R.id.right_connecting_animation);
        mStatusTitle = (TextView) findViewById(R.id.status_title);
        mStatusText = (TextView) findViewById(R.id.status_text);
        mStatusButton = (TextView) findViewById(R.id.status_button);
        mStatusImage = (ImageView) findViewById(R.id.status_image);
        mStatusIcons = findViewById(R.id.status_icons);
        mStatusIconBattery = (TextView) findViewById(R.id.status_icon_battery);
        mStatusIconHeartRate = (TextView) findViewById(R.id.status_icon_heart_rate);

        // The two animations run in opposite directions. They must be set up here, before any
        // setConnectionState call, because starting or stopping them needs their animators.
        mLeftConnectingAnimation.setupAnimations(ConnectingAnimationView.Direction.RIGHT_TO_LEFT);
        mRightConnectingAnimation.setupAnimations(ConnectingAnimationView.Direction.LEFT_TO_RIGHT);
    }

    public void setBatteryText(String text, int color) {
        mStatusIconBattery.setText(text);
        mStatusIconBattery.setTextColor(color);
    }

    public void setHeartRate(String heartRate) {
        mStatusIconHeartRate.setText(heartRate);
    }

    public void setConnectionState(SensorService.ConnectionState connectionState, final Callback callback) {
        // These defaults describe the not-connected look, and each case below overrides only what
        // differs, so nothing carries over from the previous state.
        this.setVisibility(VISIBLE);
        mStatusImage.setImageResource(R.drawable.bluetooth_not_connected);
        mStatusText.setVisibility(VISIBLE);
        mStatusIcons.setVisibility(GONE);
        mStatusButton.setVisibility(VISIBLE);

        // Any state other than CONNECTING stops both animations, which also sets them GONE.
        if (connectionState == SensorService.ConnectionState.CONNECTING) {
            mLeftConnectingAnimation.startAnimation();
            mRightConnectingAnimation.startAnimation();
        } else {
            mLeftConnectingAnimation.stopAnimation();
            mRightConnectingAnimation.stopAnimation();
        }

        switch (connectionState) {
            case BLUETOOTH_DISABLED:
                mStatusTitle.setText(R.string.status_title_bluetooth_disabled);
                mStatusText.setText(R.string.status_text_bluetooth_disabled);
                mStatusButton.setText(R.string.status_button_bluetooth_disabled);
                // Each call installs a fresh listener that replaces the previous state's one.
                // BLUETOOTH_DISABLED and NOT_PAIRED both open the system Bluetooth settings
                // screen.
                mStatusButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        getContext().startActivity(intent);
                    }
                });
                break;
            case NOT_PAIRED:
                mStatusTitle.setText(R.string.status_title_not_paired);
                mStatusText.setText(R.string.status_text_not_paired);
                mStatusButton.setText(R.string.status_button_not_paired);
                mStatusButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        getContext().startActivity(intent);
                    }
                });
                break;
            case DISCONNECTED:
                mStatusTitle.setText(R.string.status_title_disconnected);
                mStatusText.setText(R.string.status_text_disconnected);
                mStatusButton.setText(R.string.status_button_disconnected);
                mStatusButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reconnecting is left to the host, and the analytics event is sent after
                        // the callback returns.
                        callback.connectSensor();
                        GoogleAnalyticsHelper.getInstance().sendLiveTrackingEvent(GoogleAnalyticsHelper.ACTION_RECONNECT);
                    }
                });
                break;
            case CONNECTING:
                mStatusTitle.setText(R.string.status_title_connecting);
                mStatusText.setText(R.string.status_text_connecting);
                // INVISIBLE rather than GONE keeps the button's space in the layout. The empty
                // listener replaces the previous one, so a stray click does nothing.
                mStatusButton.setVisibility(INVISIBLE);
                mStatusButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                break;
            case CONNECTED:
                // Only this state swaps the image and trades the status text for the battery and
                // heart rate icons.
                mStatusImage.setImageResource(R.drawable.bluetooth_connected);
                mStatusTitle.setText(R.string.status_title_connected);
                mStatusText.setVisibility(GONE);
                mStatusIcons.setVisibility(VISIBLE);
                mStatusButton.setText(R.string.status_button_connected);
                mStatusButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes true for checkBattery, so the host receives that flag on every
                        // start from this button.
                        callback.startTracking(true);
                        GoogleAnalyticsHelper.getInstance().sendLiveTrackingEvent(GoogleAnalyticsHelper.ACTION_START);
                    }
                });
                break;
            case TRACKING:
            case TRACKING_RECONNECTING:
                // While tracking, the whole card is hidden. The defaults above were still applied,
                // so they are in place when a later state shows the card again.
                setVisibility(GONE);
                break;
        }
    }

}
