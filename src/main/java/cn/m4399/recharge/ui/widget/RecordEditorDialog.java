/*
 * Inflates its layout into itself and sends the two buttons' taps to an Editor given by setEditor.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.m4399.recharge.utils.common.ResUtil;

/**
 * The content of the dialog a long press on an order record opens: copy the order id, or cancel.
 */
public class RecordEditorDialog extends LinearLayout {

    /**
     * Gets the dialog's two choices: onConfirm for copy, onCancel for cancel.
     */
    public interface Editor {
        void onConfirm();

        void onCancel();
    }

    public RecordEditorDialog(Context context) {
        super(context);
        // Uses this view as the root, so the inflated buttons become its children.
        LayoutInflater.from(context).inflate(ResUtil.getLayoutId("m4399_rec_dialog_record_editor"), this);
    }

    /**
     * Must be called before the buttons do anything. Calling it again replaces the listeners.
     */
    public void setEditor(final Editor editor) {
        findViewById(ResUtil.getId("record_copy")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.onConfirm();
            }
        });
        findViewById(ResUtil.getId("record_cancel")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.onCancel();
            }
        });
    }
}
