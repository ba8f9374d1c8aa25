/*
 * Shows a progress dialog that cannot be dismissed by the user, either as a spinner (CIRCLE) or as
 * a bar with max and current labels (BAR). Every setting lives in the fragment's arguments Bundle.
 * newInstance seeds the defaults, and each setter overwrites its entry and, if a dialog already
 * exists, also updates the live views. onCreateDialog rebuilds the whole dialog from that Bundle,
 * so values set before showing, or before the dialog is recreated, are applied. The optional
 * cancel button reports the dialog's tag to an OnClickListener captured from the host in onAttach.
 */
package jp.renlarix.ndk.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import jp.renlarix.snwndk.R;

/**
 * プログレスダイアログ
 */
@SuppressWarnings("WeakerAccess")
public class SnwNdkProgressDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /** デフォルトの文字列 */
    public static final String DEFAULT_STRING = "";

    /** ダイアログのスタイル */
    public enum STYLE {
        /** 円グルグル */
        CIRCLE,
        /** バー */
        BAR
    }

    /** ダイアログ内ボタンのリスナ */
    public interface OnClickListener {
        /**
         * キャンセルボタンを押下 (同期コールバック)
         * @param dialogTag ダイアログのタグ名。なければ ""
         */
        void onProgressDialogCancel(String dialogTag);
    }

    /** リスナ */
    private OnClickListener mListener = null;

    /** ダイアログ用引数のKey */
    private static final String KEY_STYLE = "SNWNDK_PROGRESS_DIALOG_STYLE";   // 種類
    private static final String KEY_TITLE = "SNWNDK_PROGRESS_DIALOG_TITLE";   // タイトル
    private static final String KEY_MESSAGE = "SNWNDK_PROGRESS_DIALOG_MESSAGE";  // メッセージ
    private static final String KEY_CANCEL_BUTTON = "SNWNDK_PROGRESS_DIALOG_CANCEL_BUTTON";   // キャンセルボタンの有無
    /**
     * Max and current only matter for BAR style; setMaxProgress and setCurrentProgress ignore
     * calls for CIRCLE, but newInstance still stores them.
     */
    private static final String KEY_MAX_PROGRESS = "SNWNDK_PROGRESS_DIALOG_MAX"; // 最大値
    private static final String KEY_CURRENT_PROGRESS = "SNWNDK_PROGRESS_DIALOG_CURRENT";  // 現在値

    /**
     * プログレスダイアログを返す
     *
     * @param style ダイアログの種別 (enum STYLE を参考に)
     * @return       プログレスダイアログ
     */
    static public SnwNdkProgressDialogFragment newInstance(STYLE style) {
        // The Bundle created here is the one the setters later write into with getArguments(), so
        // instances must come from this factory rather than the bare constructor.
        SnwNdkProgressDialogFragment dialog = new SnwNdkProgressDialogFragment();
        Bundle args = new Bundle();
        // 各パラメータを引数に保存
        // なお、各 setXXX 関数が呼ばれると都度引数を更新するが、 newInstance で与える引数はデフォルトのようなもの
        args.putInt(KEY_STYLE, style.ordinal());
        // DEFAULT_STRING means "not set": onCreateDialog skips the title or message while the
        // value still equals it.
        args.putString(KEY_TITLE, DEFAULT_STRING);
        args.putString(KEY_MESSAGE, DEFAULT_STRING);
        // The cancel button is off by default, and only onCreateDialog reads this flag, so
        // setCancelButtonEnable must be called before the dialog is created.
        args.putBoolean(KEY_CANCEL_BUTTON, false);
        // With the defaults 100 and 0, a BAR dialog starts empty and shows labels "0" and "100".
        args.putInt(KEY_MAX_PROGRESS, 100);
        args.putInt(KEY_CURRENT_PROGRESS, 0);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * 現在表示されているかを返す
     * @return 表示されていれば true
     */
    public boolean isShowing() {
        // getDialog() is null before onCreateDialog has run and after the dialog is torn down, and
        // that case reports false.
        Dialog d = getDialog();
        return ( d != null )? d.isShowing() : false;
    }

    /**
     * タグ名を返す
     * @return 設定されているタグ名。なければ ""
     */
    private String getDialogTag() {
        // The tag is the one given when the fragment was shown; the fallback means the listener
        // never receives null.
        return ( getTag() == null )? "" : getTag();
    }

    /**
     * Activity に接続された際に呼ばれる
     * @param activity 接続された Activity
     */
    @Override
    public void onAttach(Activity activity) {
        // On M and above this returns early and leaves capturing the listener to
        // onAttach(Context).
        super.onAttach(activity);

        // Android M 以上の場合は onAttach(Context) 側で保持する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;

        // OnClickListener instance を保持
        // 参照しているActivity/Fragment側で実装されていること
        if (activity instanceof OnClickListener) {
            // Only the host activity is checked; if it does not implement OnClickListener,
            // mListener stays null and cancel presses are silently ignored.
            mListener = (OnClickListener) activity;
        }
    }

    /**
     * Activity に接続された際に呼ばれる
     * @param context 接続された Context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // OnClickListener instance を保持
        // 参照しているActivity/Fragment側で実装されていること
        if (context instanceof OnClickListener) {
            // Same check as the Activity overload; assigning the same reference twice is harmless.
            mListener = (OnClickListener)context;
        }
    }

    /**
     * ボタンを押下された場合に呼ばれる
     * @param dialog 操作された Dialog ※どのDialogが押されたかは参照先で判別
     * @param which  操作されたボタン struct DialogInterface.BUTTON_XXX や リストの
     *               インデックスなどが入る
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cancel button is registered as the positive button, so BUTTON_POSITIVE is the only
        // value handled; anything else falls through.
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE: // キャンセルボタン
                if (mListener != null) {
                    mListener.onProgressDialogCancel(getDialogTag());
                }
                break;
        }
    }

    /**
     * ダイアログを返す
     * @param savedInstanceState 引数
     * @return                   AlertDialog インスタンス
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built entirely from the arguments Bundle, so it reflects every setter call
        // made before creation.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String string;

        //--- ローカル変数

        // ダイアログの種類
        STYLE style = STYLE.values()[getArguments().getInt(KEY_STYLE)];

        View messageView; // メッセージ表示用のView
        int messageViewId;

        //--- View設定

        View dialogView;
        // The style was stored as an ordinal in newInstance and is read back with STYLE.values(),
        // so reordering the enum constants changes what stored arguments mean. CIRCLE uses a
        // layout with no bar or labels.
        if ( style == STYLE.CIRCLE ) {
            // グルグル
            dialogView = View.inflate(getActivity(), R.layout.progress_circle_dialog, null);

        } else {
            // バー
            dialogView = View.inflate(getActivity(), R.layout.progress_bar_dialog, null);

            // プログレスバー
            View bar = dialogView.findViewById(R.id.progress_bar);
            // プログレスバーの幅を画面幅の80%に設定
            ViewGroup.LayoutParams barParams = bar.getLayoutParams();
            // The bar is sized from the screen width: for example, 1080 px wide gives 1080 * 0.80
            // = 864 px.
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            // 画面のサイズ ( 80% )
            float width = metrics.widthPixels * 0.80f;
            // The cast truncates any fraction, for example 1079 * 0.8 = 863.2 becomes 863.
            barParams.width = (int) width;
            bar.setLayoutParams(barParams);

            // 最大値
            int max = getArguments().getInt(KEY_MAX_PROGRESS);
            ((ProgressBar) bar).setMax(max);

            // 最大値のラベル
            View label = dialogView.findViewById(R.id.text_view_max_progress);
            // The labels are optional in the layout (checked with instanceof), but the bar itself
            // is cast directly, so the BAR layout must contain a ProgressBar with id progress_bar.
            if ( label instanceof TextView ) {
                ((TextView) label).setText(
                        String.format(Locale.US, "%d", max)
                );
            }

            // 現在値
            int cur = getArguments().getInt(KEY_CURRENT_PROGRESS);
            ((ProgressBar) bar).setProgress(cur);

            // 現在値のラベル
            label = dialogView.findViewById(R.id.text_view_cur_progress);
            if ( label instanceof TextView ) {
                ((TextView) label).setText(
                        String.format(Locale.US, "%d", cur)
                );
            }
        }

        // Because a custom view is used, the message goes into a TextView inside the layout rather
        // than through builder.setMessage.
        builder.setView(dialogView);

        //--- ダイアログ設定

        // タイトル設定
        string = getArguments().getString(KEY_TITLE);
        // With an empty title, no title is set at all, so the dialog shows no title area from the
        // builder.
        if ( !DEFAULT_STRING.equals(string) ) {
            builder.setTitle(string);
        }

        // メッセージ設定
        string = getArguments().getString(KEY_MESSAGE);
        if ( !DEFAULT_STRING.equals(string) ) {
            // The message TextView id depends on the layout; setMessage uses the same choice.
            messageViewId = ( style == STYLE.CIRCLE )? R.id.text_view_circle : R.id.text_view_bar;
            messageView = dialogView.findViewById(messageViewId);
            if ( messageView instanceof TextView ) {
                ((TextView) messageView).setText(string);
            }
        }

        // キャンセルボタン設定
        if ( getArguments().getBoolean(KEY_CANCEL_BUTTON) ) {
            // Passing this routes the press to onClick as BUTTON_POSITIVE.
            builder.setPositiveButton("キャンセル", this);
        }

        // Blocks dismissal with the back key, so the dialog closes only through code or the cancel
        // button.
        setCancelable(false);

        // AlertDialog 生成
        AlertDialog dialog = builder.create();
        // Also blocks dismissal by touching outside the dialog.
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background lets only the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * キャンセルの活性設定を切り替える
     * @param enable 有効なら true, 無効なら false
     */
    public void setCancelButtonEnable( boolean enable ) {
        // Only the Bundle changes and no live view is touched, so this takes effect the next time
        // the dialog is created.
        getArguments().putBoolean(KEY_CANCEL_BUTTON, enable);
    }

    /**
     * 現在値設定 (スタイルが BAR の場合のみ有効)
     *
     * @param progress  現在値
     */
    public void setCurrentProgress( int progress ) {
        // For CIRCLE the call returns without storing anything.
        STYLE style = STYLE.values()[getArguments().getInt(KEY_STYLE)];
        if ( style != STYLE.BAR ) {
            return;
        }

        // Stored before the live update so that a recreated dialog shows the same value.
        getArguments().putInt(KEY_CURRENT_PROGRESS, progress);

        // Without a dialog only the Bundle is updated; onCreateDialog applies it later.
        Dialog dialog = getDialog();
        if ( dialog != null ) {
            View view = dialog.findViewById(R.id.progress_bar);
            if (view instanceof ProgressBar) {
                ((ProgressBar)view).setProgress(progress);
            }

            // Locale.US keeps the label in ASCII digits, matching the labels set in
            // onCreateDialog.
            view = dialog.findViewById(R.id.text_view_cur_progress);
            if ( view instanceof TextView ) {
                ((TextView) view).setText(String.format(Locale.US, "%d", progress));
            }
        }
    }

    /**
     * 最大値設定 (スタイルが BAR の場合のみ有効)
     * @param  max 最大値
     */
    public void setMaxProgress( int max ) {
        STYLE style = STYLE.values()[getArguments().getInt(KEY_STYLE)];
        if ( style != STYLE.BAR ) {
            return;
        }

        // The new max is stored even when no dialog exists yet, the same as for current progress.
        getArguments().putInt(KEY_MAX_PROGRESS, max);

        Dialog dialog = getDialog();
        if ( dialog != null ) {
            View view = dialog.findViewById(R.id.progress_bar);
            if (view instanceof ProgressBar) {
                ((ProgressBar)view).setMax(max);
            }

            // Keeps the max label in step with the bar's max.
            view = dialog.findViewById(R.id.text_view_max_progress);
            if ( view instanceof TextView ) {
                ((TextView) view).setText(String.format(Locale.US, "%d", max));
            }
        }
    }

    /**
     * メッセージ設定
     * @param message 設定するメッセージ
     */
    public void setMessage(String message) {
        // An empty message is stored as well; at creation it is then skipped, while a live dialog
        // shows empty text.
        getArguments().putString(KEY_MESSAGE, message);

        Dialog dialog = getDialog();
        if ( dialog != null ) {
            View view;
            STYLE style = STYLE.values()[getArguments().getInt(KEY_STYLE)];
            // The id choice mirrors onCreateDialog, so the message lands in the TextView of the
            // layout that was inflated.
            int id = (style == STYLE.CIRCLE) ? R.id.text_view_circle : R.id.text_view_bar;
            view = dialog.findViewById(id);
            if ( view instanceof TextView ) {
                ((TextView) view).setText(message);
            }
        }
    }

    /**
     * タイトル設定
     * @param title 設定するタイトル
     */
    public void setTitle(String title) {
        getArguments().putString(KEY_TITLE, title);

        Dialog dialog = getDialog();
        if ( dialog != null ) {
            // Updates the title of a dialog already shown; otherwise the stored value is applied
            // at creation.
            dialog.setTitle(title);
        }
    }
}
