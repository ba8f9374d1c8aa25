/*
 * Shows an alert dialog whose icon, title, message, button labels and cancelable flag live in the
 * fragment's arguments bundle. newInstance fills that bundle with defaults, the setters overwrite
 * entries, and onCreateDialog reads them when it builds the dialog, so setters affect only dialogs
 * built afterwards. Button clicks, cancel and dismiss are forwarded to the host if it implements
 * DialogListener, each tagged with the fragment's tag.
 */
package net.pelvitec.sevenfw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

// FragmentActivityで使うための仕組み.
public class SnwDialogFragment
	extends DialogFragment
	implements android.content.DialogInterface.OnClickListener
{
	/**
	 * Set in onAttach when the host implements DialogListener; while it is null every event is
	 * dropped.
	 */
	private DialogListener listener = null;

	public interface DialogListener
	{
		public void onDialogPositive(String tag);
		public void onDialogNegative(String tag);
		public void onDialogCancel(String tag);
		public void onDialogDismiss(String tag);
	}

	/**
	 * Every key is filled here so the setters find a non-null bundle and onCreateDialog finds each
	 * key; icon 0 and empty strings mean that part is left out.
	 */
	public static SnwDialogFragment newInstance()
	{
		SnwDialogFragment f = new SnwDialogFragment();

		Bundle options = new Bundle();
		options.putInt("SNW_DIALOG_ICON", 0);

		options.putString("SNW_DIALOG_TITLE", "");

		options.putString("SNW_DIALOG_MESSAGE", "");

		options.putString("SNW_DIALOG_POSITIVE_TEXT", "");

		options.putString("SNW_DIALOG_NEGATIVE_TEXT", "");

		options.putBoolean("SNW_DIALOG_CANCELABLE", true);

		f.setArguments(options);

		return f;
	}

	private String getDialogTag()
	{
		// An empty string stands in when the fragment was added without a tag, so listeners never
		// receive null.
		String tag = "";
		if (getTag() != null)
		{
			tag = getTag();
		}
		return tag;
	}

	public void setNegativeText(final String text)
	{
		getArguments().putString("SNW_DIALOG_NEGATIVE_TEXT", text);
	}

	public void setPositiveText(final String text)
	{
		getArguments().putString("SNW_DIALOG_POSITIVE_TEXT", text);
	}

	@Override
	// API 23以上ではonAttach(Context)側でリスナーを設定する.
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;

		if (activity instanceof DialogListener)
		{
			listener = (DialogListener) activity;
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// On API 23 and above this overload alone assigns the listener, since onAttach(Activity)
		// returns early there.
		if (context instanceof DialogListener)
		{
			listener = (DialogListener) context;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		if (listener != null)
		{
			listener.onDialogCancel(getDialogTag());
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only the positive and negative buttons are forwarded; any other which value is ignored.
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE :
				if (listener != null)
				{
					listener.onDialogPositive(getDialogTag());
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE :
				if (listener != null)
				{
					listener.onDialogNegative(getDialogTag());
				}
				break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		int icon_id = getArguments().getInt("SNW_DIALOG_ICON");
		// Icon id 0 from newInstance means no icon is set.
		if (icon_id != 0)
		{
			builder.setIcon(icon_id);
		}

		String title = getArguments().getString("SNW_DIALOG_TITLE");
		// An empty title, message or label leaves that part off, so a dialog with empty button
		// texts has no buttons.
		if (!"".equals(title))
		{
			builder.setTitle(title);
		}

		String message = getArguments().getString("SNW_DIALOG_MESSAGE");
		if (!"".equals(message))
		{
			builder.setMessage(message);
		}

		String positive = getArguments().getString("SNW_DIALOG_POSITIVE_TEXT");
		if (!"".equals(positive))
		{
			builder.setPositiveButton(positive, this);
		}
		
		String negative = getArguments().getString("SNW_DIALOG_NEGATIVE_TEXT");
		if (!"".equals(negative))
		{
			builder.setNegativeButton(negative, this);
		}

		// Reapplies the stored flag, and the same flag decides whether a touch outside the dialog
		// cancels it.
		setCancelable(getArguments().getBoolean("SNW_DIALOG_CANCELABLE"));

		AlertDialog resultDialog = builder.create();
		resultDialog.setCanceledOnTouchOutside(getArguments().getBoolean("SNW_DIALOG_CANCELABLE"));			
		return resultDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (listener != null)
		{
			listener.onDialogDismiss(getDialogTag());
		}
	}

	/**
	 * Overridden to also store the flag in the arguments, where onCreateDialog reads it. The
	 * superclass keeps the back key from cancelling when it is false.
	 */
	@Override
	public void setCancelable(boolean cancelable)
	{
		super.setCancelable(cancelable);
		getArguments().putBoolean("SNW_DIALOG_CANCELABLE",cancelable);
	}

	public void setMessage(final String text)
	{
		getArguments().putString("SNW_DIALOG_MESSAGE", text);
	}

	public void setTitle(final String text)
	{
		getArguments().putString("SNW_DIALOG_TITLE", text);
	}
}
