/*
 * Shows the backup tab: a list of exported vCard files taken from the shared application data,
 * buttons that start the export and account-copy screens, and a tap on a file that starts the
 * import screen with that file's path. The view is inflated once and kept in a field, so later
 * onCreateView calls return the same view and initialize runs only the first time. The adapter
 * reads the vcfFiles field directly, so resume only has to notify it. Resume is reached from
 * onResume or tabChanged, and only once the view exists.
 */
package com.norrozo.ui.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.VCFFile;
import com.norrozo.ui.MainActivity;
import com.lps.norrozo.R;

import java.util.ArrayList;

/**
 * Backup tab: opens the export, lists the files exported so far (a tap opens one in the import)
 * and opens the copy between accounts.
 */
public class BackUpContactsFragment extends Fragment
	implements View.OnClickListener,AdapterView.OnItemClickListener{

	private ListView listView;
	private LayoutInflater inflater;
	private ApplicationData appData;
	private Context context;
	private ListAdapter adapter;
	private MainActivity mainActivity;
	/**
	 * Kept across onCreateView calls. It is null until the first inflate, and tabChanged and
	 * onResume do nothing while it is null.
	 */
	private View view=null;
	private ArrayList<VCFFile> vcfFiles;

	public void tabChanged(){
		AppDebugLog.println("view in tabChanged of BackUpContactsFragment : "+view);
		if(view != null){
			resume();
		}
	}

	public void tabUnSelected(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reusing the view keeps its listeners, adapter and scroll position. listView must be
		// found before initialize, because setList attaches the adapter to it.
		if(view == null){
			view = inflater.inflate(R.layout.fragment_backup_contacts, container, false);
			listView = (ListView)view.findViewById(R.id.listView);
			initialize();
		}
		return view;
	}

	/**
	 * Order matters: vcfFiles must be set before setList, because the adapter's getCount reads it,
	 * and inflater must be set before the first getView call.
	 */
	private void initialize(){
		appData = ApplicationData.getSharedInstance();
		context = appData.getContext();
		mainActivity = (MainActivity)getActivity();
		inflater = LayoutInflater.from(mainActivity);
		vcfFiles = appData.getVcfFiles();
		setListners();
		setList();
	}

	/**
	 * MainActivity does not refresh this tab on resume, so a file exported meanwhile is shown here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(view != null){
			resume();
		}
	}

	/**
	 * getVcfFiles() is always the same list, so showing it again picks up new exports.
	 */
	private void resume(){
		AppDebugLog.println("In resume of BackUpContactsFragment : "+vcfFiles.size());
		setList();
	}

	private void setListners(){
		view.findViewById(R.id.btnExportContacts).setOnClickListener(this);
		view.findViewById(R.id.btnCopyAccounts).setOnClickListener(this);
	}

	/**
	 * The adapter is created and attached only once. Later calls just notify it, so the list
	 * redraws from the current vcfFiles, and the noRecords view shows while that list is empty.
	 */
	private void setList(){
		if(adapter == null){
			adapter = new ListAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setEmptyView(view.findViewById(R.id.noRecords));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		// Ignores clicks that arrive after the fragment was detached or before initialize set
		// mainActivity.
		if(!isAdded() || mainActivity == null)
			return;
		switch (view.getId()) {
		case R.id.btnExportContacts:
			mainActivity.startActivity(new Intent(mainActivity, ExportContactsActivity.class));
			break;
		case R.id.btnCopyAccounts:
			mainActivity.startActivity(new Intent(mainActivity, AccountSelectionActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position check skips a tap on a row whose file is no longer in the list.
		if(!isAdded() || mainActivity == null || position >= vcfFiles.size())
			return;
		VCFFile vcfFile = vcfFiles.get(position);
		AppDebugLog.println("vcfFile in onItemClick of BackUpContactsFragment : "+vcfFile.getFilePath());
		Intent intent = new Intent(mainActivity, ImportContactsActivity.class);
		intent.putExtra("vCardPath", vcfFile.getFilePath());
		mainActivity.startActivity(intent);
	}

	private class ListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return vcfFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return vcfFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows are identified by their position, because the files carry no stable ids here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			cellHolder holder = null;
			// A recycled row brings its holder in the tag, so findViewById runs only when a row is
			// first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_vcf_file, parent, false);
				holder = new cellHolder();
				holder.fileName = (TextView)convertView.findViewById(R.id.txtFileName);
				holder.contactCount = (TextView)convertView.findViewById(R.id.txtContactCount);
				convertView.setTag(holder);
			} else {
				holder = (cellHolder) convertView.getTag();
			}
			VCFFile vcfFile = vcfFiles.get(position);
			holder.fileName.setText(vcfFile.getFileName());
			// The label is a format string from resources, filled in with the file's contact
			// count.
			holder.contactCount.setText(String.format(context.getString(R.string.backup_lbl_contact_count), vcfFile.getContactCount()));
			return convertView;
		}

		private class cellHolder{
			TextView fileName,contactCount;
		}
	}
}
