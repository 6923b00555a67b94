// Stand-in for dialogs.ListDialog (a list dialog library not served by Maven Central): lists the
// visible items of a menu resource and hands the tapped one, with the dialog's tag, to the parent
// fragment or activity when that implements OnItemClickListener.
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class ListDialog extends DialogFragment {
    private static final String MENU_RES = "MENU_RES";

    public interface OnItemClickListener {
        void onDialogItemClick(String tag, ListItem item);
    }

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder setMenuRes(int menuRes) {
            args.putInt(MENU_RES, menuRes);
            return this;
        }

        public ListDialog show(FragmentManager manager, String tag) {
            ListDialog dialog = new ListDialog();
            dialog.setArguments(args);
            dialog.show(manager, tag);
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PopupMenu popup = new PopupMenu(requireContext(), new View(requireContext()));
        popup.inflate(requireArguments().getInt(MENU_RES));
        Menu menu = popup.getMenu();
        List<ListItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) items.add(new ListItem(menu.getItem(i).getItemId(), menu.getItem(i).getTitle()));
        }
        CharSequence[] titles = new CharSequence[items.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = items.get(i).title;
        return new AlertDialog.Builder(requireContext()).setItems(titles, (dialog, which) -> {
            Object host = getParentFragment() != null ? getParentFragment() : getActivity();
            if (host instanceof OnItemClickListener) ((OnItemClickListener) host).onDialogItemClick(getTag(), items.get(which));
        }).create();
    }
}
