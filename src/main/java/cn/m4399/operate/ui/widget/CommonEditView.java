/*
 * A labelled input row that switches between a plain edit field, a second edit field restricted to
 * name characters, and a read-only text view, depending on which mode method is called. Each mode
 * method sets the label and hint and changes which child is visible; getContent and setTextContent
 * then act on the first visible child in the order edit field, text view, second field. All three
 * children report every change, trimmed, to one OnTextChangedListener, and the two edit fields
 * also show a delete button while they hold text. The second field's watcher checks the characters
 * and caps the length after each edit.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.recharge.utils.common.SpanFormatter;

public class CommonEditView extends LinearLayout {
    private EditText editText;
    private TextView labelView;
    private RelativeLayout deleteButton;
    private TextView textView;
    private OnTextChangedListener listener;
    private LimitEditText secondEditText;

    public CommonEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers such as textWatcher run before this constructor body, so the watcher
        // already exists when init binds it.
        init(context);
    }

    private void init(Context context) {

        View view = LayoutInflater.from(context).inflate(ResUtil.getLayout("m4399_ope_perfect_common_edit"), this);
        labelView = view.findViewById(ResUtil.getId("label"));
        editText = view.findViewById(ResUtil.getId("content_edit"));
        secondEditText = view.findViewById(ResUtil.getId("content_edit_second"));
        textView = view.findViewById(ResUtil.getId("content_tv"));
        deleteButton = view.findViewById(ResUtil.getId("delete"));
        bindListeners();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The delete button shows only while this field holds text and still has a key
            // listener; if either is missing, it is hidden.
            if (s != null && !TextUtils.isEmpty(s.toString()) && secondEditText.getKeyListener() != null) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }

            if (listener != null) {
                listener.onTextChanged(s == null ? "" : s.toString().trim());
            }
        }


        @Override
        public void afterTextChanged(Editable s) {
            // The cursor is captured before any edit so that the length trim below removes text
            // around where the user typed.
            selectionStart = secondEditText.getSelectionStart();
            selectionEnd = secondEditText.getSelectionEnd();
            String target = s.toString();
            // Text holding anything other than Latin letters, CJK ideographs in the U+4E00 to
            // U+9FA5 range, '|' or an apostrophe is stripped with removeMatches, a toast is shown,
            // and the cursor moves to the end.
            if (!SpanFormatter.matches("^[A-Za-z\\u4e00-\\u9fa5|']+$", target) && !TextUtils.isEmpty(target)) {
                ToastUtil.show(getContext(), ResUtil.getString("m4399_ope_bind_id_real_name_limit"));
                String newName = SpanFormatter.removeMatches("[^\\u4E00-\\u9FA5]", target);
                // The watcher is detached around replace because editing the Editable would
                // otherwise call afterTextChanged again from inside itself.
                secondEditText.removeTextChangedListener(this);
                s.replace(0, s.length(), newName.trim());
                secondEditText.addTextChangedListener(this);
                selectionStart = s.length();
                selectionEnd = s.length();
            }
            final int charNum = 30;
            // The length check uses the text as it is now, after any stripping above.
            int narrowNum = SpanFormatter.getCharLength(s.toString()) - charNum;
            if (narrowNum > 0) {
                // Removes about half the excess, rounded up, just before the cursor; with the
                // cursor at 32 and an excess of 3, delStart is 30 and characters 30 to 32 are
                // deleted.
                int delStart = selectionStart - (narrowNum % 2 == 0 ? narrowNum / 2 : narrowNum / 2 + 1);
                int total = s.length();
                s.delete(delStart <= total ? delStart : total, selectionEnd);
                // setText runs this watcher again on the shortened text, and the cursor is then
                // moved to the end of its trimmed length.
                secondEditText.setText(s);
                secondEditText.setSelection(s.toString().trim().length());
                ToastUtil.show(getContext(), ResUtil.getString("m4399_ope_bind_id_real_name_max"));
            }
        }
    };

    private void bindListeners() {

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both fields fires their watchers, which hide the delete button again.
                editText.setText("");
                secondEditText.setText("");
            }
        });

        secondEditText.addTextChangedListener(textWatcher);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && !TextUtils.isEmpty(s.toString()) && editText.getKeyListener() != null) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }

                if (listener != null) {
                    listener.onTextChanged(s == null ? "" : s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The text view only reports changes; it never shows the delete button.
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onTextChanged(s == null ? "" : s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setHint(String text) {
        editText.setHint(text);
        secondEditText.setHint(text);
    }

    private void setLabel(String text) {
        labelView.setText(text);
    }

    /**
     * Real-name mode hides the plain field and shows the second one, so the name watcher governs
     * input and getContent reads the second field.
     */
    public void setRealNameMode() {
        setLabel(ResUtil.getString("m4399_ope_perfect_info_realname"));
        setHint(ResUtil.getString("m4399_ope_perfect_info_realname_hint"));
        editText.setVisibility(View.GONE);
        secondEditText.setVisibility(View.VISIBLE);
    }

    /**
     * Only the plain edit field and the delete button are affected; the second field and the text
     * view keep their state.
     */
    public void disableInput() {
        editText.setEnabled(false);
        deleteButton.setClickable(false);
    }

    public void enableInput() {
        editText.setEnabled(true);
        deleteButton.setClickable(true);
    }

    /**
     * Birthday mode shows the text view, so its value comes from setTextContent rather than from
     * typing.
     */
    public void setBirthdayMode() {
        setLabel(ResUtil.getString("m4399_ope_perfect_info_birthday"));
        deleteButton.setVisibility(GONE);
        editText.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        textView.setHint(ResUtil.getString("m4399_ope_perfect_info_birthday_hint"));
    }

    public void setQqMode() {
        setLabel(ResUtil.getString("m4399_ope_perfect_info_qq"));
        setHint(ResUtil.getString("m4399_ope_perfect_info_qq_hint"));
    }

    public void setPhoneMode() {
        setLabel(ResUtil.getString("m4399_ope_perfect_info_phone"));
        setHint(ResUtil.getString("m4399_ope_perfect_info_phone_hint"));
        // Restricts the plain field to digits and at most 11 characters; setFilters replaces any
        // filters already on the field.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        final int length = 11;
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    public String getContent() {
        // Text is returned untrimmed, unlike the listener's value, and with no child visible the
        // result is empty.
        if (editText.getVisibility() == View.VISIBLE) {
            return editText.getText().toString();
        } else if (textView.getVisibility() == View.VISIBLE) {
            return textView.getText().toString();
        } else if (secondEditText.getVisibility() == View.VISIBLE) {
            return secondEditText.getText().toString();
        }
        return "";
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.listener = listener;
    }

    public void setTextContent(String value) {
        if (editText.getVisibility() == View.VISIBLE) {
            editText.setText(value);
        } else if (textView.getVisibility() == View.VISIBLE) {
            textView.setText(value);
        } else if (secondEditText.getVisibility() == View.VISIBLE) {
            secondEditText.setText(value);
        }
    }

    public void setNicknameMode() {
        setLabel(ResUtil.getString("m4399_ope_perfect_info_nickname"));
        deleteButton.setVisibility(GONE);
        textView.setTextColor(ResUtil.getColor("m4399_ope_perfect_nickname_text"));
        editText.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
    }

    public interface OnTextChangedListener {
        /**
         * 内容变化接口
         *
         * @param text 改变后内容
         */
        void onTextChanged(String text);
    }
}
