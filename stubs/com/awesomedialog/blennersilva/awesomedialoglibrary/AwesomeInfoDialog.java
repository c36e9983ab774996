// Stand-in for the AwesomeDialog library, written from its callers.
// Shows an androidx AlertDialog with the title, message, a tinted icon over a coloured circle and the buttons set.
package com.awesomedialog.blennersilva.awesomedialoglibrary;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

public class AwesomeInfoDialog {
    private final Context context;
    private CharSequence title;
    private CharSequence message;
    private int circleColorRes;
    private int iconRes;
    private int iconColorRes;
    private boolean cancelable = true;
    private String positiveText;
    private String negativeText;
    private int positiveBackgroundRes;
    private int positiveTextColorRes;
    private int negativeBackgroundRes;
    private int negativeTextColorRes;
    private Closure positiveClick;
    private Closure negativeClick;

    public AwesomeInfoDialog(Context context) {
        this.context = context;
    }

    public AwesomeInfoDialog setTitle(int stringRes) {
        this.title = context.getString(stringRes);
        return this;
    }

    public AwesomeInfoDialog setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public AwesomeInfoDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public AwesomeInfoDialog setColoredCircle(int colorRes) {
        this.circleColorRes = colorRes;
        return this;
    }

    public AwesomeInfoDialog setDialogIconAndColor(int drawableRes, int colorRes) {
        this.iconRes = drawableRes;
        this.iconColorRes = colorRes;
        return this;
    }

    public AwesomeInfoDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonText(String text) {
        this.positiveText = text;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonbackgroundColor(int colorRes) {
        this.positiveBackgroundRes = colorRes;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonTextColor(int colorRes) {
        this.positiveTextColorRes = colorRes;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonText(String text) {
        this.negativeText = text;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonbackgroundColor(int colorRes) {
        this.negativeBackgroundRes = colorRes;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonTextColor(int colorRes) {
        this.negativeTextColorRes = colorRes;
        return this;
    }

    public AwesomeInfoDialog setPositiveButtonClick(Closure closure) {
        this.positiveClick = closure;
        return this;
    }

    public AwesomeInfoDialog setNegativeButtonClick(Closure closure) {
        this.negativeClick = closure;
        return this;
    }

    private Drawable icon() {
        if (iconRes == 0) {
            return null;
        }
        Drawable glyph = ContextCompat.getDrawable(context, iconRes);
        if (glyph == null) {
            return null;
        }
        glyph = DrawableCompat.wrap(glyph.mutate());
        if (iconColorRes != 0) {
            DrawableCompat.setTint(glyph, ContextCompat.getColor(context, iconColorRes));
        }
        if (circleColorRes == 0) {
            return glyph;
        }
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(ContextCompat.getColor(context, circleColorRes));
        circle.setIntrinsicWidth(size);
        circle.setIntrinsicHeight(size);
        LayerDrawable layers = new LayerDrawable(new Drawable[] {circle, glyph});
        int inset = size / 5;
        layers.setLayerInset(1, inset, inset, inset, inset);
        return layers;
    }

    private static DialogInterface.OnClickListener run(Closure closure) {
        return (dialog, which) -> {
            if (closure != null) {
                closure.exec();
            }
            dialog.dismiss();
        };
    }

    private void style(Button button, int backgroundRes, int textColorRes) {
        if (button == null) {
            return;
        }
        if (backgroundRes != 0) {
            button.setBackgroundColor(ContextCompat.getColor(context, backgroundRes));
        }
        if (textColorRes != 0) {
            button.setTextColor(ContextCompat.getColor(context, textColorRes));
        }
    }

    public AwesomeInfoDialog show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon())
                .setCancelable(cancelable);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, run(positiveClick));
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, run(negativeClick));
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        style(dialog.getButton(DialogInterface.BUTTON_POSITIVE), positiveBackgroundRes, positiveTextColorRes);
        style(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), negativeBackgroundRes, negativeTextColorRes);
        return this;
    }
}
