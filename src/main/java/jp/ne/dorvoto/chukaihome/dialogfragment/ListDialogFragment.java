/*
 * Shows a list of strings in a dialog with an optional colored title and reports the tapped row to
 * the hosting activity. newInstance packs an id, a title and the items into the fragment's
 * arguments. onCreateDialog restores them, takes the activity as the ListListener, and has
 * setListDialog fill the builder. The id comes back with each tap, so the activity can tell which
 * list dialog it came from.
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

public class ListDialogFragment extends DialogFragment {
    private String title;
    private String[] items = null;
    private int id = 0;
    private AlertDialog.Builder builder;
    private ListListener listlistener = null;

    public ListDialogFragment newInstance(int id, String title, String[] items) {
        ListDialogFragment listDialogFragment = new ListDialogFragment();

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putStringArray("items", items);
        listDialogFragment.setArguments(args);

        return listDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The values come from the arguments Bundle, so they survive recreation of the fragment.
        id = getArguments().getInt("id");
        title = getArguments().getString("title");
        items = getArguments().getStringArray("items");

        // The cast throws ClassCastException if the activity does not implement ListListener.
        listlistener = (ListListener) getActivity();
        builder = new AlertDialog.Builder(getActivity());

        // Unlike the OK/Cancel dialog, this one stays cancelable, so the back key or an outside
        // touch closes it with no callback at all.
        setListDialog();

        return builder.create();
    }

    private void setListDialog() {
        if (title != null) {
            TextView titleView = new TextView(getActivity());
            titleView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding_24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                    getResources().getDisplayMetrics());
            int padding_16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());
            titleView.setPadding(padding_24, padding_16, padding_24, padding_16);
            titleView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            titleView.setTextColor(getResources().getColor(R.color.white));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            titleView.setText(title);
            builder.setCustomTitle(titleView);
        }
        // The value which is the zero-based index into items; tapping the third string reports
        // which = 2 along with the stored id, and then the dialog is closed.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listlistener != null) {
                    listlistener.onDialogListClick(dialog, which, id);
                }
                dialog.cancel();
            }
        });
    }

    public interface ListListener {
        /**
         * 呼び出し元でクリックのイベント処理を実装する
         * @param dialog ボタンを生成したインスタンス
         * @param which クリックの対象
         * @param id ダイアログの識別用
         */
        void onDialogListClick(DialogInterface dialog, int which, int id);
    }
}
