/*
 * EditText that reports the back key to an EditTextImeListener before the input method handles it,
 * passing itself and its current text, so a screen can react when back is pressed while typing.
 */
package co.lordaren.butterfleye;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class CustomEditText extends AppCompatEditText {

    private EditTextImeListener mOnImeBack;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Only the release of back triggers the listener, so one press gives one callback rather
        // than one for down and one for up.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
        {
            if (mOnImeBack != null)
                mOnImeBack.onImeBack(this, getText().toString());
        }
        // The event still continues to default handling; the listener is notified but cannot
        // consume it.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeListener(EditTextImeListener listener) {
        mOnImeBack = listener;
    }
}
