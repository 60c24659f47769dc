/*
 * Wraps an inflated dialog layout so callers can fill its title, message and up to three buttons
 * through chained setters, each of which returns this view. onFinishInflate looks up the child
 * views by id, so every setter depends on the layout containing those ids and on inflation having
 * finished. Each setter makes its part visible when it fills it. Nothing here hides a part again,
 * so the layout's initial visibility decides what stays hidden.
 */
package com.woxthebox.zephyr.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.woxthebox.zephyrsensor.R;

public class DialogView extends LinearLayout {
    private View mButtonPanel;
    private View mTitlePanel;
    private TextView mTitle;
    private TextView mMessage;
    private Button mPositiveButton;
    private Button mNegativeButton;
    private Button mNeutralButton;

    public DialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the XML children exist. Before this call the fields are null, and any setter
        // would throw when it dereferences them.
        mTitlePanel = findViewById(R.id.dialog_title_panel);
        mButtonPanel = findViewById(R.id.dialog_button_panel);
        mTitle = (TextView) findViewById(R.id.dialog_title);
        mMessage = (TextView) findViewById(R.id.dialog_message);
        mPositiveButton = (Button) findViewById(R.id.dialog_button_positive);
        mNegativeButton = (Button) findViewById(R.id.dialog_button_negative);
        mNeutralButton = (Button) findViewById(R.id.dialog_button_neutral);
    }

    public DialogView setTitle(int titleResId) {
        // Resolves the resource through the context and delegates, so each part's text and
        // visibility logic lives in the CharSequence overload only.
        return setTitle(getContext().getText(titleResId));
    }

    public DialogView setTitle(final CharSequence title) {
        mTitle.setText(title);
        // The enclosing panel is made visible, not just the text view, so a title panel that the
        // layout starts hidden appears together with its text.
        mTitlePanel.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogView setMessage(int messageId) {
        return setMessage(getContext().getText(messageId));
    }

    public DialogView setMessage(final CharSequence message) {
        mMessage.setText(message);
        mMessage.setVisibility(VISIBLE);
        return this;
    }

    public DialogView setPositiveButton(int textId, OnClickListener listener) {
        return setPositiveButton(getContext().getText(textId), listener);
    }

    public DialogView setPositiveButton(CharSequence text, OnClickListener listener) {
        mPositiveButton.setText(text);
        mPositiveButton.setOnClickListener(listener);
        mPositiveButton.setVisibility(VISIBLE);
        // Each of the three button setters shows this shared panel, so the panel appears as soon
        // as the first button is set, whichever one it is.
        mButtonPanel.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogView setNegativeButton(int textId, OnClickListener listener) {
        return setNegativeButton(getContext().getText(textId), listener);
    }

    public DialogView setNegativeButton(CharSequence text, OnClickListener listener) {
        mNegativeButton.setText(text);
        mNegativeButton.setOnClickListener(listener);
        mNegativeButton.setVisibility(VISIBLE);
        mButtonPanel.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogView setNeutralButton(int textId, OnClickListener listener) {
        return setNeutralButton(getContext().getText(textId), listener);
    }

    public DialogView setNeutralButton(CharSequence text, OnClickListener listener) {
        mNeutralButton.setText(text);
        mNeutralButton.setOnClickListener(listener);
        mNeutralButton.setVisibility(VISIBLE);
        mButtonPanel.setVisibility(View.VISIBLE);
        return this;
    }

}
