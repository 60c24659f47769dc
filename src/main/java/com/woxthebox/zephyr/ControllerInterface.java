package com.woxthebox.zephyr;

import android.app.Fragment;

import com.woxthebox.zephyr.service.SensorService;

/**
 * Interface for the main activity
 */
public interface ControllerInterface
{
    /**
     * Shows the specified Fragment
     *
     * @param fragment The Fragment to show
     * @param show {@code true} to show the Fragment, {@code false} to hide it.
     */
    void showFragment(final Fragment fragment, final boolean show);

    /**
     * Shows or hides the back arrow in the left corner of the ActionBar.
     *
     * @param show {@code true} to show the back arrow, else {@code false} to hide it
     */
    void setActionbarUpEnabled(final boolean show);

    /**
     * Gets if the navigation drawer is visible
     *
     * @return {@code true} if the navigation drawer is visible
     */
    boolean isNavigationDrawerVisible();

    /**
     * Gets SensorConnection to the SensorService.
     *
     * @return The SensorConnection instance connected to the SensorService
     */
    SensorService.SensorConnection getSensorConnection();
}
