package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * This is a custom {@link androidx.appcompat.widget.AppCompatEditText} for overwriting enter-key-behavior.
 * <p>
 * It removes the flagNoEnterAction from the IME options, so the soft keyboard shows the editor action
 * on its return button.
 */
public class ActionEditText extends AppCompatEditText
{

	public ActionEditText(Context context)
	{
		super(context);
	}

	public ActionEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ActionEditText(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * We overwrite the given parameter and remove the flagNoEnterAction (makes the return-button appear) from it. Now
	 * we can use the inputs default behavior to make the return-button, well return some value.
	 *
	 * @param outAttrs this parameter is set by the parent. we must modify it.
	 *
	 * @return some kind of connection to the IME
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// The super call fills outAttrs from this view's settings, so the flag must be cleared
		// after it; clearing it first would be overwritten.
		InputConnection inputConnection = super.onCreateInputConnection(outAttrs);

		// This is a way to only modify one flag without overwriting all other flags.
		// so in this case, we are removing the flagNoEnterAction, which is inside the imeOptions.
		outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;

		// Only outAttrs is changed; the connection from the parent class is returned as is.
		return inputConnection;
	}
}
