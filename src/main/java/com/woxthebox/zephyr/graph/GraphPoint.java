/*
 * A point in graph value space that also caches its screen projection. updateScreenPos refreshes
 * the pixel coordinate from a GraphViewPort for each axis not marked fixed, and leaves fixed axes
 * at their directly assigned pixel values.
 */
package com.woxthebox.zephyr.graph;

public class GraphPoint {
  public double mValueX;
  public double mValueY;
  public float mScreenPosX;
  public float mScreenPosY;
  public boolean mFixedScreenPosX;
  public boolean mFixedScreenPosY;

  public GraphPoint() { }

  public GraphPoint(double valueX, double valueY) {
    mValueX = valueX;
    mValueY = valueY;
  }

  public void updateScreenPos(GraphViewPort graphViewPort) {
    if (!mFixedScreenPosX) {
      mScreenPosX = graphViewPort.toScreenViewX(mValueX);
    }
    if (!mFixedScreenPosY) {
      mScreenPosY = graphViewPort.toScreenViewY(mValueY);
    }
  }

  public void setValues(double x, double y) {
    mValueX = x;
    mValueY = y;
  }
}
