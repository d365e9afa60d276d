// Stand-in for the SimpleTooltip library, written from the app's calls: a PopupWindow holding the
// given layout with the text, placed beside the anchor view. No arrow, overlay or animation is drawn.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final Builder b;
    private final PopupWindow popup;

    private SimpleTooltip(Builder b) {
        this.b = b;
        View content = LayoutInflater.from(b.context).inflate(b.layoutId, null);
        ((TextView) content.findViewById(b.textId)).setText(b.text);
        content.setBackgroundColor(b.backgroundColor);
        if (b.dismissOnInsideTouch) content.setOnClickListener(v -> dismiss());
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(b.dismissOnOutsideTouch);
        popup.setOnDismissListener(() -> {
            if (b.onDismissListener != null) b.onDismissListener.onDismiss(this);
        });
    }

    // Placed once the anchor is laid out: centred on it, on the side the gravity names.
    public void show() {
        b.anchorView.post(() -> {
            if (popup.isShowing() || !b.anchorView.isAttachedToWindow()) return;
            View content = popup.getContentView();
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int w = content.getMeasuredWidth(), h = content.getMeasuredHeight();
            int[] a = new int[2];
            b.anchorView.getLocationOnScreen(a);
            int aw = b.anchorView.getWidth(), ah = b.anchorView.getHeight();
            int x = a[0] + (aw - w) / 2, y = a[1] + (ah - h) / 2;
            switch (Gravity.getAbsoluteGravity(b.gravity, b.anchorView.getLayoutDirection())) {
                case Gravity.TOP: y = a[1] - h; break;
                case Gravity.LEFT: x = a[0] - w; break;
                case Gravity.RIGHT: x = a[0] + aw; break;
                default: y = a[1] + ah;
            }
            popup.showAtLocation(b.anchorView, Gravity.NO_GRAVITY, x, y);
        });
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text;
        private int gravity = Gravity.BOTTOM;
        /**
         * Both dismiss flags start false in this stub; the library's Builder starts them true.
         */
        private boolean dismissOnOutsideTouch, dismissOnInsideTouch;
        private int backgroundColor;
        private int layoutId, textId;
        private OnDismissListener onDismissListener;

        public Builder(Context context) { this.context = context; }

        public Builder anchorView(View v) { anchorView = v; return this; }
        public Builder text(CharSequence t) { text = t; return this; }
        public Builder gravity(int g) { gravity = g; return this; }
        public Builder animated(boolean on) { return this; }
        public Builder transparentOverlay(boolean on) { return this; }
        public Builder dismissOnOutsideTouch(boolean on) { dismissOnOutsideTouch = on; return this; }
        public Builder dismissOnInsideTouch(boolean on) { dismissOnInsideTouch = on; return this; }
        public Builder backgroundColor(int c) { backgroundColor = c; return this; }
        public Builder arrowColor(int c) { return this; }
        public Builder contentView(int layout, int textView) { layoutId = layout; textId = textView; return this; }
        public Builder onDismissListener(OnDismissListener l) { onDismissListener = l; return this; }

        /**
         * Nothing is checked in this stub; the library's build() throws IllegalArgumentException
         * when no context or anchor view was given.
         */
        public SimpleTooltip build() { return new SimpleTooltip(this); }
    }
}
