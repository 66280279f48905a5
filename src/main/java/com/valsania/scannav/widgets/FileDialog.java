/*
 * Lets the user browse the file system and pick a file, or a folder when the caller allows it,
 * configured through extras on the launching intent. onCreate reads those extras, wires the
 * buttons and lists the start folder; listDirectory then rebuilds the row list, and on its first
 * run also builds a grid of storage shortcuts. List clicks and shortcut clicks both go back into
 * listDirectory, recording a row position for the folder being left so that climbing back up
 * scrolls to it. rows and entryPaths are filled in the same order, so a clicked row position
 * indexes its path directly.
 */
package com.valsania.scannav.widgets;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

/****************************************************************************
 ** File browser activity used to select a file or folder
 ****************************************************************************/
public class FileDialog extends ListActivity {
  
  /**
   * Map keys shared by addRow, addShortcut and both SimpleAdapters, which bind them to the text
   * and image views of each row or grid cell.
   */
  private static final String ITEM_KEY     = "key";
  private static final String ITEM_IMAGE   = "image";
  private static final String ROOT         = "/";
  /**
   * Label of the row that climbs one level; its actual path is kept in entryPaths.
   */
  private static final String PARENT_DIR   = "../";
  private static final String TAG = "FileDialog";
  String publicSubdir = "ScanNav";
  String shortcutSubdir = null;
  private       boolean includeDownloads = false;      // Whether to include the Downloads folder in shortcuts
  /**
   * Value 1, read from the SELECTION_MODE extra, hides the new-folder button.
   */
  private int           selectionMode = 0;
  /**
   * Absolute path for each list row, in row order: optional root, optional parent, sorted folders,
   * then sorted filtered files.
   */
  private List<String>  entryPaths    = null;
  List<String>  shortcutPaths = null;     // Path for shortcut entry (same index as grid)

  private String[] formatFilter       = null;     // User filters (inclusive)
  private boolean  canSelectDir       = false;
  
  /**
   * Folder being shown; listDirectory may replace the requested path with a fallback when it
   * cannot be listed.
   */
  String currentPath = ROOT;
  /**
   * Target of the select button; set by a file click, or to a folder when canSelectDir is true.
   */
  File      selectedFile;
  /**
   * Folder path mapped to the row position clicked in that folder (the first row shown when a
   * shortcut is taken), used to restore scrolling when coming back up.
   */
  private   HashMap<String,Integer> scrollPositions = new HashMap<String,Integer>();
  
  private TextView pathView;
  EditText fileNameEdit;
  
  private Button selectButton;
  
  private InputMethodManager inputMethodManager;
  /**
   * Parent of the folder last listed, recorded only when that parent is readable; listDirectory
   * looks it up in scrollPositions to restore the row when climbing back.
   */
  private String parentPath;

  /**
   * Row maps for the list adapter, rebuilt on every listing.
   */
  private ArrayList rows;

  private LinearLayout selectLayout;
  private LinearLayout createLayout;
  
  /**
   * Cell maps for the shortcut grid, appended to by the static addShortcut.
   */
  private ArrayList shortcuts;

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Setting cancellation first means leaving before any selection reports RESULT_CANCELED with
    // the launching intent.
    setResult(RESULT_CANCELED, getIntent());

    setContentView(R.layout.file_dialog_main);
    pathView = (TextView) findViewById(R.id.path);
    fileNameEdit = (EditText) findViewById(R.id.fdEditTextFile);
    
    inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    
    selectButton = (Button) findViewById(R.id.fdButtonSelect);
    selectButton.setEnabled(false);
    selectButton.setOnClickListener(new FileSelectClickListener(this));
    
    Button cancelButton = (Button) findViewById(R.id.fdButtonCancel);
    cancelButton.setOnClickListener(new CancelClickListener(this));
    
    Button newButton = (Button) findViewById(R.id.fdButtonNew);
    newButton.setOnClickListener(new NewClickListener(this));
    
    // Optional subfolder appended to every shortcut folder except Downloads.
    shortcutSubdir = getIntent().getStringExtra("SHORTCUT_SUBDIR");
    
    // This subdir is implemented as subfolder of Environment.getExternalStoragePublicDirectory("");
    publicSubdir = getIntent().getStringExtra("PUBLIC_SUBDIR");
    if (publicSubdir==null)  // By default, our public dir is subfolder ("ScanNav")
    	publicSubdir = "ScanNav";
    
    selectionMode = getIntent().getIntExtra("SELECTION_MODE", 0); 
    formatFilter = getIntent().getStringArrayExtra("FORMAT_FILTER");
    canSelectDir = getIntent().getBooleanExtra("CAN_SELECT_DIR", false);
    includeDownloads = getIntent().getBooleanExtra("INCLUDE_DOWNLOADS", false);
    String title = getIntent().getStringExtra("TITLE");
    if (selectionMode==1) {
    	newButton.setVisibility(View.GONE);
    }
    
    selectLayout = (LinearLayout) findViewById(R.id.fdLinearLayoutSelect);
    createLayout = (LinearLayout) findViewById(R.id.fdLinearLayoutCreate);
    
    // Create panel (hidden)
    createLayout.setVisibility(View.GONE);
    Button cancelNew = (Button) findViewById(R.id.fdButtonCancelCreate);
    cancelNew.setOnClickListener(new CancelCreateClickListener(this));

    // Install "New Folder" button
    Button createButton = (Button) findViewById(R.id.fdButtonCreate);
    createButton.setOnClickListener(new ConfirmClickListener(this));
    
    // START_PATH defaults to the file-system root; listDirectory falls back further if it cannot
    // be listed.
    String initialPath = getIntent().getStringExtra("START_PATH");
    if (initialPath==null)
    	initialPath = ROOT;
    // With folder selection allowed, the start folder is selectable at once, before any click.
    if (canSelectDir) {
    	selectedFile = new File(initialPath);
        selectButton.setEnabled(true);
    }
    
    listDirectory(initialPath);
    
    if (title!=null)
    	this.setTitle(title);
    
    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
  }

  @Override
  protected void onDestroy() {
	  ScanNavActivity.clearForegroundActivity(this);
	  super.onDestroy();
  }

  /******************************************************************************************
   ** Intercepts back key to enable simply cancelling that graphic "edit" popup.
   ******************************************************************************************/
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
	      // Back always disables the select button, whichever branch follows.
	      selectButton.setEnabled(false);
	      // At any rate, if in edit dialog, simply close it
		  if (createLayout.getVisibility()==View.VISIBLE) {
			  createLayout.setVisibility(View.GONE);
			  selectLayout.setVisibility(View.VISIBLE);
			  return true;
		  }
		  // Otherwise remember the current folder and let the default handling run
		  else {
			  // The current folder is written into the launching intent as RESULT_DIR before the
			  // default back handling runs.
			  getIntent().putExtra("RESULT_DIR", currentPath);
			  return super.onKeyDown(keyCode,  event);
		  }
	  }
	  return super.onKeyDown(keyCode, event);
  }
  
  /****************************************************************************
   ** Change to new (generic) directory, configuring shortcut grid
   ****************************************************************************/
  private void listDirectory(String path) {
	  // Determine if directory change implies a higher level than previously
	  final boolean changedLevel = (path.length() < currentPath.length());
	  // Read before currentPath changes: when climbing back to the old parent, this holds the row
	  // clicked there. Example: clicking row 5 (/a/b) in /a stores 5 under /a; choosing ../ in
	  // /a/b then lists /a, index is 5, and as /a is shorter than /a/b, row 5 is selected.
	  Integer index = scrollPositions.get(parentPath);
	  currentPath = path;
	  
	  entryPaths = new ArrayList<String>();
	  rows = new ArrayList();
	  Context context = getApplicationContext();
	  
	  // Try to list the requested folder; if not possible, fall back on the usual storage folders
  	  currentPath = path;
  	  File rootFile = new File(currentPath);
  	  // A missing folder is created first; if that fails an error message is shown and the listing
  	  // falls through the fallbacks below.
  	  ensureDirectory(rootFile, context, false);
  	  File[] files = rootFile.listFiles();
  	  // Fallback order when listing fails: app external files folder, app internal files folder,
  	  // public external storage root, then the file-system root; each step also replaces
  	  // currentPath.
  	  if (files == null) {
          File rootPickup = context.getExternalFilesDir(null);
          if (rootPickup!=null) {
        	  currentPath = rootPickup.getAbsolutePath();
        	  files = rootPickup.listFiles();
          }
  	  }
  	  
  	  if (files == null) {
  		  File rootPickup = context.getFilesDir();
  		  if (rootPickup != null) {
  			  currentPath = rootPickup.getAbsolutePath();
  			  files = rootPickup.listFiles();
  		  }
  	  }

  	  if (files == null) {
  		  File rootPickup = Environment.getExternalStoragePublicDirectory("");
  		  if (rootPickup != null) {
  			  currentPath = rootPickup.getAbsolutePath();
  			  files = rootPickup.listFiles();
  		  }
  	  }
  	  // Still nothing listable: fall back on root
	  if (files==null) {
  		  currentPath = ROOT;
  		  files = (new File(currentPath)).listFiles();
  	  }
	  pathView.setText(getText(R.string.location) + ": " + currentPath);
      
      File        fullFile    = (new File(currentPath));
      
      // Configure the shortcut grid only once
      if (shortcutPaths==null) {  
    	// Built on the first listing only; later listings reuse the same grid and shortcut lists.
    	shortcutPaths = new ArrayList<String>();
    	shortcuts = new ArrayList();
    	// One set shared by every addFile call below, handed to the adder together with this
    	// activity.
    	HashSet addedPaths = new HashSet();
        FileEntryAdder fileEntryAdder = new FileEntryAdder(this, addedPaths);
      	if (includeDownloads)
  	    	fileEntryAdder.addFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.stdfolders_downloads));
    	// Public storage root, narrowed by publicSubdir and then shortcutSubdir; with
    	// PUBLIC_SUBDIR absent this is ScanNav under that root.
    	File publicDir = Environment.getExternalStoragePublicDirectory("");
    	if ( (publicSubdir!=null) && (!publicSubdir.isEmpty()) )
    		publicDir = new File(publicDir,publicSubdir);
    	if ( (shortcutSubdir != null) && (!shortcutSubdir.isEmpty()) )
    		publicDir = new File(publicDir,shortcutSubdir);
    	fileEntryAdder.addFile(publicDir, getString(R.string.stdfolders_externalstoragepublic));

  		// Parent of the internal files folder, that is the app's private data folder, optionally
  		// narrowed by shortcutSubdir.
  		File filesParent = getFilesDir().getParentFile();
        if ( (shortcutSubdir!=null) && (!shortcutSubdir.isEmpty()) ) {
        	filesParent = new File(filesParent,shortcutSubdir);
        }
        fileEntryAdder.addFile( filesParent, getString(R.string.stdfolders_filesdir));
  		
  		// List every external storage as SD0, SD1, ...
  		if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ) {
  			// Each volume's app folder yields its parent as a shortcut; null entries are logged
  			// and skipped without using a number, so labels stay consecutive.
  			File [] externalDirs = this.getExternalFilesDirs(null);
  			if (externalDirs!=null) {
  				int scount = 0;
  				for (File externalDir:externalDirs) {
  					if (externalDir == null) {
  						Log.w(TAG, "Warning:  getExternalFilesDirs returns Null entry!");
  					}
  					else
  					{
    					String label = "SD"+scount;
        				File shortcutDir = externalDir.getParentFile();    
        				if ( (shortcutSubdir != null) && (!shortcutSubdir.isEmpty()) ) {
        					shortcutDir = new File(shortcutDir, shortcutSubdir);
        				}
                    	fileEntryAdder.addFile(shortcutDir,label);
  						scount++;
  					}
  					
  				}
  			}  // END  if externalDirs!=null
  			
  		}

    	// Render the shortcut grid
	    final SimpleAdapter gridAdapter = new SimpleAdapter(this, shortcuts, R.layout.file_dialog_shortcut, 
	          new String[] {ITEM_KEY, ITEM_IMAGE}, new int[] {R.id.fdrowtext, R.id.fdrowimage});
      	gridAdapter.notifyDataSetChanged();
  		
    	final GridView gv = (GridView) findViewById(R.id.shortcuts);
    	if (gv!=null) {
    	  final float scale = getResources().getDisplayMetrics().density;
          int overallSize = getResources().getDisplayMetrics().widthPixels;
    	  // Columns are the screen width divided by a 75dp cell rounded to pixels, capped at the
    	  // shortcut count. Example: density 2 and width 1080 give 150-pixel cells and 7 columns;
    	  // with 4 shortcuts only 4 columns are set.
    	  int cellSize    = (int) (75 * scale + 0.5f);
    	  int ncolumns    = (int)((float)overallSize/cellSize);
    	  final int gridcells = shortcutPaths.size(); 
    	  if (gridcells<=ncolumns)
    		  ncolumns = gridcells;
    	  gv.setNumColumns(ncolumns);
    	  gv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	  gv.setAdapter(gridAdapter);
    	  // Make the shortcut folders respond to clicks
    	  gv.setOnItemClickListener(new ShortcutClickListener(this));
    	}
      } // END of if (shortcutPaths==null)  [configure the shortcut grid]

      // Root and parent rows appear only away from the root and only if readable, and their paths
      // enter entryPaths in the same order as the rows.
      if (!currentPath.equals(ROOT)) {
    	  if ((new File(ROOT)).canRead()) {
    		  this.addRow(ROOT, R.drawable.folder);
    		  entryPaths.add(ROOT);
    	  }
          if (fullFile.getParentFile().canRead()) {
        	  this.addRow(PARENT_DIR, R.drawable.folder);
        	  parentPath = fullFile.getParent();
        	  entryPaths.add(parentPath);
          }
      }

    	// TreeMaps keyed by name sort folders and files in case-sensitive string order, so Zeta
    	// comes before alpha; names within one folder are unique, so no entry is overwritten.
    	TreeMap<String, String> dirList = new TreeMap<String, String>();
    	TreeMap<String, String> dirPathList = new TreeMap<String, String>();
    	TreeMap<String, String> fileList = new TreeMap<String, String>();
    	TreeMap<String, String> filePathList = new TreeMap<String, String>();
    	if (files!=null) {
    		for (File childFile:files) {
    			if (childFile.isDirectory()) {
    				String fname = childFile.getName();
    				dirList.put(fname, fname);
    				dirPathList.put(fname, childFile.getPath());
    			}
    			else
    			{
        			String fname = childFile.getName();
					String fnamelower = fname.toLowerCase();
        			if (formatFilter!=null)
					{
	    	            // Inclusive filter: keep files ending with one of the filter extensions
	    	            boolean passFilter = false;
	    	            for (int filt = 0; filt<formatFilter.length; filt++) {
	    	              // Case-insensitive suffix match: a filter of .kap keeps Chart.KAP. An
	    	              // empty filter array keeps no files, while a null one keeps all.
	    	              if (fnamelower.endsWith(formatFilter[filt].toLowerCase())) {
	    	                  passFilter = true;
	    	                  break;
	    	              } 
	    	            }
	    	            if (passFilter) {
	    	              fileList.put(fname, fname);
	    	              filePathList.put(fname, childFile.getPath());
	    	            }
    				}
                	else  // No filter: pickup all files
					{
                    	fileList.put(fname, fname);
                    	filePathList.put(fname, childFile.getPath());
					}
    			}
	    	}  // END for childFiles   (as long as not null)
    	  
    	}

      // Paths are appended in the same sorted order as the folder and file rows added below,
      // keeping each row position aligned with its path; tailMap from the empty key spans the
      // whole map.
      entryPaths.addAll(dirPathList.tailMap("").values());
      entryPaths.addAll(filePathList.tailMap("").values());
    	
      SimpleAdapter adapter = new SimpleAdapter(this, rows, R.layout.file_dialog_row, 	new String[] {ITEM_KEY, ITEM_IMAGE}, new int[] {R.id.fdrowtext, R.id.fdrowimage});

      // Populate the list with both folders and files
      for (String dir : dirList.tailMap("").values()) {
          this.addRow(dir, R.drawable.folder);
      }

      for (String fileName : fileList.tailMap("").values()) {
          this.addRow(fileName, R.drawable.file);
      }

      adapter.notifyDataSetChanged();
      
      this.setListAdapter(adapter);
      // Restores the row only when the new path is shorter than the old one, that is when climbing
      // up.
      if ( (index != null) && (changedLevel) ) {
        getListView().setSelection(index);
      }
  }

  /***************************************************************************************
   ** Make sure a directory exists (creating it if needed), or report an error if it could not
   ***************************************************************************************/
  private static boolean ensureDirectory(File directory, Context context, boolean logOnly) {
      // True when the path already is a folder or mkdirs creates it; otherwise the path is
      // reported either to the log or in a titled message, as logOnly chooses.
      boolean dirExists = directory.isDirectory() ? true : directory.mkdirs();
      if (!dirExists) {
          StringBuilder message =
            new StringBuilder()
            .append(context.getText(R.string.err_createfolder)).append(" ")
                  .append(directory.getPath());
          if (logOnly)
              Log.e(TAG,message.toString());
          else
              ScanNavActivity.showTitledMessage(message.toString(), "Error");
      }
      return dirExists;
  }
  
  /*****************************************************************************************
   ** Add an actual file row  (or directory), with visual symbol
   ****************************************************************************************/
  private void addRow(String name, int res) {
    // Appends one map to rows; callers must add the matching path to entryPaths at the same
    // position.
    HashMap<String, Object> item = new HashMap<String, Object>();
    item.put(ITEM_KEY, name);
    item.put(ITEM_IMAGE, res);
    rows.add(item);
  }
  
  /*****************************************************************************************
   ** Add a special row for "installed" cache folders and SD cards
   ****************************************************************************************/
  static void addShortcut(FileDialog dialog, String name, int res) {
    // Appends only the display cell to the dialog's shortcut list, read by the grid adapter built
    // in listDirectory; the matching path is not added here.
    HashMap<String, Object> item = new HashMap<String, Object>();
    item.put(ITEM_KEY, name);
    item.put(ITEM_IMAGE, res);
    dialog.shortcuts.add(item);
  }
  
  // On item click open the folder or select the file.
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // The position indexes entryPaths, which listDirectory keeps aligned with the rows.
    File file = new File(entryPaths.get(position));
    // Resets to the select panel, which also disables the select button until a branch below
    // enables it again.
    showSelectPanel(v);

    if (file.isDirectory()) {
    	selectButton.setEnabled(false);
      if (file.canRead()) {
    	  // Stores the clicked row under the folder being left, before listDirectory replaces
    	  // currentPath, for restoring when climbing back.
    	  scrollPositions.put(currentPath, position);
    	  listDirectory(entryPaths.get(position));
    	  // The opened folder itself becomes the selection, so one click both enters and selects
    	  // it.
    	  if (canSelectDir) {
    		  selectedFile = file;
            v.setSelected(true);
            selectButton.setEnabled(true);
    	  }
      }
      else {
        Log.e(TAG, getText(R.string.cant_read_folder) + " " + file.getAbsolutePath());
        new AlertDialog.Builder(this)
          .setIcon(R.drawable.icon)
          .setTitle(
              new StringBuilder()
              .append("[")
              .append(file.getName())
              .append("] ")
              .append(getText(R.string.cant_read_folder)).toString())
          .setPositiveButton("OK", new NoOpDialogButtonListener())
          .show();
      }
    }
    else {
  	  // A file click selects and checks that row and enables the select button.
  	  selectedFile = file;
      v.setSelected(true);
      getListView().setItemChecked(position, true);
      selectButton.setEnabled(true);
    }
  }

  @Override
  protected void onPause() {
	  ScanNavActivity.clearForegroundActivity(this);
	  super.onPause();
  }

  @Override
  protected void onResume() {
	  super.onResume();
	  // Registers this activity as foreground while visible; onPause and onDestroy clear it.
	  ScanNavActivity.setForegroundActivity(this);
  }

  /**
   * Hide create panel, and show select panel
   */
  final void showSelectPanel(View v) {
      createLayout.setVisibility(View.GONE);
      selectLayout.setVisibility(View.VISIBLE);
      
      // Closes the soft keyboard through the clicked view's window token.
      inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

      selectButton.setEnabled(false);
  }


  /**
   * Switch to create folder panel
   */
  static void showCreatePanel(FileDialog dialog, View v) {
      // Swaps the panels the other way from showSelectPanel; the select button stays disabled
      // while creating.
      dialog.createLayout.setVisibility(View.VISIBLE);
      dialog.selectLayout.setVisibility(View.GONE);
      
      dialog.inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

      dialog.selectButton.setEnabled(false);
  }

  // Handling of built-in folder selections
  public void onShortcutClick(AdapterView<?> l, View v, int position) {
	  // As long as we need to read it, and may have to ascend from it to a reachable parent
      File shortcutFile = new File(shortcutPaths.get(position));
      File file = shortcutFile;
      // Climbs toward the root while the folder is unreadable and cannot be created;
      // ensureDirectory runs only after both earlier tests fail, and logs rather than shows
      // failures. Example: a missing, uncreatable /x/y/z moves to /x/y and stops there if that is
      // readable.
      while ( (!file.canRead()) && (!file.getAbsolutePath().equals(ROOT)) && (!ensureDirectory(file, this,true)) )
      	file = file.getParentFile();

      if (file.canRead()) {
    	  // Saves the first visible row of the folder being left, not a clicked row, under its
    	  // path.
    	  scrollPositions.put(currentPath, getListView().getFirstVisiblePosition());
    	  listDirectory(file.getAbsolutePath());
	      v.setSelected(true);
	      if (canSelectDir) {
	    	  selectedFile = file;
	          selectButton.setEnabled(true);
	      }
	      // The click source is cast to the grid so the chosen shortcut stays checked.
	      GridView gv = (GridView) l;
	      if (gv != null)
	    	  gv.setItemChecked(position, true);
      }
      else {
    	// The root's name is empty, so the alert names the original shortcut instead.
    	if (file.getAbsolutePath().equals(ROOT))
    		file = shortcutFile;
        Log.e(TAG, getText(R.string.cant_read_folder) + " " + file.getAbsolutePath());
        new AlertDialog.Builder(this)
          .setIcon(R.drawable.icon)
          .setTitle(
              new StringBuilder()
              .append("[")
              .append(file.getName())
              .append("] ")
              .append(getText(R.string.cant_read_folder)).toString())
          .setPositiveButton("OK", new NoOpDialogClickListener())
          .show();
      }
  }
}
