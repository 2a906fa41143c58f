/*
 * Opens a Cordova web view on a fixed livescore address, or, in test builds, first lets the user
 * pick the server to load. On the test path, onCreate reads the saved server list and last
 * position, builds the add-server dialog, then builds and shows the selection dialog, so the list
 * must be loaded before the spinner adapter is made. The two dialogs reopen each other: add or
 * cancel returns to selection. The spinner adapter is backed by serverList, so adding or removing
 * through the adapter also changes serverList, which saveServerList then writes out as a JSON
 * array.
 */
package ellevex.android.rivalo_livescore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends CordovaActivity
{
    /**
     * Decides between the server-picker flow and loading androidUrl directly in onCreate.
     */
    private final boolean isTestApk = false;
    private final String androidUrl = "https://m.sportsbook.example/?min=false&livescore=1&nativAppOs=android#sports/livescore";
    private AlertDialog serverSelectDialog;
    private Spinner serverSelectSpinner;
    private ArrayAdapter<String> spinnerArrayAdapter;

    private AlertDialog newServerDialog;
    private EditText serverSelectInput;

    private List<String> serverList;
    private int lastSelected;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        super.init();

        // test builds let the user pick the server to load
		if(isTestApk){
            // Order matters here: the selection dialog's adapter wraps serverList and restores
            // lastSelected, and its neutral button shows newServerDialog, so both must exist
            // before initServerSelectDialog runs.
            loadServerList();
            initNewServerDialog();
            initServerSelectDialog();
		}else{
            loadUrl(androidUrl);
          }
    }

    private void initServerSelectDialog(){
        AlertDialog.Builder serverSelectDialogBuilder = new AlertDialog.Builder(this);

        // set title
        serverSelectDialogBuilder.setTitle("Select Server")
                .setCancelable(false)//back button click wont do nothing
                .setPositiveButton("Okay",
                        //ok button click
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // with every server removed nothing is selected, so nothing is loaded
                                if(serverSelectSpinner.getSelectedItem() == null) return;
                                String url = serverSelectSpinner.getSelectedItem().toString().trim();
                                if(!url.startsWith("http")){
                                    url = "https://" + url;
                                }

                                if(!url.contains("nativAppOs") || !url.contains("livescore")){
                                    url += (url.contains("?") ? "&" : "?") + "min=false&livescore=1&nativAppOs=android#sports/livescore";
                                }
                                // The saved position is read back as lastSelected on the next
                                // start, so the same entry is preselected.
                                saveLastSelected(serverSelectSpinner.getSelectedItemPosition());
                                Toast.makeText(getApplicationContext(), "loading: " + url, Toast.LENGTH_LONG).show();
                                loadUrl(url);

                            }
                        })
                .setNeutralButton("Add new Server...",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        newServerDialog.show();
                    }
                })
                .setNegativeButton("Remove Server", new DialogInterface.OnClickListener() {
                    // This listener only makes the button appear. Its real handler is installed
                    // after show(), because getButton returns the button only once the dialog has
                    // been shown.
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });

        // create alert dialog
        serverSelectDialog = serverSelectDialogBuilder.create();

        //init spinner
        serverSelectSpinner = new Spinner(this);
        spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, serverList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverSelectSpinner.setAdapter(spinnerArrayAdapter);
        serverSelectDialog.setView(serverSelectSpinner);

        // show it
        serverSelectDialog.show();

        //remove Server should not auto-close the dialog if clicked
        Button removeServerButton = serverSelectDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // A View listener set directly on the button replaces the dialog's own click handling, so
        // removing does not dismiss the dialog.
        removeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String toRemove = (String) serverSelectSpinner.getSelectedItem();
                // Removing through the adapter also removes the entry from serverList.
                // saveServerList is therefore called with false, so it writes only what remains.
                spinnerArrayAdapter.remove(toRemove);
                spinnerArrayAdapter.notifyDataSetChanged();
                saveServerList(toRemove, false);
            }
        });
        // Restores the position stored by saveLastSelected.
        serverSelectSpinner.setSelection(lastSelected);
    }

    private void initNewServerDialog(){

        AlertDialog.Builder newServerDialogBuilder = new AlertDialog.Builder(this);

        // set title
        newServerDialogBuilder.setTitle("Add new Server")
            .setCancelable(false)//back button click wont do nothing
            .setPositiveButton("Okay",
                    //ok button click
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                            // The server is saved before the adapter.add call below. With wasAdded
                            // true, saveServerList appends it to a serverList that does not yet
                            // contain it, so it is written exactly once.
                            String newServer = serverSelectInput.getText().toString().trim();
                            saveServerList(newServer, true);
                            spinnerArrayAdapter.add(newServer);
                            spinnerArrayAdapter.notifyDataSetChanged();
                            // The new entry is last: with two servers plus one added, the count is
                            // 3 and index 2 is selected.
                            serverSelectSpinner.setSelection(spinnerArrayAdapter.getCount() - 1);
                            //reopen server selection dialog
                            serverSelectDialog.show();
                        }
                    })
            .setNegativeButton("abbrechen",
                    //cancel clicked
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            //reopen server selection dialog
                            serverSelectDialog.show();

                        }
                    });

        // create alert dialog
        newServerDialog = newServerDialogBuilder.create();

        //init inputbox
        serverSelectInput = new EditText(this);
        newServerDialog.setView(serverSelectInput);
    }
    /**
     * Rebuilds the whole stored array from serverList on each call rather than editing it in
     * place. wasAdded appends the server because callers add it to the adapter only after this
     * call. commit writes synchronously.
     */
    private void saveServerList(String server, boolean wasAdded){
        SharedPreferences sharedPref = cordovaInterface.getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        JSONArray jsonArray = new JSONArray();
        // a removed server is already gone from serverList: the adapter removed it from its backing list
        for(String s : serverList) jsonArray.put(s);
        if(wasAdded) jsonArray.put(server);


        editor.putString("SERVER_LIST", jsonArray.toString());
        editor.commit();
    }

    /**
     * Without a stored SERVER_LIST, the list starts with two default hosts and position 0. Text
     * that does not parse as a JSON array yields an empty list, and any entry that getString
     * rejects is skipped on its own, so one bad entry does not drop the rest.
     */
    private void loadServerList(){
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        String serverListString = sharedPref.getString("SERVER_LIST", "[\"test5.sportsbook.example\", \"m.sportsbook.example\"]");
        lastSelected = sharedPref.getInt("LAST_SELECTED", 0);

        JSONArray jsonArray;
        try{
            jsonArray = new JSONArray(serverListString);
        } catch (JSONException e) {
            jsonArray = new JSONArray();
            e.printStackTrace();
        }

        serverList = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); ++i){
            try {
                serverList.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Stores only the spinner index, not the URL, so later additions or removals can shift which
     * entry it points to.
     */
    private void saveLastSelected(int lastSelected){
        SharedPreferences sharedPref = cordovaInterface.getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("LAST_SELECTED", lastSelected);
        editor.commit();
    }
}
