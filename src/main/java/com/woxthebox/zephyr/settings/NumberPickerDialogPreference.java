/*
 * Edits an integer preference in a dialog holding a NumberPicker and keeps the value clamped to a
 * minimum and maximum read from XML attributes. mSavedValue is the stored value, and mCurrentValue
 * is what the open picker shows. onClick seeds the picker from the saved value, onBindDialogView
 * builds the picker, and onDialogClosed stores the picked value when OK is pressed. SavedState
 * carries the range and both values across instance-state saves, so an open dialog comes back
 * showing the same number.
 */
package com.woxthebox.zephyr.settings;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.woxthebox.zephyrsensor.R;

import java.lang.reflect.Field;

public class NumberPickerDialogPreference extends DialogPreference {

    private static final int DEFAULT_MAX_VALUE = 100;
    private static final int DEFAULT_MIN_VALUE = 0;
    private static final int DEFAULT_VALUE = 0;

    private NumberPicker mNumberPicker;
    private int mMinValue;
    private int mMaxValue;
    private int mSavedValue;
    /**
     * -1 marks "not yet set", and onBindDialogView replaces it with the saved value.
     */
    private int mCurrentValue = -1;

    public NumberPickerDialogPreference(Context context) {
        this(context, null);
    }

    public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumberPickerDialogPreference, 0, 0);
        try {
            // Min is set before max while both are still 0. With XML values 10 and 50,
            // setMinValue(10) clamps the saved value to max(min(0, 0), 10) = 10, and
            // setMaxValue(50) then leaves it unchanged.
            setMinValue(a.getInteger(R.styleable.NumberPickerDialogPreference_minValue, DEFAULT_MIN_VALUE));
            setMaxValue(a.getInteger(R.styleable.NumberPickerDialogPreference_maxValue, DEFAULT_MAX_VALUE));
        } finally {
            a.recycle();
        }

        setDialogLayoutResource(R.layout.preference_number_picker_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // Both the persisted value and the XML default pass through setSavedValue, so they end up
        // inside the current range.
        setSavedValue(restore ? getPersistedInt(DEFAULT_VALUE) : (Integer) defaultValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, DEFAULT_VALUE);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        if (mCurrentValue == -1) {
            mCurrentValue = mSavedValue;
        }

        mNumberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        // Blocking descendant focus keeps the picker's text field from taking focus, so values are
        // chosen by scrolling.
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mNumberPicker.setMinValue(mMinValue);
        mNumberPicker.setMaxValue(mMaxValue);
        mNumberPicker.setValue(mCurrentValue);

        mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Tracking each change lets onSaveInstanceState keep the number the open dialog
                // shows.
                mCurrentValue = newVal;
            }
        });

        // On API 21 and above, reflection replaces the picker's private selection divider with the
        // app theme color. If the field is missing, the stack trace is printed; other failures are
        // ignored, and the default divider stays.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
                field.setAccessible(true);
                try {
                    Drawable drawable = new ColorDrawable(getContext().getResources().getColor(R.color.general_app_theme_color));
                    field.set(mNumberPicker, drawable);
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {

                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onClick() {
        // Each opening started by a click begins from the stored value, not from a number left by
        // a cancelled dialog.
        mCurrentValue = mSavedValue;
        super.onClick();
    }

    public int getMinValue() {
        return mMinValue;
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
        // Raising the minimum pulls the stored value up with it; for example, a saved value of 5
        // becomes 10 after setMinValue(10).
        setSavedValue(Math.max(mSavedValue, minValue));
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        setSavedValue(Math.min(mSavedValue, maxValue));
    }

    public int getSavedValue() {
        return mSavedValue;
    }

    public void setSavedValue(int savedValue) {
        // Clamps to [mMinValue, mMaxValue]; for example, 150 with range 0..100 gives max(min(150,
        // 100), 0) = 100. The value is persisted and listeners are notified only when it actually
        // changes.
        int value = Math.max(Math.min(savedValue, mMaxValue), mMinValue);
        if (value != mSavedValue) {
            mSavedValue = value;
            persistInt(value);
            notifyChanged();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // The value is read from the picker itself. callChangeListener lets an attached
            // listener veto it, and a cancelled dialog stores nothing.
            int value = mNumberPicker.getValue();
            if (callChangeListener(value)) {
                setSavedValue(value);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(parcelable);
        savedState.minValue = getMinValue();
        savedState.maxValue = getMaxValue();
        savedState.savedValue = getSavedValue();
        savedState.currentValue = mCurrentValue;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not written by this class go straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        // The range is restored before the saved value so the value is clamped against the
        // restored bounds.
        setMinValue(savedState.minValue);
        setMaxValue(savedState.maxValue);
        setSavedValue(savedState.savedValue);
        mCurrentValue = savedState.currentValue;

        // The superclass is called last because DialogPreference reopens a dialog that was showing
        // from here, and onBindDialogView must already find mCurrentValue restored.
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    private static class SavedState extends Preference.BaseSavedState {

        int minValue, maxValue, savedValue, currentValue;

        public SavedState(Parcel parcel) {
            super(parcel);
            // The read order must match writeToParcel: min, max, saved, then current, after the
            // superclass fields.
            minValue = parcel.readInt();
            maxValue = parcel.readInt();
            savedValue = parcel.readInt();
            currentValue = parcel.readInt();
        }

        public SavedState(Parcelable parcelable) {
            super(parcelable);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(minValue);
            dest.writeInt(maxValue);
            dest.writeInt(savedValue);
            dest.writeInt(currentValue);
        }

        /**
         * Parcelable requires this creator to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
