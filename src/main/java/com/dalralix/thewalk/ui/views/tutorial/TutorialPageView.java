/*
 * Builds one tutorial page from a Page's data and style. In FIXED_POSITION mode it adds a
 * full-page background image, a caption pinned to the bottom, and an AdjustableFrameLayout filling
 * the space above the caption. That container holds the page image, text annotations placed
 * relative to the image centre, and a vertical list of icon-and-text items, while the caption
 * starts fully transparent. In SCROLLING mode only the caption is added. Each constructor ends
 * with updateStyle, which sets the background colour and makes the view fill its parent.
 */
package com.dalralix.thewalk.ui.views.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.data.tutorial.Annotation;
import com.dalralix.thewalk.data.tutorial.Page;
import com.dalralix.thewalk.data.tutorial.Style;

public class TutorialPageView extends RelativeLayout {
  public enum ContentType {
    SCROLLING,
    FIXED_POSITION
  }

  public TutorialPageView(Context context) {
    super(context);
  }

  public TutorialPageView(Context context, Page page,
      ContentType contentType) {
    super(context);
    View caption = null;
    // The background image is added first, so it sits beneath every view added later.
    if (contentType == ContentType.FIXED_POSITION) {
      loadBackgroundImage(context, page);
    }
    // The caption must exist before the content container, whose layout rule uses the caption's id
    // to end just above it.
    caption = loadCaption(context, page);//加载说明文字

    if (contentType == ContentType.FIXED_POSITION) {
      loadContentContainer(context, page, caption);//加载内容们

      // The caption still takes its space in the layout but starts invisible.
      caption.setAlpha(0);
    }
    updateStyle(context, page.getStyle());//更新样式
  }

  /**
   * Builds a page with only the style's background colour and fill-parent sizing, and no content
   * views.
   */
  public TutorialPageView(Context context,
      Style style) {
    super(context);
    updateStyle(context, style);//更新样式
  }

  /**
   * Returns null and adds nothing when the page has no background bitmap. CENTER_CROP keeps the
   * aspect ratio and crops whatever overflows the page.
   */
  private View loadBackgroundImage(Context context,
      Page page) {
    Bitmap bitmap = page.getBackgroundImage();

    ImageView imageView = null;
    if (bitmap != null) {
      imageView = new ImageView(context);
      imageView.setImageBitmap(bitmap);
      LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
          LayoutParams.MATCH_PARENT);
      imageView.setLayoutParams(layoutParams);
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      addView(imageView);
    }

    return imageView;
  }

  private View loadCaption(Context context, Page page) {
    TextView caption = new TextView(context);
    caption.setText(page.getCaption());
    Style style = page.getStyle();

    caption.setTextSize(style.getCaptionSize());
    caption.setTypeface(style.getCaptionTypeface());
    caption.setGravity(Gravity.CENTER_HORIZONTAL);

    // Use captionMargin both on the sides and above the caption.
    int captionMargin = 20;
    // Use captionSize to mimic margin below.
    int bottomMargin = (int) (2.0 * style.getCaptionSize()) - captionMargin;
    caption.setTextColor(style.getTextColor());
    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(CENTER_HORIZONTAL);
    layoutParams.addRule(ALIGN_PARENT_BOTTOM);
    // With a caption size of 16, the bottom margin is 2 * 16 - 20 = 12, while the sides and top
    // get 20. These margins are raw pixels, not scaled by density.
    layoutParams.setMargins(captionMargin, captionMargin, captionMargin, bottomMargin);
    caption.setLayoutParams(layoutParams);
    // This id is what the content container refers to in order to sit above the caption.
    caption.setId(R.id.tutorial3);
    addView(caption);

    return caption;
  }


  private AdjustableFrameLayout loadContentContainer(Context context,
      Page page, View caption) {
    Style style = page.getStyle();
    // When the style asks for it, the same 20-pixel margin goes on all four sides, not only the
    // top.
    int margin = (style.getImageNeedsTopMargin() ? 20 : 0);

    AdjustableFrameLayout container = new AdjustableFrameLayout(context);
    // A zero height combined with the top and bottom rules lets RelativeLayout stretch the
    // container to fill the space between those edges.
    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
    layoutParams.addRule(CENTER_HORIZONTAL);
    layoutParams.addRule(ALIGN_PARENT_TOP);

    // Fill the space above the caption, or down to the bottom without one.
    if (caption != null) {
      layoutParams.addRule(ABOVE, caption.getId());
    } else {
      layoutParams.addRule(ALIGN_PARENT_BOTTOM);
    }
    layoutParams.setMargins(margin, margin, margin, margin);
    container.setLayoutParams(layoutParams);

    // Order matters here. The image sets the container's content size and is added first, so it is
    // drawn beneath the annotations and stacked items added after it.
    loadImage(context, container, page);
    loadAnnotations(context, container, page);
    loadStackedItems(context, container, page);
    addView(container);
    return container;
  }

  private void loadImage(Context context, AdjustableFrameLayout container, Page page) {
    Bitmap image = page.getImage();
    // The fallback is used only when there is no main image. With neither, the container's content
    // size stays at its initial zero.
    if (image == null) {
      image = page.getFallbackImage();
    }
    if (image != null) {
      Style style = page.getStyle();
      boolean edgeToEdge = style.isImageEdgeToEdge();

      // Edge-to-edge requests a height of Integer.MAX_VALUE instead of matching the parent's
      // height.
      int imageHeight = (edgeToEdge ? Integer.MAX_VALUE : LayoutParams.MATCH_PARENT);
      // The content size is the bitmap's pixel size, so annotation offsets are in image pixels.
      // The container scales them by the smaller of its width and height ratios, the same rule
      // FIT_CENTER uses to fit the image.
      container.setContentWidth(image.getWidth());
      container.setContentHeight(image.getHeight());

      // setup the image view
      ImageView imageView = new ImageView(context);
      imageView.setImageBitmap(image);

      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
          LayoutParams.MATCH_PARENT, imageHeight);
      layoutParams.gravity = Gravity.CENTER;
      imageView.setLayoutParams(layoutParams);
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      container.addView(imageView);
    }
  }

  //加注解
  private void loadAnnotations(Context context,
      AdjustableFrameLayout container, Page page) {
    Annotation[] annotations = page.getAnnotations();
    if (annotations != null) {
      Style style = page.getStyle();
      for (Annotation annotation : annotations) {
        // initialize text view逐个加
        TextView annotationView = new TextView(context);
        annotationView.setText(annotation.getText());

        // set its layout params
        AdjustableFrameLayout.LayoutParams layoutParams
            = new AdjustableFrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        // The anchor string is read as vertical-horizontal, such as "top-left" or "center-right".
        // A part matching none of the forms leaves that field null, which AdjustableFrameLayout
        // positions like TOP or LEFT.
        String anchor = annotation.getAnchor();
        if (anchor.startsWith("top-")) {
          layoutParams.anchor.vertical = AdjustableFrameLayout.LayoutParams.Anchor
              .VerticalPosition.TOP;
        } else if (anchor.startsWith("bottom-")) {
          layoutParams.anchor.vertical = AdjustableFrameLayout.LayoutParams.Anchor
              .VerticalPosition.BOTTOM;
        } else if (anchor.startsWith("center-")) {
          layoutParams.anchor.vertical = AdjustableFrameLayout.LayoutParams.Anchor
              .VerticalPosition.CENTER;
        }
        if (anchor.endsWith("-left")) {
          layoutParams.anchor.horizontal = AdjustableFrameLayout.LayoutParams.Anchor
              .HorizontalPosition.LEFT;
        } else if (anchor.endsWith("-right")) {
          layoutParams.anchor.horizontal = AdjustableFrameLayout.LayoutParams.Anchor
              .HorizontalPosition.RIGHT;
        } else if (anchor.endsWith("-center")) {
          layoutParams.anchor.horizontal = AdjustableFrameLayout.LayoutParams.Anchor
              .HorizontalPosition.CENTER;
        }

        // 相对中心的偏移量，按比例放大
        Annotation.Offset offsetOrNull = annotation.getOffsetFromCenter();
        // Without an offset both values stay zero, so the anchor point sits at the container
        // centre. With x 40 and scale 2, the horizontal offset is 80 content units.
        if (offsetOrNull != null) {
          layoutParams.offset.horizontal = offsetOrNull.x * offsetOrNull.scale;
          layoutParams.offset.vertical = offsetOrNull.y * offsetOrNull.scale;
        }

        // and other parameters
        annotationView.setLayoutParams(layoutParams);
        annotationView.setTypeface(style.getCaptionTypeface());
        annotationView.setTextColor(style.getTextColor());

        container.addView(annotationView);
      }
    }
  }

  //叠加项目
  private void loadStackedItems(Context context,
      AdjustableFrameLayout container, Page page) {
    Page.StackedItem[] stackedItems = page.getStackedItems();
    if (stackedItems != null) {
      Style style = page.getStyle();
      LinearLayout stackContainer = new LinearLayout(context);
      stackContainer.setOrientation(LinearLayout.VERTICAL);
      FrameLayout.LayoutParams stackContainerLayoutParams = new FrameLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      stackContainerLayoutParams.gravity = Gravity.CENTER;
      stackContainer.setLayoutParams(stackContainerLayoutParams);

      DisplayMetrics metrics = getResources().getDisplayMetrics();

      float scale = metrics.density;
      float minSupportedWidth = 320.0f;
      float minSupportedHeight = 560.0f;
      float minFactorX = metrics.widthPixels / scale / minSupportedWidth;
      float minFactorY = metrics.heightPixels / scale / minSupportedHeight;
      // The screen size in dp is compared with a 320x560 dp minimum. At density 2, a 600x1000
      // pixel screen is 300x500 dp, giving factors 0.9375 and 0.893, so magnification is 0.893 and
      // scale becomes 1.786.
      float minFactor = Math.min(minFactorX, minFactorY);
      // Shrink on screens smaller than the minimum size, never enlarge.
      float magnification = Math.min(1.0f, minFactor);
      scale = magnification * scale;

      float imageScale = scale / 2;
      float roundTo = 8;
      // The image scale is half the scaled density, rounded to the nearest eighth with a floor of
      // one eighth. Density 2 gives 1.0, density 3 gives 1.5, density 1 gives 0.5 and density 0.75
      // gives 0.375.
      float bounded = Math.max(Math.round(imageScale * roundTo), 1.0f);
      bounded /= roundTo;
      if (bounded != 0) {
        imageScale = bounded;
      } else {
        imageScale = 0.125f;
      }
      // The title width is 170 dp shrunk by the magnification. The detail view is aligned to both
      // title edges, so it shares this width.
      int maxWidth = (int) (170 * metrics.density * magnification);
      for (Page.StackedItem item : stackedItems) {
        RelativeLayout layout = new RelativeLayout(context);

        ImageView imageView = new ImageView(context);
        Bitmap image = item.getImage(page);
        imageView.setImageBitmap(image);
        // RelativeLayout rules resolve only among siblings within each item's own layouts, so
        // every item can reuse the same ids without clashing with the caption's id.
        imageView.setId(R.id.tutorial1);

        int actualImageWidth = (int) (image.getWidth() * imageScale);
        int actualImageHeight = (int) (image.getHeight() * imageScale);

        RelativeLayout textLayout = new RelativeLayout(context);

        TextView titleView = new TextView(context);
        titleView.setText(item.getTitle());
        titleView.setTextColor(item.getColor());
        titleView.setTypeface(style.getCaptionTypeface());
        // Text sizes are in scaled pixels and are reduced by the magnification on small screens.
        titleView.setTextSize(20 * magnification);
        titleView.setId(R.id.tutorial2);

        TextView detailView = new TextView(context);
        detailView.setText(item.getDetail());
        detailView.setTextColor(style.getTextColor());
        detailView.setTypeface(style.getCaptionTypeface());
        detailView.setTextSize(16 * magnification);
        detailView.setId(R.id.tutorial3);

        RelativeLayout.LayoutParams imageViewLayoutParams =
            new RelativeLayout.LayoutParams(actualImageWidth, actualImageHeight);
        imageView.setLayoutParams(imageViewLayoutParams);

        // The spacing is in raw pixels and shrinks with the square of the magnification: 20 at
        // full size, and 15 at 0.893.
        int offset = (int) (20 * magnification * magnification);

        RelativeLayout.LayoutParams textLayoutLayoutParams =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The text block sits to the right of the image, separated by the spacing, and is centred
        // vertically against it.
        textLayoutLayoutParams.addRule(RIGHT_OF, imageView.getId());
        textLayoutLayoutParams.setMargins(offset, 0, 0, 0);
        textLayoutLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textLayout.setLayoutParams(textLayoutLayoutParams);

        RelativeLayout.LayoutParams titleViewLayoutParams = new RelativeLayout.LayoutParams(
            maxWidth, LayoutParams.WRAP_CONTENT);
        titleViewLayoutParams.addRule(ALIGN_PARENT_TOP);
        titleView.setLayoutParams(titleViewLayoutParams);

        RelativeLayout.LayoutParams detailViewLayoutParams = new RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        detailViewLayoutParams.addRule(BELOW, titleView.getId());
        detailViewLayoutParams.addRule(ALIGN_LEFT, titleView.getId());
        detailViewLayoutParams.addRule(ALIGN_RIGHT, titleView.getId());
        detailView.setLayoutParams(detailViewLayoutParams);

        LinearLayout.LayoutParams layoutLayoutParams = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Each item is indented by half the spacing and separated vertically by the full spacing
        // above and below.
        layoutLayoutParams.setMargins(offset / 2, offset, 0, offset);
        layout.setLayoutParams(layoutLayoutParams);

        textLayout.addView(titleView);
        textLayout.addView(detailView);

        layout.addView(imageView);
        layout.addView(textLayout);

        stackContainer.addView(layout);
      }
      container.addView(stackContainer);
    }
  }

  private void updateStyle(Context context, Style style) {
    setBackgroundColor(style.getBackgroundColor());
    // Replaces this view's layout params with fill-parent in both directions, so the page covers
    // its parent.
    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT);
    setLayoutParams(layoutParams);
  }
}
