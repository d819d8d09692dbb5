/*
 * Places each child of a frame at a point given in a fixed content space, measured from the box's
 * centre and scaled to its current size. The content size is set from outside. onLayout first lets
 * FrameLayout place every child. It then moves each child that carries this class's LayoutParams
 * so that its chosen anchor point lands on the scaled offset, while children with other params
 * keep their FrameLayout position.
 */
package com.dalralix.thewalk.ui.views.tutorial;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A FrameLayout allowing the children to be centered at positions defined
 * relative to a content size.
 */
public class AdjustableFrameLayout extends FrameLayout {
  /**
   * Size of the content space that offsets refer to. Both values are read on every layout pass, so
   * they need to be set before layout for the scaling to mean anything.
   */
  private int contentWidth;
  private int contentHeight;

  public int getContentWidth() {
    return contentWidth;
  }

  public void setContentWidth(int contentWidth) {
    this.contentWidth = contentWidth;
  }

  public int getContentHeight() {
    return contentHeight;
  }

  public void setContentHeight(int contentHeight) {
    this.contentHeight = contentHeight;
  }

  public AdjustableFrameLayout(Context context) {
    super(context);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // FrameLayout places all children first, and the loop below then overrides the position of
    // children that use this class's params.
    super.onLayout(changed, left, top, right, bottom);
    int childCount = getChildCount();
    int containerWidth = right - left;
    int containerHeight = bottom - top;
    int actualX = getPaddingLeft() + containerWidth / 2;
    int actualY = getPaddingTop() + containerHeight / 2;
    float widthScale = (float) containerWidth / contentWidth;
    float heightScale = (float) containerHeight / contentHeight;
    // Taking the smaller ratio keeps the content's aspect ratio. A 1000x800 box with 500x500
    // content gives ratios 2.0 and 1.6, so an offset of 100 lands 160 pixels from the centre.
    float minScale = Math.min(widthScale, heightScale);
    for (int i = 0; i < childCount; ++i) {
      View child = getChildAt(i);
      ViewGroup.LayoutParams params = child.getLayoutParams();
      if (LayoutParams.class.isInstance(params)) {
        LayoutParams childParams = (LayoutParams) params;
        LayoutParams.Offset offset = childParams.offset;
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        // The anchor picks which point of the child lands on the target. LEFT or a null value
        // leaves the left edge there, CENTER shifts left by half the width and RIGHT by the full
        // width; for example, target 660, width 80 and CENTER give 620.
        int childX = actualX + (int) (offset.horizontal * minScale);
        if (childParams.anchor.horizontal == LayoutParams.Anchor.HorizontalPosition.CENTER) {
          childX -= width / 2;
        } else if (childParams.anchor.horizontal == LayoutParams.Anchor.HorizontalPosition.RIGHT) {
          childX -= width;
        }
        int childY = actualY + (int) (offset.vertical * minScale);
        if (childParams.anchor.vertical == LayoutParams.Anchor.VerticalPosition.CENTER) {
          childY -= height / 2;
        } else if (childParams.anchor.vertical == LayoutParams.Anchor.VerticalPosition.BOTTOM) {
          childY -= height;
        }
        int childRight = childX + width;
        int childBottom = childY + height;
        child.layout(childX, childY, childRight, childBottom);
      }
    }
  }

  /**
   * Per-child placement: the offset is in content units, and the anchor fields start null until
   * assigned.
   */
  public static class LayoutParams extends FrameLayout.LayoutParams {
    public Offset offset = new Offset();
    public Anchor anchor = new Anchor();

    public LayoutParams(int width, int height) {
      super(width, height);
    }

    public static class Offset {
      public int horizontal;
      public int vertical;
    }

    public static class Anchor {
      public enum VerticalPosition {
        TOP, CENTER, BOTTOM
      }
      public VerticalPosition vertical;
      public enum HorizontalPosition {
        LEFT, CENTER, RIGHT
      }
      public HorizontalPosition horizontal;
    }
  }
}
