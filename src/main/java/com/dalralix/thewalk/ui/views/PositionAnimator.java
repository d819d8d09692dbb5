package com.dalralix.thewalk.ui.views;

import com.dalralix.thewalk.data.json.AnchoredCoordinate;
import com.dalralix.thewalk.math.Route;

/**
 * Moves a copy of the start coordinate along the route towards the end, at a fixed rate scaled per
 * frame.
 */
public class PositionAnimator {

  private Route mRoute;
  private AnchoredCoordinate mCurrent;
  private AnchoredCoordinate mStart;
  private AnchoredCoordinate mEnd;
  private float mWixelsPerSecond;
  private boolean mFinished = false;

  public PositionAnimator(Route route, AnchoredCoordinate from, AnchoredCoordinate to, float wixelsPerSecond) {
    mRoute = route;
    mStart = from;
    mCurrent = new AnchoredCoordinate(from);
    mEnd = to;
    this.mWixelsPerSecond = wixelsPerSecond;
  }

  /**
   * Example: 50 wixels per second, dt 0.1 and speedUpFactor 2 give a 10 wixel step. Once a step
   * takes the position out of the strict span between start and end it snaps to the end, and
   * isFinished stays true from then on; a step of zero leaves it where it is.
   */
  public AnchoredCoordinate getPosition(float dt, float speedUpFactor) {
    float wixels = mWixelsPerSecond * dt * speedUpFactor;
    mCurrent = mRoute.moveAlongRouteByDistanceInWorldUnits(mCurrent, wixels, 100);
    if (wixels > 0 && !mRoute.isCoordinateStrictlyBetweenTestCoordinates(mCurrent, mStart, mEnd)) {
      mCurrent = mEnd;
      mFinished = true;
    }

    return mCurrent;
  }

  public boolean isFinished() {
    return mFinished;
  }
}
