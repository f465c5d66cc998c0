/*
 * Shows a dialog that the user cannot cancel, with an optional colored title, a message and
 * OK/Cancel buttons, and reports the pressed button to the hosting activity. newInstance packs
 * mode, title and message into the fragment's arguments. onCreateDialog reads them back, takes the
 * activity as the OkCancelListener, and has setOkCancelDialog fill the builder before creating the
 * dialog. The mode value comes back unchanged in either callback, so one activity can tell several
 * such dialogs apart.
 */
package jp.ne.dorvoto.chukaihome.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.ne.dorvoto.chukaihome.R;

/**
 * OKボタン・キャンセルボタン付きのAlertダイアログ。
 * 呼び出し元はOkCancelListenerを実装すること。
 */
public class AlertDialogFragment extends DialogFragment {
    private int mode;
    private String title;
    private String message;
    private AlertDialog.Builder builder;
    private OkCancelListener okcancellistener = null;

    /**
     * ダイアログ情報を設定してインスタンス生成
     *
     * @param mode ダイアログの識別用
     * @param title タイトル
     * @param message メッセージ
     * @return 設定済みのAlertDialogFragmentのインスタンス
      */
    public AlertDialogFragment newInstance(int mode, String title, String message) {
        // A fresh fragment is built, configured and returned, and the instance this method is
        // called on is left as it was.
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("title", title);
        args.putString("message", message);
        alertDialogFragment.setArguments(args);

        return alertDialogFragment;
    }

    /**
     * ダイアログを生成する際に呼び出される
     * @return Alertダイアログのインスタンス
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The values are read from the arguments Bundle every time, so a recreated dialog shows
        // the same mode, title and message as the first one.
        mode = getArguments().getInt("mode");
        title = getArguments().getString("title");
        message = getArguments().getString("message");

        // The cast throws ClassCastException if the hosting activity does not implement
        // OkCancelListener.
        okcancellistener = (OkCancelListener) getActivity();
        builder = new AlertDialog.Builder(getActivity());
        // Back key and outside touch cannot close the dialog, so it ends through OK or Cancel, and
        // the activity always learns the outcome through one of the two callbacks.
        setCancelable(false);

        setOkCancelDialog();

        return builder.create();
    }

    /**
     * OK・キャンセルのAlertダイアログを設定する
     */
    private void setOkCancelDialog() {
        // With no title, the builder gets no title view, and the dialog shows only the message and
        // buttons.
        if (title != null) {
            TextView titleView = new TextView(getActivity());
            titleView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Dp values are converted to pixels for the screen density and then truncated; at
            // density 2.0, 24dp gives 48 pixels of side padding and 16dp gives 32 pixels above and
            // below.
            int padding_24 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , 24,
                    getResources().getDisplayMetrics());
            int padding_16 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , 16,
                    getResources().getDisplayMetrics());
            titleView.setPadding(padding_24, padding_16, padding_24, padding_16);
            titleView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            titleView.setTextColor(getResources().getColor(R.color.white));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            titleView.setText(title);
            builder.setCustomTitle(titleView);
        }
        builder.setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (okcancellistener != null) {
                    // The listener runs before the dialog is closed and gets the mode given to
                    // newInstance.
                    okcancellistener.onDialogPositiveClick(mode);
                }
                dialog.cancel();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (okcancellistener != null) {
                    okcancellistener.onDialogNegativeClick(mode);
                }
                dialog.cancel();
            }
        });
    }

    /**
     * OK・キャンセルダイアログのコールバック
     */
    public interface OkCancelListener {
        /**
         * 呼び出し元でボタンの処理を実装する
         * @param mode ダイアログの識別用
         */
        void onDialogPositiveClick(int mode);

        /**
         * 呼び出し元でボタンの処理を実装する
         * @param mode ダイアログの識別用
         */
        void onDialogNegativeClick(int mode);
    }
}
