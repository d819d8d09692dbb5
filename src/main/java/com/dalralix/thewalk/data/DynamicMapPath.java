/*
 * Builds a path point by point as a chain of cubic Bézier segments. New points wait in mNewPoints.
 * Whenever three are pending, buildCurves turns each group of three into a segment that starts at
 * the last fitted point in mBezierPoints, so neighbouring segments share an endpoint. Each
 * finished segment is appended to the inherited curve, to mCurves and to mNewCurves; getNewCurves
 * drains mNewCurves. fillOut pads a partial group into one more segment, and resetPath returns the
 * path to just the origin.
 */
package com.dalralix.thewalk.data;

import com.dalralix.thewalk.data.json.MapPath;
import com.dalralix.thewalk.math.ConjoinedCurve;
import com.dalralix.thewalk.math.CubicBezier;
import com.dalralix.thewalk.math.Curve;
import com.dalralix.thewalk.math.Point;

import java.util.ArrayList;
import java.util.Arrays;

public class DynamicMapPath extends MapPath {

  private static final String TAG = DynamicMapPath.class.getSimpleName();
  private static final boolean DEBUG = false;

  private ArrayList<Point> mNewPoints, mBezierPoints;
  private ArrayList<Curve> mNewCurves, mCurves, mTransferCurves;
  private Point mOrigin;
  /**
   * Scratch array that is refilled before each CubicBezier is built.
   */
  private Point[] assemblyPoints = new Point[4];

  public DynamicMapPath(float x, float y) {
    super("0", 1.0f, null, null, null);
    mOrigin = new Point(x, y);
    mBezierPoints = new ArrayList<Point>();
    mBezierPoints.add(mOrigin);
    mNewPoints = new ArrayList<Point>();
    mCurves = new ArrayList<Curve>();
    mNewCurves = new ArrayList<Curve>();
    mTransferCurves = new ArrayList<Curve>();
  }

  public DynamicMapPath(Point[] pointList) {
    super("0", 1.0f, null, null, null);
    // pointList must hold at least one point. For 8 points the origin is fitted, 7 are pending,
    // and updateCurves builds 7/3 = 2 segments, leaving 1 pending.
    mOrigin = pointList[0];
    mBezierPoints = new ArrayList<>();
    mBezierPoints.add(mOrigin);
    mNewPoints = new ArrayList<>(Arrays.asList(pointList));
    mNewPoints.remove(0);
    mTransferCurves = new ArrayList<>();
    mCurves = new ArrayList<>();
    mNewCurves = new ArrayList<>();
    updateCurves();
  }

  @Override public Point[] getBezierPoints() {
    Point[] retPoints = new Point[mBezierPoints.size()];
    retPoints = mBezierPoints.toArray(retPoints);
    return retPoints;
  }

  public Point[] getCurvePoints() {
    Point[] retPoints;
    // Pads with copies of the last point until the count has the form 4 + 3k. For example, 6
    // points give offset (6-4)%3 = 2 and an array of 6-2+3 = 7. Java's remainder keeps the sign,
    // so a count of 1 gives 0 and is returned unpadded.
    int offset = (mBezierPoints.size() - 4) % 3;
    if (offset != 0) {
      retPoints = new Point[mBezierPoints.size() - offset + 3];
      for (int i = 0; i < mBezierPoints.size(); i++) {
        retPoints[i] = mBezierPoints.get(i);
      }
      for (int i = mBezierPoints.size(); i < retPoints.length; i++) {
        retPoints[i] = mBezierPoints.get(mBezierPoints.size() - 1);
      }
    } else
      retPoints = getBezierPoints();
    return retPoints;
  }

  public void addBezierPoint(float x, float y) {
    Point newPoint = new Point(x, y);
    // A point becomes the start of the fitted list only when that list is empty. Otherwise it
    // waits in the pending list until a group of three is complete.
    if (mBezierPoints.size() < 1)
      mBezierPoints.add(newPoint);
    else
      mNewPoints.add(newPoint);
    updateCurves();
  }

  public void updateCurves() {
    // The first test holds whenever a fitted start point exists, so in practice three pending
    // points trigger a build.
    if (mBezierPoints.size() + mNewPoints.size() >= 4 && mNewPoints.size() >= 3)
      buildCurves();
  }

  public void buildCurves() {
    // Integer division: with 5 pending points one segment is built and 2 stay pending.
    int curveCount = mNewPoints.size() / 3;
    for (int i = 0; i < curveCount; i++) {
      // Each segment starts at the previous segment's end, which keeps the chain continuous.
      assemblyPoints[0] = mBezierPoints.get(mBezierPoints.size() - 1);
      assemblyPoints[1] = mNewPoints.get(0);
      assemblyPoints[2] = mNewPoints.get(1);
      assemblyPoints[3] = mNewPoints.get(2);
      mTransferCurves.add(new CubicBezier(assemblyPoints));
      mBezierPoints.add(mNewPoints.get(0));
      mBezierPoints.add(mNewPoints.get(1));
      mBezierPoints.add(mNewPoints.get(2));
      mNewPoints.remove(0);
      mNewPoints.remove(0);
      mNewPoints.remove(0);
    }

    // The first segment seeds a ConjoinedCurve in the inherited curve field; later segments extend
    // it in order.
    for (Curve curve : mTransferCurves) {
      mCurves.add(curve);
      if (this.curve == null)
        this.curve = ConjoinedCurve.createFromCurve(curve);
      else
        ((ConjoinedCurve) this.curve).addCurve(curve);
      mNewCurves.add(curve);
    }

    mTransferCurves.clear();
  }

  @Override public Curve getCurve() {
    Curve ret;
    if (this.curve != null) {
      ret = curve;
    } else {
      // Before any segment exists, a degenerate curve with all four control points at the origin
      // is returned.
      Point[] origin = new Point[4];
      for (int i = 0; i < origin.length; i++) {
        origin[i] = mOrigin;
      }
      ret = ConjoinedCurve.createFromCubicPointList(origin);
    }
    return ret;
  }

  public ArrayList<Curve> getNewCurves() {
    // Hands back a copy and clears the list, so each segment is reported once and
    // pendingPathUpdate turns false.
    ArrayList<Curve> ret = new ArrayList<>();
    ret.addAll(mNewCurves);
    mNewCurves.clear();
    return ret;
  }

  public ArrayList<Curve> getAllCurves() {
    // Returns the live list, not a copy.
    return mCurves;
  }

  @Override public void setPointPartWayAlongPath(Point point, float distancePercentage) {
    // Acts only when more than four points are fitted, which with 1 + 3k points means at least two
    // segments. Otherwise the point is left unchanged.
    if (mBezierPoints.size() > 4)
      getCurve().setPointPartWayAlongCurve(point, distancePercentage, FAST_BEZIER_CALCULATION_PRECISION);
  }

  @Override public float getLengthWithMultiplier(int stepIterations) {
    float distance = 0;
    // Returns 0 until more than four points are fitted. The length is then divided by the
    // inherited pacingMultiplier.
    if (mBezierPoints.size() > 4) {
      distance = getCurve().getLength(stepIterations);
      distance /= pacingMultiplier;
    }
    return distance;
  }

  public void resetPath() {
    // Clearing curve makes the next buildCurves seed a fresh ConjoinedCurve. Re-adding the origin
    // makes new segments start there again.
    curve = null;
    mBezierPoints.clear();
    mNewPoints.clear();
    mNewCurves.clear();
    mCurves.clear();
    mBezierPoints.add(mOrigin);
  }

  public boolean pendingPathUpdate() {
    return mNewCurves.size() > 0;
  }

  /**
   * Clip all points that haven't been fitted yet.
   */
  public void clip() {
    for (Point pointToClip : mNewPoints) {
      // Removes fitted points equal to pending ones; mNewPoints is disjoint from mBezierPoints,
      // so normally nothing is removed.
      mBezierPoints.remove(pointToClip);
    }
    mNewPoints.clear();
  }

  /**
   * Pads the points not yet fitted out to a complete curve, ending on
   * a duplicated last point.
   */
  public void fillOut() {
    // Trace with fitted end L and pending [A,B]: the anchor is L, both are removed, and [L,B',B'']
    // yields segment L,L,B',B''. With [A,B,C,D,E], the anchor is C, D and E are dropped, and
    // [A,B,C,C,E',E''] yields L,A,B,C and C,C,E',E''.
    if (mNewPoints.size() % 3 != 0) {
      int pointToSubtract = Math.min(mNewPoints.size(), 2);
      Point anchor;
      if (mNewPoints.size() > 3)
        anchor = mNewPoints.get(mNewPoints.size() - 1 - pointToSubtract);
      else
        anchor = mBezierPoints.get(mBezierPoints.size() - 1);
      // Copies are used, so the last two control points are separate objects with the same
      // coordinates.
      Point endAnchor = new Point(mNewPoints.get(mNewPoints.size() - 1));
      for (int i = 0; i < pointToSubtract; i++) {
        mNewPoints.remove(mNewPoints.size() - 1);
      }
      mNewPoints.add(anchor);
      mNewPoints.add(endAnchor);
      mNewPoints.add(new Point(endAnchor));
      updateCurves();
    }
  }

  public Point getLastPoint() {
    // Returns the last pending point if there is one, otherwise the last fitted point.
    return mNewPoints.size() > 0
        ? mNewPoints.get(mNewPoints.size() - 1)
        : mBezierPoints.get(mBezierPoints.size() - 1);
  }
}
