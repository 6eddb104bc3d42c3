/*
 * Lists settings as a mix of header rows and regular setting rows, each drawn from a SettingsTab.
 * The tab's header flag sets the view type, and the view type picks the layout in
 * onCreateViewHolder and the views the holder looks up. The same flag picks the fields filled in
 * onBindViewHolder, so all three stay in step. Regular rows show a title, an optional description
 * and an optional help link that opens an alert with the help text. Taps on a regular row go to
 * the tab's own click listener.
 */
package com.ixrovio.main.settings.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrovio.R;
import com.ixrovio.util.base.BaseFragment;
import com.ixrovio.util.dialogs.DialogManager;
import com.ixrovio.util.models.SettingsTab;

import java.util.ArrayList;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    private ArrayList<SettingsTab> settingsTabs;
    private Context context;
    private BaseFragment containerFragment;

    public SettingsAdapter(Context context, ArrayList<SettingsTab> settingsTabs, BaseFragment containerFragment) {
        this.context = context;
        this.settingsTabs = settingsTabs;
        this.containerFragment = containerFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(
                viewType == 1 ? R.layout.setting_list_header : R.layout.setting_list_item,
                parent, false
        );
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final SettingsTab settingsTab = settingsTabs.get(position);

        // A header holder only has its header text looked up, so header rows must never touch the
        // item views, which stay null in that holder.
        if (settingsTab.isHeader())
            holder.headerText.setText(settingsTab.getTitle());
        else {
            holder.titleText.setText(settingsTab.getTitle());
            // Visibility is set in both branches because holders are recycled; without that, a row
            // with no description would keep the description of an earlier row.
            if (settingsTab.getDescription() != null && !settingsTab.getDescription().isEmpty()) {
                holder.descText.setVisibility(View.VISIBLE);
                holder.descText.setText(settingsTab.getDescription());
            } else
                holder.descText.setVisibility(View.GONE);

            // Only a null help text hides the link; an empty one still shows it.
            holder.helpText.setVisibility(settingsTab.getHelpDesc() == null ? View.GONE : View.VISIBLE);

            holder.helpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelpDialog(settingsTab);
                }
            });

            // Each bind replaces the container's listener with the current tab's, so a recycled
            // row never fires the action of the tab it showed before.
            holder.container.setOnClickListener(settingsTab.getOnClickListener());
        }
    }

    private void showHelpDialog(SettingsTab settingsTab) {
        // The alert has no title, the tab's help text as its message and a single close button
        // whose dismiss callback does nothing.
        DialogManager.getAlertDialogInstance(context, null,
                settingsTab.getHelpDesc(), context.getString(R.string.close),
                false, new DialogManager.OnAlertDismissListener() {
                    @Override
                    public void onDismiss() {}
                }).show(containerFragment.getFragmentManager(), null);
    }

    @Override
    public int getItemCount() {
        return settingsTabs.size();
    }

    // 1 = header row, 2 = regular setting row
    @Override
    public int getItemViewType(int position) {
        return settingsTabs.get(position).isHeader() ? 1 : 2;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView headerText, titleText, descText, helpText;
        LinearLayout container;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == 1)
                headerText = itemView.findViewById(R.id.setting_list_header_text);
            else {
                titleText = itemView.findViewById(R.id.setting_list_item_title_text);
                descText = itemView.findViewById(R.id.setting_list_item_description_text);
                helpText = itemView.findViewById(R.id.setting_list_item_help_text);
                container = itemView.findViewById(R.id.setting_list_item_container);
            }

        }
    }
}
