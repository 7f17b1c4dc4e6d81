/*
 * Presents a full-screen file picker on top of a given FrameLayout and blocks the calling worker
 * thread inside pickFolder until the user confirms, closes, or (with single selection) picks one
 * file, then returns the chosen absolute paths. pickFolder builds the toolbar through buildUi and
 * gets a FileList from a directory scan (scanFolder, cached on disk by writeCache and readCache)
 * or from MediaStore (loadMediaList, loadMediaFiles, each with its own line-per-path cache).
 * showList lays the list out, and pickFolder then polls shared flags and a snapshot of
 * currentPath, viewMode and sortOrder to decide when to reload. UI work is posted to a handler,
 * and the worker sleeps in 50 ms steps until each posted runnable clears its flag, so loadIcons
 * must have run and pickFolder must not run on the handler's thread. A background loaderThread
 * fills thumbnails for the visible rows, tracks them per entry in loadState, and is paused around
 * every list swap.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Random;

/**
 * Instance fields hold one picking session. The static fields (icons, uiHandler, lastPath,
 * viewMode, sortOrder, columns, the media players) are shared by all instances and keep their
 * values from one session to the next.
 */
public final class FilePicker{
/**
 * The first three values index into extensionGroups. kindImage is also the media type pickFolder
 * always uses, which makes scanFolder filter to image suffixes and lets the loader draw folder
 * previews.
 */
private final byte kindImage=0,kindVideo=1,kindAudio=2,kindFolder=3,kindFile=4,kindOther=5;
/**
 * Each group lists three-letter lowercase suffixes that are matched against the last three
 * characters of a name, so a name ending in .jpeg is matched through peg. Matching is done with
 * String.indexOf on these strings or on a copy joined with slashes.
 */
private static final String[] extensionGroups=new String[]{"jpg,gif,png,bmp,peg","avi,mp4,mov,wmv","mp3,ogg,wav,mid,wma"};
/**
 * Absolute paths of folders that removeExcluded drops from every list; null disables exclusion,
 * and loadIcons resets it to null.
 */
private static String[] excludedPaths=null;
/**
 * Created by loadIcons. Every runnable posted here runs on that handler's looper thread, and the
 * worker running pickFolder sleeps until those runnables finish.
 */
private static Handler uiHandler;
/**
 * Shorter and longer screen sides from the constructor; minDimension sizes fonts, list-mode
 * thumbnails and the preview dialog.
 */
private int minDimension,maxDimension;
private int screenWidth,screenHeight;
/**
 * Number of icon-grid columns. The constructor raises it to 8 for a landscape size, and because it
 * is static the value carries over to later pickers.
 */
public static byte columns=4;
/**
 * Side of one thumbnail cell in pixels, set by showList; the loader thread and the file touch
 * handler both read it.
 */
private int thumbSize=0;
/**
 * Height of one list row or grid row, set by buildListLayout or buildGridLayout. The loader
 * divides the scroll offset and the screen height by it to find the visible entries.
 */
private int rowHeight=200;
/**
 * Last folder shown, saved by clearUi and used as the start folder when pickFolder gets null.
 */
private static String lastPath;
private Context context;
private FrameLayout parentLayout,rootLayout,listLayout,toolbarLayout;
private ImageView[] folderIcons,fileIcons;
ImageView[] toolbarIcons;
private TextView[] folderLabels,fileLabels;
private TextView pathLabel,countLabel;
private ObservableScrollView scrollView;
/**
 * Placeholder icons scaled to thumbSize by showList: 0 play, 1 folder, 2 generic file, 3 image, 4
 * movie, 5 sound. The loader draws folder previews on top of entry 1.
 */
private Bitmap[] iconBitmaps;
/**
 * Only one of these plays at a time. The preview dialog releases any earlier MediaPlayer before
 * setting up a preview, and its cancel handler stops and clears both.
 */
private static VideoView videoView;
private static MediaPlayer mediaPlayer;
/**
 * One byte per entry of currentList, folders first and then files: 0 not yet tried, 1 thumbnail
 * drawn, -1 nothing to draw. A fresh array is made for each list, so the loader restarts from the
 * top.
 */
private byte[] loadState;
private Toast shownToast;
/**
 * Toolbar icon side, one eighth of MiniCameraUtils.screenSize; loadIcons recomputes it.
 */
private static int iconSize=MiniCameraUtils.screenSize/8;
/**
 * Toolbar bitmaps filled by loadIcons in a fixed order: 0 back, 1 up, 2 refresh, 3 ok, 4 close, 5
 * list view, 6 icon view, 7 to 9 sort none/up/down, 10 to 12 the filer, folder-list and file-list
 * modes. buildUi and its handlers choose bitmaps by these indices.
 */
static Bitmap[] icons;
private ProgressDialog progressDialog;
private String progressMessage="";
/**
 * Folder for all cache files; pickFolder recomputes it and creates it before any scan.
 */
private String explorerDir=MiniCameraUtils.tmpDir+"/explorer";
/**
 * Media kind passed to scanFolder and to the MediaStore loaders. When it is not kindImage, the
 * loader also skips drawing folder previews.
 */
private static byte mediaType;
/**
 * Flags set by UI-thread handlers and polled by pickFolder's loop. reloadRequested ends the
 * session and returns the selection, closeRequested ends it with an empty result, and refreshing
 * forces a reload that bypasses the cache.
 */
private boolean reloadRequested=false,closeRequested=false,refreshing=false;
/**
 * Selection limit. 1 ends the session as soon as one file is picked, values above 1 cap the count
 * and show (n/max), and 0 or less means no limit, shown as (n). The constructor sets 1.
 */
private int maxSelect=0;
/**
 * Folder being shown, or an empty string for the MediaStore lists. Any change to it is seen by
 * pickFolder's loop and triggers a reload.
 */
String currentPath="";
static byte viewMode=3,sortOrder=1;//viewMode 0,1:ファイラー 2,3:フォルダ一覧 4,5:ファイル一覧(偶数:リスト 奇数:アイコン) sortOrder 0:デフォルト 1:昇順 2:降順
/**
 * Stack of earlier currentPath values; openFolder pushes and goBack pops.
 */
private ArrayList<String> pathHistory=new ArrayList<String>();
/**
 * selectedPaths keeps picks in the order made and is what pickFolder returns, and selectedSet
 * mirrors it for fast lookup. selectedFolders and selectedCounts are parallel lists that count
 * picks per parent folder, so showList can stop highlighting once all picks of a folder are found.
 * Every add and remove updates all four together.
 */
private ArrayList<String> selectedPaths=new ArrayList<String>();
private HashSet<String> selectedSet=new HashSet<String>();
/**
 * For picks /a/x.jpg and /a/y.jpg, selectedFolders is [/a] and selectedCounts is [2]; removing one
 * leaves [1], and removing both drops the entry.
 */
private ArrayList<String> selectedFolders=new ArrayList<String>();
private ArrayList<Integer> selectedCounts=new ArrayList<Integer>();
/**
 * True while a pickFolder session is open; the loader thread loops only while it is set.
 */
public static boolean running=false;
/**
 * List currently on screen. pickFolder replaces it on each reload only while the loader is paused,
 * because the loader indexes it alongside loadState.
 */
FileList currentList;

/**
 * Stores the host layout and the usable width and height; nothing is built until pickFolder runs.
 */
FilePicker(Context ctx,FrameLayout parent,int w,int h){
	context=ctx;parentLayout=parent;
	screenWidth=w;screenHeight=h;
	minDimension=Math.min(w,h);maxDimension=Math.max(w,h);
	if(w>h){columns=8;}
	maxSelect=1;
}
/**
 * Creates the shared spinner dialog on first use, shows it if hidden and refreshes its message
 * from progressMessage. It runs on uiHandler, posted with a delay so that hideProgress can remove
 * it before it appears.
 */
final Runnable showProgress=new Runnable(){
	@Override
	public void run(){
		if(progressDialog==null){
			progressDialog=new ProgressDialog(MiniCameraUtils.appContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			// Clearing FLAG_DIM_BEHIND keeps the picker undimmed behind the spinner.
			progressDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		if(!progressDialog.isShowing()){
			progressDialog.show();
		}
		progressDialog.setMessage(progressMessage);
	}
};
/**
 * Posts showProgress after the given delay in milliseconds: 0 shows it at once, and 500 lets a
 * fast reload finish and cancel it first.
 */
private void showProgressLater(int duelay){
	FilePicker.uiHandler.postDelayed(showProgress,duelay);
}
/**
 * One listing. path is the scanned folder and stays null for MediaStore lists. count is the number
 * of entries the folder had when scanned, and extensions holds the distinct three-letter suffixes.
 * Directory scans store bare names, while MediaStore lists (fromMediaStore) store absolute paths,
 * so readers join a name with path only in the first case.
 */
final class FileList{
	String path;
	int count;
	boolean fromMediaStore=false;
	ArrayList<String> extensions=new ArrayList<String>();
	ArrayList<String> folders=new ArrayList<String>();
	ArrayList<String> files=new ArrayList<String>();
	ArrayList<Boolean> flags=new ArrayList<Boolean>();
}

/**
 * Shows the English or the Japanese text, as MiniCameraUtils.useEnglish selects, and reuses one
 * Toast so a new message replaces the old one instead of queuing. A null text for the chosen
 * language shows nothing. It must run on the UI thread; postToast is the variant for other
 * threads.
 */
private void toast(String ja,String en){
	String message=MiniCameraUtils.useEnglish?en:ja;
	if(message==null){return;}
	if(shownToast!=null){shownToast.setText(message);}else{shownToast=Toast.makeText(context,message,Toast.LENGTH_SHORT);}
	shownToast.setGravity(Gravity.CENTER,0,0);
	shownToast.show();
}

private void postToast(final String ja,final String en){
	uiHandler.post(new Runnable(){
		public void run(){
			toast(ja,en);
		}
	});
}

/**
 * Builds the toolbar and the empty list area on mainHandler's thread and blocks until they are
 * attached. The toolbar has two rows, iconSize and iconSize*2/3 high; with iconSize 135 that is
 * 135 + 90 = 225 px, and the list area starts 225 px down and fills the rest. A mode of -1 hides
 * the view-mode button.
 */
private void buildUi(final byte mode){
	// Single-element array so the posted runnable can clear it; the caller sleeps until it does.
	final boolean[] flag={true};
	MiniCameraUtils.mainHandler.post(new Runnable(){
		public void run(){
			rootLayout=new FrameLayout(context);
			toolbarLayout=new FrameLayout(context);
			listLayout=new FrameLayout(context);
			// Top row from the left: back (id 0), up (1), mode dialog (7) at 3, sort (6) at 4,
			// view toggle (5) at 5, ok (3) at 6, with close (4) pinned right. Refresh (2) is
			// smaller and sits at the left of the second row. Each view id equals its index, and
			// the touch handler switches on it.
			toolbarIcons=new ImageView[8];
			ImageView[] iconImages=toolbarIcons;
			for(int i=0;i<iconImages.length;i++){
				iconImages[i]=new ImageView(context);
				iconImages[i].setId(i);
				FrameLayout.LayoutParams iconParams=new FrameLayout.LayoutParams(iconSize, iconSize,Gravity.LEFT|Gravity.TOP);
				switch(i){
				case 0:
					iconParams.leftMargin=iconSize*0;
					iconImages[i].setImageBitmap(icons[0]);
					break;
				case 1:
					iconParams.leftMargin=iconSize*1;
					iconImages[i].setImageBitmap(icons[1]);
					break;
				case 2:
					iconParams=new FrameLayout.LayoutParams(iconSize*2/3,iconSize*2/3,Gravity.LEFT|Gravity.TOP);
					iconParams.topMargin=iconSize;
					iconImages[i].setImageBitmap(icons[2]);
					break;
				case 3:
					iconParams.leftMargin=iconSize*6;
					iconImages[i].setImageBitmap(icons[3]);break;
				case 4:
					iconParams=new FrameLayout.LayoutParams(iconSize,iconSize,Gravity.RIGHT|Gravity.TOP);
					iconImages[i].setImageBitmap(icons[4]);break;
				case 5:
					iconParams.leftMargin=iconSize*5;
					if(viewMode==0||viewMode==2||viewMode==4){iconImages[i].setImageBitmap(icons[5]);}
					if(viewMode==1||viewMode==3||viewMode==5){iconImages[i].setImageBitmap(icons[6]);}
					break;
				case 6:
					iconParams.leftMargin=iconSize*4;
					if(sortOrder==0){iconImages[i].setImageBitmap(icons[7]);}
					if(sortOrder==1){iconImages[i].setImageBitmap(icons[8]);}
					if(sortOrder==2){iconImages[i].setImageBitmap(icons[9]);}
					break;
				case 7:
					iconParams.leftMargin=iconSize*3;
					if(viewMode==0||viewMode==1){iconImages[i].setImageBitmap(icons[10]);}
					if(viewMode==4||viewMode==5){iconImages[i].setImageBitmap(icons[12]);}
					if(viewMode==2||viewMode==3){iconImages[i].setImageBitmap(icons[11]);}
					break;
				}
				toolbarLayout.addView(iconImages[i],iconParams);
			}
			// With single selection the ok button is hidden, since picking one file ends the
			// session by itself.
			if(maxSelect==1){iconImages[3].setVisibility(View.INVISIBLE);}
			if(mode==-1){iconImages[7].setVisibility(View.INVISIBLE);}

			int fontSize=minDimension/25;
			// The path label fills the second row to the right of the refresh icon and leaves
			// iconSize for the counter when several picks are allowed. With width 1080 and
			// iconSize 135 that is 990 px, or 855 px with the counter.
			int pathW=screenWidth-iconSize*2/3;
			if(maxSelect!=1){pathW=pathW-iconSize;}
			pathLabel=new TextView(context);
			pathLabel.setBackgroundColor(0xff000000);pathLabel.setTextColor(0xffffffff); 
			pathLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);pathLabel.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			// Ellipsizing at the start keeps the end of a long path visible.
			pathLabel.setSingleLine();pathLabel.setEllipsize(TruncateAt.START);
			FrameLayout.LayoutParams labelParams=new FrameLayout.LayoutParams(pathW,iconSize*2/3,Gravity.LEFT|Gravity.TOP);
			labelParams.leftMargin=iconSize*2/3;
			labelParams.topMargin=iconSize;
			// Inserted at index 0 so the icons added earlier stay drawn on top.
			toolbarLayout.addView(pathLabel,0,labelParams);
			TextView borderLabel=new TextView(context);
			borderLabel.setBackgroundColor(0xff000000);
			labelParams=new FrameLayout.LayoutParams(iconSize*2/3,iconSize*2/3,Gravity.LEFT|Gravity.TOP);
			labelParams.topMargin=iconSize;
			toolbarLayout.addView(borderLabel,0,labelParams);
	
			countLabel=new TextView(context);countLabel.setBackgroundColor(0xff000000);countLabel.setTextColor(0xffffff00); 
			countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);countLabel.setGravity(Gravity.CENTER);
	
			if(maxSelect!=1){
				labelParams=new FrameLayout.LayoutParams(iconSize, (iconSize*2/3),Gravity.LEFT|Gravity.TOP);
				labelParams.topMargin=iconSize;
				labelParams.leftMargin=iconSize*2/3+pathW;
				toolbarLayout.addView(countLabel,0,labelParams);
				updateCountLabel();
			}
			
			TextView largeBorderLabel=new TextView(context);
			toolbarLayout.addView(largeBorderLabel,0,new FrameLayout.LayoutParams(screenWidth,iconSize+iconSize*2/3,Gravity.LEFT|Gravity.TOP));

			rootLayout.addView(toolbarLayout,new FrameLayout.LayoutParams(screenWidth,iconSize+iconSize*2/3,Gravity.LEFT|Gravity.TOP));
			FrameLayout.LayoutParams listParams=new FrameLayout.LayoutParams(screenWidth,screenHeight-iconSize-iconSize*2/3,Gravity.LEFT|Gravity.TOP);
			listParams.topMargin=iconSize*2/3+iconSize;
			rootLayout.addView(listLayout,listParams);
			// Light grey full-screen backdrop, added at index 0 beneath the toolbar and the list.
			TextView fullWidthLabel=new TextView(context);
			fullWidthLabel.setBackgroundColor(0xffe0e0e0);
			rootLayout.addView(fullWidthLabel,0,new FrameLayout.LayoutParams(screenWidth,screenHeight,Gravity.LEFT|Gravity.TOP));
			parentLayout.addView(rootLayout,new FrameLayout.LayoutParams(screenWidth,screenHeight,Gravity.LEFT|Gravity.TOP));
			// Cleared before the listener is attached, but that happens in this same runnable, so
			// the toolbar responds once buildUi returns.
			flag[0]=false;
	
			// Shared by all toolbar icons. It highlights on press and acts on release only while
			// the finger is still inside the icon square. Actions only set fields; pickFolder's
			// loop notices the changed currentPath, viewMode, sortOrder or flags and reloads.
			View.OnTouchListener touchListener=new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event){
					ImageView icon=(ImageView)v;
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:icon.setColorFilter(0x80ffff00);break;
					case MotionEvent.ACTION_UP:
						icon.setColorFilter(0);
						if(new RectF(0,0,iconSize,iconSize).contains(event.getX(), event.getY())==false){return true;}
						switch(v.getId()){
						case 0:goBack();break;
						case 1:if(viewMode==1||viewMode==0){
							// In filer modes this moves up one level unless the last slash is at
							// index 0 or 1, so /sdcard/DCIM goes to /sdcard and /sdcard stays.
							// Other modes clear currentPath, which brings back the MediaStore
							// list.
							int lastindex=currentPath.lastIndexOf("/");
							if(lastindex>1){String parentPath=currentPath.substring(0,lastindex);openFolder(parentPath);}
						}else{
							/* 親フォルダ*/
							currentPath="";
						};break;
						case 2:/* 更新*/
							// Forces the next scan to ignore the cache.
							refreshing=true;
							break;
						// ok and close take the picker off screen at once; the loop then breaks
						// and clearUi finishes the teardown.
						case 3:reloadRequested=true;parentLayout.removeView(rootLayout);rootLayout.removeAllViews();break;
						case 4:closeRequested=true;parentLayout.removeView(rootLayout);rootLayout.removeAllViews();break;
						// Flips between the list variant and the icon variant of the same mode
						// (even and odd values) and swaps the button image.
						case 5:/*表示変更*/
							Bitmap b=null;
							switch(viewMode){
							case 0:viewMode=1;b=icons[6];break;
							case 1:viewMode=0;b=icons[5];break;
							case 2:viewMode=3;b=icons[6];break;
							case 3:viewMode=2;b=icons[5];break;
							case 4:viewMode=5;b=icons[6];break;
							case 5:viewMode=4;b=icons[5];break;
							default:return true;
							}
							icon.setImageBitmap(b);
							break;
						// Builds a three-row dialog (default, ascending, descending) with an icon
						// and a label per row. The ids 0 to 2 give each row's index, and all six
						// views share one SortDialogListener built with this picker and the
						// dialog.
						case 6:/* 並び替えダイアログ */
							final int textSize=iconSize/3;
							ImageView[] dialogIcons=new ImageView[3];
							for(int i=0;i<dialogIcons.length;i++){dialogIcons[i]=new ImageView(context);dialogIcons[i].setId(i);}
							dialogIcons[0].setImageBitmap(icons[7]);dialogIcons[1].setImageBitmap(icons[8]);dialogIcons[2].setImageBitmap(icons[9]);
							TextView[] dialogLabels=new TextView[dialogIcons.length];
							for(int i=0;i<dialogIcons.length;i++){dialogLabels[i]=new TextView(context);dialogLabels[i].setId(i);dialogLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);dialogLabels[i].setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);}
							dialogLabels[0].setText(" デフォルト");if(MiniCameraUtils.useEnglish){dialogLabels[0].setText(" Default");}dialogLabels[1].setText(" 昇順");if(MiniCameraUtils.useEnglish){dialogLabels[1].setText(" Ascend");}dialogLabels[2].setText(" 降順");if(MiniCameraUtils.useEnglish){dialogLabels[2].setText(" Decend");}
							FrameLayout dialogFrame=new FrameLayout(context);FrameLayout.LayoutParams dialogParams;
							dialogParams=new FrameLayout.LayoutParams(iconSize,iconSize,Gravity.LEFT|Gravity.TOP);dialogParams.topMargin=0;dialogFrame.addView(dialogIcons[0],dialogParams);
							dialogParams=new FrameLayout.LayoutParams(iconSize*3,iconSize,Gravity.LEFT|Gravity.TOP);dialogParams.topMargin=0;dialogParams.leftMargin=iconSize;dialogFrame.addView(dialogLabels[0], dialogParams);
							dialogParams=new FrameLayout.LayoutParams(iconSize,iconSize,Gravity.LEFT|Gravity.TOP);dialogParams.topMargin=iconSize;dialogFrame.addView(dialogIcons[1],dialogParams);
							dialogParams=new FrameLayout.LayoutParams(iconSize*3,iconSize,Gravity.LEFT|Gravity.TOP);dialogParams.topMargin=iconSize;dialogParams.leftMargin=iconSize;dialogFrame.addView(dialogLabels[1], dialogParams);
							dialogParams=new FrameLayout.LayoutParams(iconSize,iconSize,Gravity.LEFT|Gravity.TOP);dialogParams.topMargin=iconSize*2;dialogFrame.addView(dialogIcons[2],dialogParams);
							dialogParams=new FrameLayout.LayoutParams(iconSize*3,iconSize,Gravity.LEFT|Gravity.TOP);dialogParams.topMargin=iconSize*2;dialogParams.leftMargin=iconSize;dialogFrame.addView(dialogLabels[2], dialogParams);
							dialogFrame.addView(new TextView(context),new FrameLayout.LayoutParams(iconSize*4,iconSize*3,Gravity.LEFT|Gravity.TOP));
							AlertDialog sortDialog=new AlertDialog.Builder(context).setView(dialogFrame).show();
							SortDialogListener sortDialogListener=new SortDialogListener(FilePicker.this,sortDialog);
							for(int i=0;i<dialogIcons.length;i++){dialogIcons[i].setOnClickListener(sortDialogListener);}
							for(int i=0;i<dialogLabels.length;i++){dialogLabels[i].setOnClickListener(sortDialogListener);}
							break;
						// Same three-row layout for the filer, folder-list and file-list modes,
						// wired to a ModeDialogListener.
						case 7:/* 表示モードダイアログ */
							final int textSize2=iconSize/3;
							ImageView[] dialog2Icons=new ImageView[3];
							for(int i=0;i<dialog2Icons.length;i++){dialog2Icons[i]=new ImageView(context);dialog2Icons[i].setId(i);}
							dialog2Icons[0].setImageBitmap(icons[10]);dialog2Icons[1].setImageBitmap(icons[11]);dialog2Icons[2].setImageBitmap(icons[12]);
							TextView[] dialog2Labels=new TextView[dialog2Icons.length];
							for(int i=0;i<dialog2Icons.length;i++){dialog2Labels[i]=new TextView(context);dialog2Labels[i].setId(i);dialog2Labels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize2);dialog2Labels[i].setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);}
							dialog2Labels[0].setText(" ファイラー");if(MiniCameraUtils.useEnglish){dialog2Labels[0].setText(" Filer");}dialog2Labels[1].setText(" フォルダ一覧");if(MiniCameraUtils.useEnglish){dialog2Labels[1].setText(" Folder list");}dialog2Labels[2].setText(" ファイル一覧");if(MiniCameraUtils.useEnglish){dialog2Labels[2].setText(" File list");}
							FrameLayout dialog2Frame=new FrameLayout(context);FrameLayout.LayoutParams dialog2Params;
							dialog2Params=new FrameLayout.LayoutParams(iconSize,iconSize,Gravity.LEFT|Gravity.TOP);dialog2Params.topMargin=0;dialog2Frame.addView(dialog2Icons[0], dialog2Params);
							dialog2Params=new FrameLayout.LayoutParams(iconSize*3,iconSize,Gravity.LEFT|Gravity.TOP);dialog2Params.topMargin=0;dialog2Params.leftMargin=iconSize;dialog2Frame.addView(dialog2Labels[0], dialog2Params);
							dialog2Params=new FrameLayout.LayoutParams(iconSize,iconSize,Gravity.LEFT|Gravity.TOP);dialog2Params.topMargin=iconSize;dialog2Frame.addView(dialog2Icons[1], dialog2Params);
							dialog2Params=new FrameLayout.LayoutParams(iconSize*3,iconSize,Gravity.LEFT|Gravity.TOP);dialog2Params.topMargin=iconSize;dialog2Params.leftMargin=iconSize;dialog2Frame.addView(dialog2Labels[1], dialog2Params);
							dialog2Params=new FrameLayout.LayoutParams(iconSize,iconSize,Gravity.LEFT|Gravity.TOP);dialog2Params.topMargin=iconSize*2;dialog2Frame.addView(dialog2Icons[2], dialog2Params);
							dialog2Params=new FrameLayout.LayoutParams(iconSize*3,iconSize,Gravity.LEFT|Gravity.TOP);dialog2Params.topMargin=iconSize*2;dialog2Params.leftMargin=iconSize;dialog2Frame.addView(dialog2Labels[2], dialog2Params);
							dialog2Frame.addView(new TextView(context),new FrameLayout.LayoutParams(iconSize*4,iconSize*3,Gravity.LEFT|Gravity.TOP));
							AlertDialog modeDialog=new AlertDialog.Builder(context).setView(dialog2Frame).show();
							ModeDialogListener modeDialogListener=new ModeDialogListener(FilePicker.this,modeDialog);
							for(int i=0;i<dialog2Icons.length;i++){dialog2Icons[i].setOnClickListener(modeDialogListener);}
							for(int i=0;i<dialog2Labels.length;i++){dialog2Labels[i].setOnClickListener(modeDialogListener);}
							break;
						}
					}
					return true;
				}
			};
			for(int i=0;i<iconImages.length;i++){iconImages[i].setOnTouchListener(touchListener);}
		}
	});
	// Polls every 50 ms until the runnable has run, so buildUi must not be called from
	// mainHandler's own thread.
	while(flag[0]){try{Thread.sleep(50);}catch(InterruptedException e){}}
}

/**
 * Remembers the folder for the next session, then detaches and empties the three layouts on
 * uiHandler and waits for that to finish. The layouts are null afterwards, so nothing may post
 * work that uses them.
 */
private void clearUi(){	
	final boolean[] flag={true};
	if(currentPath!=null && !currentPath.equals("")){lastPath=currentPath;}
	uiHandler.post(new Runnable(){
		public void run(){
			parentLayout.removeView(rootLayout);rootLayout.removeAllViews();rootLayout=null;
			toolbarLayout.removeAllViews();toolbarLayout=null;
			listLayout.removeAllViews();listLayout=null;
			flag[0]=false;
		}
	});
	while(flag[0]){try{Thread.sleep(50);}catch(InterruptedException e){}}
}

/**
 * Must run before any picker is built. It creates uiHandler with the calling thread's Looper,
 * resets excludedPaths, and loads the 13 toolbar bitmaps at the current iconSize in the order the
 * toolbar code depends on.
 */
public static void loadIcons(){
	uiHandler=new Handler();
	excludedPaths=null;
	iconSize=MiniCameraUtils.screenSize/8;
	icons=new Bitmap[13];
	for(int i=0;i<icons.length;i++){
		switch(i){
		case 0:icons[i]=MiniCameraUtils.scaleBitmap(MiniCameraUtils.loadBitmapResource(R.drawable.exp2_back), iconSize, iconSize,true);break;
		case 1:icons[i]=MiniCameraUtils.scaleBitmap(MiniCameraUtils.loadBitmapResource(R.drawable.exp2_up), iconSize, iconSize,true);break;
		case 2:icons[i]=MiniCameraUtils.scaleBitmap(MiniCameraUtils.loadBitmapResource(R.drawable.exp2_reflesh), iconSize, iconSize,true);break;
		case 3:icons[i]=MiniCameraUtils.scaleBitmap(MiniCameraUtils.loadBitmapResource(R.drawable.exp2_ok), iconSize, iconSize,true);break;
		case 4:icons[i]=MiniCameraUtils.scaleBitmap(MiniCameraUtils.loadBitmapResource(R.drawable.exp2_close), iconSize, iconSize,true);break;
		case 5:icons[i]=MiniCameraUtils.scaleBitmap(MiniCameraUtils.loadBitmapResource(R.drawable.exp2_mode_list), iconSize, iconSize,true);break;
		case 6:icons[i]=MiniCameraUtils.scaleBitmap(MiniCameraUtils.loadBitmapResource(R.drawable.exp2_mode_icon), iconSize, iconSize,true);break;
		case 7:icons[i]=MiniCameraUtils.scaleBitmap(MiniCameraUtils.loadBitmapResource(R.drawable.exp2_sort_not), iconSize, iconSize,true);break;
		case 8:icons[i]=MiniCameraUtils.scaleBitmap(MiniCameraUtils.loadBitmapResource(R.drawable.exp2_sort_up), iconSize, iconSize,true);break;
		case 9:icons[i]=MiniCameraUtils.scaleBitmap(MiniCameraUtils.loadBitmapResource(R.drawable.exp2_sort_down), iconSize, iconSize,true);break;
		case 10:icons[i]=MiniCameraUtils.scaleBitmap(MiniCameraUtils.loadBitmapResource(R.drawable.exp2_mode_exp), iconSize, iconSize,true);break;
		case 11:icons[i]=MiniCameraUtils.scaleBitmap(MiniCameraUtils.loadBitmapResource(R.drawable.exp2_mode_folder), iconSize, iconSize,true);break;
		case 12:icons[i]=MiniCameraUtils.scaleBitmap(MiniCameraUtils.loadBitmapResource(R.drawable.exp2_mode_file), iconSize, iconSize,true);break;
		}
	}
}

/**
 * Lists a folder and narrows its files to the extension group type; a negative type means no
 * filtering. The on-disk cache is reused only when force is false and the folder's entry count
 * still equals the cached len. Otherwise the folder is listed again and the cache rewritten.
 * Returns null if the folder does not exist.
 */
private FileList scanFolder(String path,byte type,boolean force){
	String[] exts=null;
	if(type>=0){exts=extensionGroups[type].split(",");}
	File folder=new File(path);
	if(folder.exists()==false){return null;}
	FileList flist=readCache(path,false);//キャッシュから読み込み
	// A header-only read (len and the extension list) is enough for this count check; the full
	// lists are read only when it passes.
	boolean cacheValid=flist!=null && !force && folder.list().length==flist.count;
	if(cacheValid){
		flist=readCache(path,true);
	}else{
		flist=new FileList();
		String p=path+"/";
		String[] files=folder.list();
		// Walking backwards leaves the bare names in reverse File.list order; a later sort in
		// pickFolder may reorder them.
		for(int i=files.length-1;i>=0;i--){
			String s=files[i];
			if(new File(p+s).isDirectory()){flist.folders.add(s);}else{
				flist.files.add(s);
				// Names shorter than three characters stay in files but add no extension.
				if(s.length()<3){continue;}
				s=s.substring(s.length()-3).toLowerCase();//拡張子
				if(flist.extensions.contains(s)==false){flist.extensions.add(s);}
			}
		}
		flist.count=files.length;
		flist.path=path;
		// The cache holds the unfiltered listing, so the extension filter below runs after every
		// read, cached or not.
		writeCache(flist);
	}
	//不要フォルダ除去
	ArrayList<String> folders=flist.folders;
	// Drops folder names that start with MiniCameraUtils.rootDir but differ from it.
	for(int i=folders.size()-1;i>=0;i--){
		String s=folders.get(i);
		if(s.startsWith(MiniCameraUtils.rootDir) && !s.equals(MiniCameraUtils.rootDir)){
			folders.remove(i);
		}
	}
	//ファイル絞込み
	if(exts==null){return flist;}
	if(exts.length==0){return flist;}
	// Quick test on the recorded suffixes: if none of the wanted suffixes appears, every file is
	// dropped and count falls to the folder count.
	String String_ms="";for(int i=0;i<flist.extensions.size();i++){String_ms+=flist.extensions.get(i)+"/";}
	boolean hasTargets=false;for(int i=0;i<exts.length;i++){if(String_ms.indexOf(exts[i])>=0){hasTargets=true;break;}}
	if(!hasTargets){
		flist.count=flist.folders.size();
		flist.extensions.clear();
		flist.files.clear();
		return flist;
	}
	// Keeps a file only if its lowercased last three characters occur in the joined group. With
	// jpg/gif/png/bmp/peg/, IMG.JPG passes as jpg and a.jpeg as peg, while clip.mp4 is removed.
	// extensions is rebuilt from the suffixes that remain.
	String extString="";for(int i=0;i<exts.length;i++){extString+=exts[i]+"/";}
	ArrayList<String> fileArray=flist.files;
	ArrayList<String> extArray=flist.extensions;
	extArray.clear();
	for(int fi=fileArray.size()-1;fi>=0;fi--){//拡張子で絞込
		String fileName=fileArray.get(fi);
		int nameLength=fileName.length();
		String ext=null;
		if(nameLength>=3){ext=fileName.substring(nameLength-3).toLowerCase();}
		if(ext==null || extString.indexOf(ext)<0){fileArray.remove(fi);continue;}
		if(!extArray.contains(ext)){extArray.add(ext);}
	}
	return flist;
}

/**
 * Reads the cache for path from explorerDir, a file named after path with each / replaced by @#_@.
 * Lines are key=value and lists are colon-joined; String.split drops the trailing empty piece, so
 * a:b: gives [a, b]. With includeList false, reading stops at the first key other than len and the
 * extension list, which works because writeCache writes those two first. A missing cache or any
 * I/O failure returns null.
 */
private FileList readCache(String path,boolean includeList){
	File file=new File(path);if(file.exists()==false){return null;}if(!file.isDirectory()){return null;}
	String cacheName=path.replaceAll("/","@#_@");
	FileList flist=new FileList();flist.path=path;
	InputStreamReader r=null;BufferedReader br=null;
	try{
		r=new InputStreamReader(new FileInputStream(explorerDir+"/"+cacheName),"UTF-8");br=new BufferedReader(r);String s=null;
		while((s=br.readLine())!=null){
			String[] ss=s.split("=",2);if(ss.length<2){continue;}
			String key=ss[0];String val=ss[1];
			if(key.equals("len")){
				flist.count=Integer.valueOf(val);
			}else if(key.equals("kaku")){
				flist.extensions=new ArrayList<String>();for(String ks:val.split(":")){flist.extensions.add(ks);}
			}else if(!includeList){
				break;
			}else if(key.equals("folders")){
				flist.folders=new ArrayList<String>();for(String ks:val.split(":")){flist.folders.add(ks);}
			}else if(key.equals("files")){
				flist.files=new ArrayList<String>();for(String ks:val.split(":")){flist.files.add(ks);}
			}
		}
	}catch(FileNotFoundException e){return null;
	}catch(UnsupportedEncodingException e){return null;
	}catch(IOException e){return null;
	}finally{if(br!=null){try{br.close();}catch(IOException e){}}
				if(r!=null){try{r.close();}catch(IOException e){}}}
	return flist;
}

/**
 * Decodes an image so that it fits within max_width by max_height, turned upright by its EXIF
 * orientation. It returns null for a missing file, a non-image (bounds not positive) or an
 * OutOfMemoryError. A bounds-only pass gives the size, inSampleSize shrinks the decode coarsely,
 * and a final matrix scale fits the result exactly.
 */
private static Bitmap decodeScaled(String imagePath,int max_width,int max_height){
	File file = new File(imagePath);if(file.exists()==false){return null;}
	BitmapFactory.Options fileOptions = new BitmapFactory.Options();fileOptions.inJustDecodeBounds=true;
	BitmapFactory.decodeFile(imagePath, fileOptions);
	int image_width=fileOptions.outWidth;
	int image_height=fileOptions.outHeight;
	if(!(image_width>0)){return null;}if(!(image_height>0)){return null;}
	int angle=0;
	try{
		ExifInterface exif = new ExifInterface(imagePath);
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
			case ExifInterface.ORIENTATION_ROTATE_90:angle=90;break;
			case ExifInterface.ORIENTATION_ROTATE_180:angle=180;break;
			case ExifInterface.ORIENTATION_ROTATE_270:angle=270;break;
		}
	}catch (IOException e) {}
	// For a 90 or 270 degree orientation the sides are swapped before comparing with the box,
	// since the bitmap is rotated before the final fit.
	if(angle==90 || angle==270){image_width=fileOptions.outHeight;image_height=fileOptions.outWidth;}
	float scale=1;
	if(image_height>max_height || image_width>max_width){
		float scaleX=(float)max_width/(float)image_width;float scaleY=(float)max_height/(float)image_height;
		scale=Math.min(scaleX,scaleY);
	}
	// Example: 4000x3000 into 200x150 gives scale 0.05 and divide 20. BitmapFactory rounds
	// inSampleSize down to a power of two, 16, so it decodes about 250x187, which the final step
	// scales to about 200x150. An image that already fits keeps scale 1 and divide 1.
	int divide=(int)Math.floor(1/scale);
	fileOptions.inSampleSize=(divide>0)?divide:1;
	fileOptions.inJustDecodeBounds=false;
	Bitmap result=null;
	try{
		result=BitmapFactory.decodeFile(imagePath, fileOptions);
		if(result!=null && angle>0){
			Matrix matrix=new Matrix();
			matrix.postRotate(angle);
			result=Bitmap.createBitmap(result, 0, 0, result.getWidth(),result.getHeight(), matrix, true);
		}
		if(result!=null && (result.getWidth()>max_width || result.getHeight()>max_height)){
			Matrix matrix=new Matrix();
			int image_w=result.getWidth();
			int image_h=result.getHeight();
			float scaleX=(float)max_width/(float)image_w;float scaleY=(float)max_height/(float)image_h;
			scale=Math.min(scaleX,scaleY);
			matrix.postScale(scale,scale);
			result=Bitmap.createBitmap(result, 0, 0, image_w, image_h, matrix, true);
		}
		return result;
	}catch(OutOfMemoryError e){
		return null;
	}
}

/**
 * Switches to path if it exists and can be listed, pushes the old currentPath for goBack and
 * updates the path label. It returns false with a toast when the path is missing or a
 * SecurityException occurs, and false silently when list returns null, as it does for a plain
 * file. pickFolder's loop then loads the new folder.
 */
private boolean openFolder(String path){
	if(new File(path).exists()){
		String[] folders;
		try{folders=new File(path).list();
		}catch(SecurityException e){postToast("アクセスできません","Can not access");return false;}
		if(folders==null){return false;}
		pathHistory.add(new String(currentPath));
		currentPath=path;
		pathLabel.setText(currentPath);
	}else{postToast("フォルダが存在しません","Path not found");return false;}
	return true;
}

private static String loadingText(){if(MiniCameraUtils.useEnglish){return "loading...";}else{return "読み込み中...";}}

////////////////////////////////////////////////////メイン//////////////////////////////////////////////////////////////////////////////////////////
final String separator="@#_@";
boolean optionFlag=false;
/**
 * Turns flist into views. It clears the list area on uiHandler and builds placeholder icons and
 * labels off the UI thread. It then lays them out as rows (even modes) or a grid, highlights files
 * already picked, attaches handlers, and attaches the scroll view on uiHandler; modal also hides
 * the spinner. Views get ids equal to their index in folders or files, and every handler maps back
 * through those ids.
 */
private void showList(FileList flist,byte mode,boolean modal){
	final boolean[] flag={true};
	uiHandler.post(new Runnable(){
		public void run(){
			listLayout.removeAllViews();
			pathLabel.setText(flist.path);
			flag[0]=false;
		}
	});
	while(flag[0]){try{Thread.sleep(50);}catch(InterruptedException e){}}
	// Grid cells split the width evenly, e.g. 1080/4 = 270 px; list rows use minDimension/9, e.g.
	// 1080/9 = 120 px.
	thumbSize=screenWidth/columns;
	if(mode==0 || mode==2 || mode==4){thumbSize=minDimension/9;}
	iconBitmaps=new Bitmap[6];
	for(int i=0;i<iconBitmaps.length;i++){
		Bitmap srcB=null;
		switch(i){
		case 0:srcB=MiniCameraUtils.loadBitmapResource(R.drawable.exp2_icon_play);break;
		case 1:srcB=MiniCameraUtils.loadBitmapResource(R.drawable.exp2_icon_folder);break;
		case 2:srcB=MiniCameraUtils.loadBitmapResource(R.drawable.exp2_icon_file);break;
		case 3:srcB=MiniCameraUtils.loadBitmapResource(R.drawable.exp2_icon_img);break;
		case 4:srcB=MiniCameraUtils.loadBitmapResource(R.drawable.exp2_icon_movie);break;
		case 5:srcB=MiniCameraUtils.loadBitmapResource(R.drawable.exp2_icon_sound);break;}
		iconBitmaps[i]=MiniCameraUtils.scaleBitmap(srcB,thumbSize,thumbSize,true);
	}

	/*imageViews*/
	folderIcons=new ImageView[flist.folders.size()];folderLabels=new TextView[flist.folders.size()];
	ArrayList<String> folders=flist.folders;	
	for(int i=0;i<folderIcons.length;i++){
		folderIcons[i]=new ImageView(context);folderIcons[i].setId(0+i);folderIcons[i].setImageBitmap(iconBitmaps[1]);
		folderLabels[i]=new TextView(context);folderLabels[i].setId(0+i);folderLabels[i].setTextColor(0xff202020);
		String fName=folders.get(i);int lastIndex=fName.lastIndexOf("/");
		if(lastIndex>=0){folderLabels[i].setText(fName.substring(lastIndex+1));}else{folderLabels[i].setText(fName);}
	}
	ArrayList<String> fNames;
	fileIcons=new ImageView[flist.files.size()];fileLabels=new TextView[flist.files.size()];
	if(fileIcons.length>0){
		fNames=flist.files;
		for(int i=0;i<fileIcons.length;i++){
			fileIcons[i]=new ImageView(context);fileIcons[i].setId(0+i);
			String fName=fNames.get(i);
			if(fName.length()>=3){
				String ext=fName.substring(fName.length()-3).toLowerCase();
				if(extensionGroups[kindImage].indexOf(ext)>=0){fileIcons[i].setImageBitmap(iconBitmaps[3]);
				}else if(extensionGroups[kindVideo].indexOf(ext)>=0){fileIcons[i].setImageBitmap(iconBitmaps[4]);
				}else if(extensionGroups[kindAudio].indexOf(ext)>=0){fileIcons[i].setImageBitmap(iconBitmaps[5]);
				}else{fileIcons[i].setImageBitmap(iconBitmaps[2]);}
			}else{fileIcons[i].setImageBitmap(iconBitmaps[2]);}
			fileLabels[i]=new TextView(context);fileLabels[i].setId(0+i);fileLabels[i].setTextColor(0xff202020);
			String fileName=fNames.get(i);int lastIndex=fileName.lastIndexOf("/");
			if(lastIndex>=0){fileLabels[i].setText(fileName.substring(lastIndex+1));}else{fileLabels[i].setText(fileName);}
		}
	}
	
	scrollView=new ObservableScrollView(context);
	FrameLayout list;
	if(mode==0 || mode==2 || mode==4){
		list=buildListLayout(folderIcons,folderLabels,fileIcons,fileLabels,thumbSize);
	}else{
		list=buildGridLayout(folderIcons,folderLabels,fileIcons,fileLabels,thumbSize);
	}

	scrollView.addView(list);
	// Highlights the picks in this folder. selectedCounts says how many to expect, so the scan
	// stops at the last one.
	if(selectedPaths.size()>0){
		int index=selectedFolders.indexOf(flist.path);
		if(index>=0){
			int count=selectedCounts.get(index);
			ArrayList<String> files=flist.files;
			String filesPath=flist.path+"/";
			for(int j=0,l=files.size();j<l;j++){
				if(selectedSet.contains(filesPath+files.get(j))){
					fileLabels[j].setBackgroundColor(0xffb0b0f0);
					count--;if(count<=0){break;}
				}
			}
		}
	}
	attachListeners(flist,folderIcons,folderLabels,fileIcons,fileLabels);
	
	flag[0]=true;
	uiHandler.post(new Runnable(){
		public void run(){
			listLayout.addView(scrollView,new FrameLayout.LayoutParams(screenWidth,FrameLayout.LayoutParams.FILL_PARENT,Gravity.LEFT|Gravity.TOP));
			flag[0]=false;
		}
	});
	while(flag[0]){try{Thread.sleep(50);}catch(InterruptedException e){}}
	if(modal){
		flag[0]=true;
		uiHandler.post(new Runnable(){
			public void run(){
				hideProgress();
				flag[0]=false;
			}
		});
		while(flag[0]){try{Thread.sleep(50);}catch(InterruptedException e){}}
	}
}

/**
 * One row per entry, folders and then files, each iconSize high; here the parameter is the
 * thumbnail side, not the toolbar field. The icon sits at the left and the label is right-aligned
 * over the remaining width, inset 1 px top and bottom. A spacer at index 0, as tall as all rows,
 * gives the scroll view its full height, and rowHeight is set for the loader.
 */
private FrameLayout buildListLayout(
			ImageView[] folderIcons,TextView[] folderLabels,ImageView[] fileIcons,TextView[] fileLabels,int iconSize){
	FrameLayout list=new FrameLayout(context);
	final int labelSize=iconSize/2;
	final int labelHeight=iconSize-2;
	final int labelW=screenWidth-iconSize;rowHeight=iconSize;
	FrameLayout.LayoutParams iconParams,labelParams;
	int index=0;
	for(ImageView iconView:folderIcons){
		iconParams=new FrameLayout.LayoutParams(iconSize,iconSize,Gravity.LEFT|Gravity.TOP);iconParams.topMargin=index*iconSize;
		list.addView(iconView,iconParams);
		TextView label=folderLabels[index];
		label.setSingleLine();label.setEllipsize(TruncateAt.END);label.setTextSize(TypedValue.COMPLEX_UNIT_PX,labelSize);label.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		labelParams=new FrameLayout.LayoutParams(labelW,labelHeight,Gravity.RIGHT|Gravity.TOP);labelParams.topMargin=index*iconSize+1;
		list.addView(label,labelParams);
		index=index+1;
	}
	index=0;
	for(ImageView iconView:fileIcons){
		iconParams=new FrameLayout.LayoutParams(iconSize,iconSize,Gravity.LEFT|Gravity.TOP);iconParams.topMargin=folderIcons.length*iconSize+index*iconSize;
		list.addView(iconView,iconParams);
		TextView label=fileLabels[index];
		label.setSingleLine();label.setEllipsize(TruncateAt.END);label.setTextSize(TypedValue.COMPLEX_UNIT_PX,labelSize);label.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		labelParams=new FrameLayout.LayoutParams(labelW,labelHeight,Gravity.RIGHT|Gravity.TOP);labelParams.topMargin=folderIcons.length*iconSize+index*iconSize+1;
		list.addView(label,labelParams);
		index=index+1;
	}
	TextView dummy=new TextView(context);
	list.addView(dummy,0,new FrameLayout.LayoutParams(screenWidth,(folderIcons.length+fileIcons.length)*iconSize,Gravity.LEFT|Gravity.TOP));
	return list;
}

/**
 * Places cells left to right and wraps after columns cells; files continue on the same row after
 * the last folder. Each cell is the icon over a label of height iconSize + labelSize*2/3 with its
 * text at the bottom. With iconSize 270, labelSize is 45 and a row is 300 px. The label is added
 * before the icon, so the icon sits on top and gets touches first.
 */
private FrameLayout buildGridLayout(ImageView[] folderIcons,TextView[] folderLabels,ImageView[] fileIcons,TextView[] fileLabels,int iconSize){
	FrameLayout list=new FrameLayout(context);
	final int labelSize=iconSize/6;
	rowHeight=iconSize+(labelSize*2/3);
	FrameLayout.LayoutParams iconParams,labelParams;int x=0,y=0,column=0;
	for(int i=0;i<folderIcons.length;i++){
		TextView label=folderLabels[i];
		label.setSingleLine();label.setEllipsize(TruncateAt.END);label.setTextSize(TypedValue.COMPLEX_UNIT_PX,labelSize);label.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
		labelParams=new FrameLayout.LayoutParams(iconSize,iconSize+(labelSize*2/3),Gravity.LEFT|Gravity.TOP);labelParams.leftMargin=x;labelParams.topMargin=y;
		list.addView(label,labelParams);
		iconParams=new FrameLayout.LayoutParams(iconSize,iconSize,Gravity.LEFT|Gravity.TOP);iconParams.leftMargin=x;iconParams.topMargin=y;
		list.addView(folderIcons[i],iconParams);
		column=column+1;if(column==columns){x=0;y=y+iconSize+(labelSize*2/3);column=0;}else{x=x+iconSize;}
	}
	for(int i=0;i<fileIcons.length;i++){
		TextView label=fileLabels[i];
		label.setSingleLine();label.setEllipsize(TruncateAt.END);label.setTextSize(TypedValue.COMPLEX_UNIT_PX,labelSize);label.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
		labelParams=new FrameLayout.LayoutParams(iconSize,iconSize+(labelSize*2/3),Gravity.LEFT|Gravity.TOP);labelParams.leftMargin=x;labelParams.topMargin=y;
		list.addView(label,labelParams);
		iconParams=new FrameLayout.LayoutParams(iconSize,iconSize,Gravity.LEFT|Gravity.TOP);iconParams.leftMargin=x;iconParams.topMargin=y;
		list.addView(fileIcons[i],iconParams);
		column=column+1;if(column==columns){x=0;y=y+iconSize+(labelSize*2/3);column=0;}else{x=x+iconSize;}
	}
	TextView dummy=new TextView(context);
	// The spacer height is y, the top of the row the next cell would use.
	list.addView(dummy,0,new FrameLayout.LayoutParams(screenWidth,y,Gravity.LEFT|Gravity.TOP));
	return list;
}

/**
 * Wires touch handlers to the views from showList. Folder icons and labels open the folder on a
 * release inside the view. File icons unpick a picked file directly and otherwise open a preview
 * whose select button adds the pick, while file labels toggle picks without a preview. Every pick
 * change updates selectedPaths, selectedSet, selectedFolders and selectedCounts together and
 * refreshes the counter.
 */
private void attachListeners(final FileList flist,ImageView[] folderIcons,TextView[] folderLabels,ImageView[] fileIcons,TextView[] fileLabels){
	View.OnTouchListener folderTouchListener=new View.OnTouchListener(){
		public boolean onTouch(View v, MotionEvent event){
			ImageView icon=(ImageView)v;
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				icon.setColorFilter(0x80ffff00);
				break;
			case MotionEvent.ACTION_CANCEL:
				icon.setColorFilter(0);
				break;
			case MotionEvent.ACTION_UP:
				icon.setColorFilter(0);
				if(new RectF(0,0,icon.getWidth(),icon.getHeight()).contains(event.getX(), event.getY())==false){break;}
				String path;
				int id=v.getId();
				// MediaStore lists already hold absolute folder paths; directory scans hold names
				// that are joined to flist.path.
				if(flist.fromMediaStore){path=flist.folders.get(id);}else{path=flist.path+"/"+flist.folders.get(id);}
				openFolder(path);
				break;
			}
			return true;
		}
	};for(int i=0;i<folderIcons.length;i++){folderIcons[i].setOnTouchListener(folderTouchListener);}
	View.OnTouchListener folderLabelTouchListener=new View.OnTouchListener(){
		public boolean onTouch(View v, MotionEvent event){
			TextView label=(TextView)v;
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				label.setBackgroundColor(0x80ffff00);
				break;
			case MotionEvent.ACTION_CANCEL:
				label.setBackgroundColor(0);
				break;
			case MotionEvent.ACTION_UP:
				label.setBackgroundColor(0);
				if(new RectF(0,0,label.getWidth(),label.getHeight()).contains(event.getX(), event.getY())==false){break;}
				String path;
				int id=v.getId();
				if(flist.fromMediaStore){path=flist.folders.get(id);}else{path=flist.path+"/"+flist.folders.get(id);}
				openFolder(path);
				break;
			}
			return true;
		}
	};for(int i=0;i<folderLabels.length;i++){folderLabels[i].setOnTouchListener(folderLabelTouchListener);}
	View.OnTouchListener fileTouchListener=new View.OnTouchListener(){
		public boolean onTouch(final View v, MotionEvent event){
			ImageView icon=(ImageView)v;
			final float x=event.getX(),y=event.getY();
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				//アイコン表示ではラベル部分のタッチを無視する
				if(viewMode==1 || viewMode==3 || viewMode==5){if(new RectF(0,0,thumbSize,thumbSize*5/6).contains(x,y)==false){return false;}}
				icon.setColorFilter(0x80ffff00);
				return true;
			case MotionEvent.ACTION_CANCEL:
				icon.setColorFilter(0);
				return true;
			case MotionEvent.ACTION_UP:
				icon.setColorFilter(0);
				if(viewMode==1 || viewMode==3 || viewMode==5){if(new RectF(0,0,thumbSize,thumbSize*5/6).contains(x,y)==false){return false;}}
				// A release outside the icon square cancels the tap.
				if(new RectF(0,0,thumbSize,thumbSize).contains(x,y)==false){return true;}
				String path;
				int id=v.getId();
				if(flist.fromMediaStore){path=flist.files.get(id);}else{path=flist.path+"/"+flist.files.get(id);}
				if(new File(path).exists()==false){toast("ファイルが見つかりません","File not found");return true;}
				// Tapping the icon of a picked file unpicks it without a preview.
				if(selectedSet.contains(path)==true){
					/*delete item*/
					if(selectedSet.contains(path)){
						selectedSet.remove(path);
						selectedPaths.remove(path);
						updateCountLabel();
						String folder=path.substring(0,path.lastIndexOf("/"));
						int index=selectedFolders.indexOf(folder);
						if(index>=0){
							int count=selectedCounts.get(index);if(count>1){selectedCounts.set(index,count-1);}else{selectedFolders.remove(index);selectedCounts.remove(index);}
						}
					}
					fileLabels[id].setBackgroundColor(0);
					return true;
				}else{
					/*preview*/
					final Button button=new Button(context);
					// The preview is a square two thirds of the shorter screen side. A null dialog
					// means the file could not be shown, so no pick can be made from the icon.
					AlertDialog dialog=showPreviewDialog(path,minDimension*2/3,minDimension*2/3,button);
					if(dialog==null){break;}
										
					button.setTextSize(TypedValue.COMPLEX_UNIT_PX,minDimension/24);
					button.setText("選択");
					if(MiniCameraUtils.useEnglish){button.setText("select");}
					final String selectedPath=path;
					button.setOnClickListener(new OnClickListener(){public void onClick(View view){
						if(new File(selectedPath).exists()==false){toast("ファイルが見つかりません","File not found");}else{
							// Checks the limit before adding. With the default maxSelect of 1, the
							// first pick sets reloadRequested, which ends pickFolder's loop and
							// returns that path.
							if(maxSelect>0 && selectedPaths.size()>=maxSelect){toast("これ以上選べません","Not choose any more");}else{
								if(!selectedSet.contains(selectedPath)){
									selectedSet.add(selectedPath);
									selectedPaths.add(selectedPath);
									updateCountLabel();
									String folder=selectedPath.substring(0,selectedPath.lastIndexOf("/"));
									int index=selectedFolders.indexOf(folder);
									if(index<0){selectedFolders.add(folder);selectedCounts.add(1);}else{int count=selectedCounts.get(index);selectedCounts.set(index,count+1);}
								}
								fileLabels[id].setBackgroundColor(0xffb0b0f0);
								if(maxSelect==1 && selectedPaths.size()==1){
									reloadRequested=true;
								}
							}
						}
						// Cancelling runs the preview's cancel handler, which also stops any
						// playback.
						dialog.cancel();
					}});
				}
				return true;
			}
			return true;
		}
	};for(int i=0;i<fileIcons.length;i++){fileIcons[i].setOnTouchListener(fileTouchListener);}
	View.OnTouchListener fileLabelTouchListener=new View.OnTouchListener(){
		public boolean onTouch(View v, MotionEvent event){
			TextView label=(TextView)v;
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				label.setBackgroundColor(0x80ffff00);
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled press restores the picked colour instead of clearing it.
				if(selectedSet.contains(flist.path+"/"+flist.files.get(v.getId()))){label.setBackgroundColor(0xffb0b0f0);return true;}
				break;
			case MotionEvent.ACTION_UP:
				String path;
				int id=v.getId();
				if(flist.fromMediaStore){path=flist.files.get(id);}else{path=flist.path+"/"+flist.files.get(id);}
				// Only a release inside the label toggles the pick; either way, the colour
				// afterwards shows whether the file is picked.
				if(new RectF(0,0,label.getWidth(),label.getHeight()).contains(event.getX(), event.getY())){
					if(new File(path).exists()==false){toast("ファイルが見つかりません","File not found");
					}else{
						if(selectedPaths.contains(path)==true){
							/*delete item*/
							if(selectedSet.contains(path)){
								selectedSet.remove(path);
								selectedPaths.remove(path);
								updateCountLabel();
								String folder=path.substring(0,path.lastIndexOf("/"));
								int index=selectedFolders.indexOf(folder);
								if(index>=0){
									int count=selectedCounts.get(index);if(count>1){selectedCounts.set(index,count-1);}else{selectedFolders.remove(index);selectedCounts.remove(index);}
								}
							}
						}else if(maxSelect>0 && selectedPaths.size()>=maxSelect){
							toast("これ以上選べません","Not choose any more");
						}else{
							if(!selectedSet.contains(path)){
								selectedSet.add(path);
								selectedPaths.add(path);
								updateCountLabel();
								String folder=path.substring(0,path.lastIndexOf("/"));
								int index=selectedFolders.indexOf(folder);
								if(index<0){selectedFolders.add(folder);selectedCounts.add(1);}else{int count=selectedCounts.get(index);selectedCounts.set(index,count+1);}
							}
							if(maxSelect==1 && selectedPaths.size()==1){
								reloadRequested=true;
							}
						}
					}
				}
				if(selectedSet.contains(path)==true){
					label.setBackgroundColor(0xffb0b0f0);return true;
				}
				break;
			default:
				return true;
			}
			label.setBackgroundColor(0);
			return true;
		}
	};for(int i=0;i<fileLabels.length;i++){fileLabels[i].setOnTouchListener(fileLabelTouchListener);}
}

/**
 * Overwrites the cache file for flist.path with len first, then the extension list, folders and
 * files. Each list is colon-joined with a trailing colon and written only when it is not empty.
 * len must stay first for the header-only read in readCache. I/O errors are ignored.
 */
private void writeCache(FileList flist){
	if(flist.path==null){return;}
	try{
	String cacheName=flist.path.replaceAll("/","@#_@");
	File file=null;OutputStreamWriter fos=null;BufferedWriter bw=null;
	file = new File(explorerDir+"/"+cacheName);
	fos = new OutputStreamWriter(new FileOutputStream(file,false),"UTF-8");
	bw = new BufferedWriter(fos);
	bw.write("len="+flist.count);bw.newLine();
	if(flist.extensions!=null && flist.extensions.size()>0){
		String[] kaku=new String[flist.extensions.size()];for(int i=0;i<kaku.length;i++){kaku[i]=flist.extensions.get(i);}
		String kaku_strs="";for(String k:kaku){kaku_strs+=k+":";}
		bw.write("kaku="+kaku_strs);bw.newLine();
	}
	if(flist.folders!=null && flist.folders.size()>0){
		String[] strs=new String[flist.folders.size()];for(int i=0;i<strs.length;i++){strs[i]=flist.folders.get(i);}
		String strs_str="";for(String k:strs){strs_str+=k+":";}
		bw.write("folders="+strs_str);bw.newLine();
	}
	if(flist.files!=null && flist.files.size()>0){
		String files_str="";int junksize=flist.files.size();
		for(int i=0;i<junksize;i++){files_str+=flist.files.get(i)+":";}
		bw.write("files="+files_str);bw.newLine();
	}
	bw.flush();bw.close();bw=null;fos=null;file=null;
	}catch(IOException e){}
}

/**
 * Drops excluded folders from a list. MediaStore lists contain absolute paths, so an exact match
 * is removed. Directory lists contain names, so an entry /x/y removes the name y only from the
 * list whose path is /x.
 */
private static void removeExcluded(FileList list){
	if(excludedPaths==null){return;}
	if(list.fromMediaStore){
		for(int i=excludedPaths.length-1;i>=0;i--){
			String ex=excludedPaths[i];
			list.folders.remove(ex);
		}
	}else{
		for(int i=excludedPaths.length-1;i>=0;i--){
			String ex=excludedPaths[i];
			String exDir=ex.substring(0,ex.lastIndexOf("/"));
			if(list.path.equals(exDir)){
				String name=ex.substring(ex.lastIndexOf("/")+1);
				list.folders.remove(name);
			}
		}
	}
}

/**
 * Shows a dialog with an image, a video player or an audio player for path, followed by the path
 * text and the caller's button. It returns the dialog, or null when the file is missing, neither
 * decodes as an image nor has a video or audio suffix, or the player setup throws. The image is
 * tried first, so the suffix is consulted only when decoding fails.
 */
private AlertDialog showPreviewDialog(String path,int dw,int dh,Button button){
	if(new File(path).exists()==false){return null;}
	int fontSize=dw/20;
	int buttonW=dw/3;
	int buttonHeight=dh/6;
	// Example with dw = dh = 720: font 36, label 90, button 240x120, leaving 510 px for the image
	// or the video.
	int labelHeight=(int)((float)fontSize*2.5f);
	String ext=path.substring(path.length()-3).toLowerCase();
	FrameLayout frame=null;int fw=0,fh=0;
	final int imageH=dh-buttonHeight-labelHeight;
	final Bitmap dialogImage=decodeScaled(path,dw,imageH);
	final boolean[] playing={false};
	if(dialogImage!=null){
		/*image*/
		if(dialogImage==null){fw=0;fh=0;}else{
			fw=dialogImage.getWidth();fh=dialogImage.getHeight();
			ImageView imageView=new ImageView(context);imageView.setImageBitmap(dialogImage);
			frame=new FrameLayout(context);
			FrameLayout.LayoutParams imageParams=new FrameLayout.LayoutParams(fw,fh,Gravity.CENTER_HORIZONTAL|Gravity.TOP);imageParams.topMargin=0;frame.addView(imageView,imageParams);
			FrameLayout.LayoutParams labelParams;int y=0;y+=fh;
			labelParams=new FrameLayout.LayoutParams(dw,labelHeight,Gravity.CENTER_HORIZONTAL|Gravity.TOP);labelParams.topMargin=y;
			TextView label=new TextView(context);label.setText(path);label.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
			frame.addView(label,labelParams);
			y+=labelHeight;
			labelParams=new FrameLayout.LayoutParams(buttonW,buttonHeight,Gravity.CENTER_HORIZONTAL|Gravity.TOP);labelParams.topMargin=y;
			frame.addView(button,labelParams);
			y+=buttonHeight;fw=dw;fh=y;
		}
	}else if(extensionGroups[kindVideo].indexOf(ext)>=0){
		/*video*/
		try{
			// Any earlier audio player is stopped and released, so only one MediaPlayer is held at
			// a time.
			if(mediaPlayer!=null){mediaPlayer.stop();mediaPlayer.release();mediaPlayer=null;}
			videoView=new VideoView(context);
			videoView.setVideoPath(path);
			frame=new FrameLayout(context);
			FrameLayout.LayoutParams labelParams;int y=0;
			labelParams=new FrameLayout.LayoutParams(dw,imageH,Gravity.CENTER_HORIZONTAL|Gravity.TOP);frame.addView(videoView,labelParams);
			y+=imageH;
			labelParams=new FrameLayout.LayoutParams(dw,labelHeight,Gravity.CENTER_HORIZONTAL|Gravity.TOP);labelParams.topMargin=y;
			TextView label=new TextView(context);label.setText(path);label.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
			frame.addView(label,labelParams);
			y+=labelHeight;
			labelParams=new FrameLayout.LayoutParams(buttonW,buttonHeight,Gravity.CENTER_HORIZONTAL|Gravity.TOP);labelParams.topMargin=y;
			frame.addView(button,labelParams);
			y+=buttonHeight;
			videoView.setOnPreparedListener(new OnPreparedListener(){public void onPrepared(MediaPlayer mp){
				videoView.start();
			}});
			fw=dw;fh=y;
		}catch(IllegalStateException e){
		}
	}else if(extensionGroups[kindAudio].indexOf(ext)>=0){
		/*audio*/
		try{
			if(mediaPlayer!=null){mediaPlayer.stop();mediaPlayer.release();mediaPlayer=null;}
			mediaPlayer=new MediaPlayer();
			mediaPlayer.setDataSource(path);
			// prepare runs synchronously. An IOException or IllegalStateException here leaves
			// frame null, and the method returns null.
			mediaPlayer.prepare();
			SeekBar seekBar=new SeekBar(context);
			final Button button_stop=new Button(context);button_stop.setTextSize(TypedValue.COMPLEX_UNIT_PX,dw/20);
			button_stop.setText("停止");if(MiniCameraUtils.useEnglish){button_stop.setText("stop");}
			button_stop.setOnClickListener(new OnClickListener(){public void onClick(View view){
				mediaPlayer.pause();
			}});
			// While playing[0] is true, a background thread copies the playback position to the
			// seek bar about every 200 ms (20 naps of 10 ms, cut short when playing[0] clears).
			mediaPlayer.setOnPreparedListener(new OnPreparedListener(){public void onPrepared(final MediaPlayer mp){
				seekBar.setMax(mp.getDuration());
				mp.start();
				playing[0]=true;
				new Thread(new Runnable(){public void run(){
					while(playing[0]){
						seekBar.setProgress(mp.getCurrentPosition());
						for(int i=0;i<20;i++){if(playing[0]){MiniCameraUtils.sleepMillis(10);}}
					}
				}}).start();
			}});
			// Only user drags seek; position updates from the polling thread have fromUser false
			// and are ignored. A drag also resumes playback after stop.
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
					if(!fromUser){return;}
					mediaPlayer.seekTo(seekBar.getProgress());
					if(!mediaPlayer.isPlaying()){mediaPlayer.start();}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar){}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar){}
			});
			frame=new FrameLayout(context);
			FrameLayout.LayoutParams labelParams;int y=0;
			labelParams=new FrameLayout.LayoutParams(dw*4/5,dw/5,Gravity.CENTER_HORIZONTAL|Gravity.TOP);frame.addView(seekBar,labelParams);
			y+=dw/5;
			labelParams=new FrameLayout.LayoutParams(dw/4,dw/5,Gravity.RIGHT|Gravity.TOP);labelParams.topMargin=y;frame.addView(button_stop,labelParams);
			y+=dw/5;
			labelParams=new FrameLayout.LayoutParams(dw,labelHeight,Gravity.CENTER_HORIZONTAL|Gravity.TOP);labelParams.topMargin=y;
			TextView label=new TextView(context);label.setText(path);label.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
			frame.addView(label,labelParams);
			y+=labelHeight;
			labelParams=new FrameLayout.LayoutParams(buttonW,buttonHeight,Gravity.CENTER_HORIZONTAL|Gravity.TOP);labelParams.topMargin=y;
			frame.addView(button,labelParams);
			y+=buttonHeight;fw=dw;fh=y;
		}catch(IOException e){
		}catch(IllegalStateException e){
		}
	}
	// A full-size empty view at index 0, under the content, closes the dialog when tapped outside
	// the controls.
	if(frame!=null && fw>0 && fh>0){
		TextView removeTextView=new TextView(context);
		frame.addView(removeTextView,0,new FrameLayout.LayoutParams(fw,fh,Gravity.LEFT|Gravity.TOP));
		final AlertDialog dialog=new AlertDialog.Builder(context).setView(frame).show();
		final FrameLayout frameToRemove=frame;
		// Cancel ends the polling thread, giving it 100 ms to notice, then releases the audio
		// player, stops the video and empties the frame.
		dialog.setOnCancelListener(new OnCancelListener(){public void onCancel(DialogInterface dialog){
			if(playing[0]){playing[0]=false;MiniCameraUtils.sleepMillis(100);}
			if(mediaPlayer!=null){mediaPlayer.pause();mediaPlayer.release();mediaPlayer=null;}
			if(videoView!=null){if(videoView.isPlaying()){videoView.stopPlayback();}videoView=null;}
			frameToRemove.removeAllViews();
		}});
		removeTextView.setOnClickListener(new OnClickListener(){public void onClick(View view){
			dialog.cancel();
		}});
		return dialog;
	}
	return null;
}

/**
 * Fills thumbnails in the background while running is set, handling one entry per 10 ms tick. Each
 * tick takes entry 0 first, then a random entry in the visible window, falling back to the first
 * untried one there. Folders get the first decodable child image drawn onto the folder icon, and
 * files get their own image. The bitmap is posted to uiHandler and loadState marks the entry. A
 * Thread starts only once, so each instance runs pickFolder at most once.
 */
private Thread loaderThread=new Thread(new Runnable(){
	public void run(){
		loaderRunning=true;
		Random rand=new Random(System.currentTimeMillis());
		Paint linePaint=new Paint();linePaint.setColor(0xff202020);
		int index=0;
		while(FilePicker.running){
			try{Thread.sleep(10);}catch(InterruptedException e){}
			// While pauseLoader is set it reports itself idle, so pickFolder can swap currentList
			// and loadState.
			if(pauseLoader){loaderRunning=false;continue;}loaderRunning=true;
			// lower is the first visible entry and upper is how many entries to search. In list
			// mode with rowHeight 120, screenHeight 1600 and scroll 600, lower is 5 and upper is
			// 14. In a 4-column grid with rowHeight 300 and scroll 900, lower is 12 and upper is
			// 1600/300*4+4 = 24.
			int lower;int upper;//loadStateの探索範囲
			if(viewMode==0 || viewMode==2 || viewMode==4){
				lower=scrollView.getScrollY()/rowHeight;
				upper=screenHeight/rowHeight+1;
			}else{
				lower=scrollView.getScrollY()/rowHeight*columns;
				upper=screenHeight/rowHeight*columns+columns;
			}

			// Nothing to do until a list with entries exists.
			if(loadState==null || loadState.length<=0){continue;}
			if(loadState[0]==0){index=0;
			}else {
				/*ランダムな空白*/
				index=rand.nextInt(upper)+lower;
				if(index>=loadState.length || loadState[index]!=0){
					/*先頭優先な空白*/
					int end=lower+upper;if(end>=loadState.length){end=loadState.length;}
					index=-1;
					for(int i=lower;i<end;i++){if(loadState[i]==0){index=i;break;}}
				}
			}
			if(index<0){continue;}//空白がなければnop

			if(index<currentList.folders.size()){
				String path;
				// Folder previews are drawn only for the image type; other types mark folders with
				// -1.
				if(mediaType!=0){
					loadState[index]=-1;continue;
				}
				path=currentList.folders.get(index);
				if(currentList.fromMediaStore==false){path=currentList.path+"/"+path;}
				// The preview box is 3/4 by 1/2 of the cell, e.g. 202x135 for a 270 cell, centred
				// horizontally with its centre at 50/90 of the height (150 px).
				int w=thumbSize*3/4;int h=thumbSize/2;
				String[] children=new File(path).list();
				if(children==null){loadState[index]=-1;continue;}
				Bitmap image=null;
				// Tries the children in File.list order and stops at the first that decodes; a
				// folder with none stays a plain icon and is marked -1.
				for(String child:children){
					image=decodeScaled(path+"/"+child,w,h);
					if(image!=null){break;}
				}
				if(image==null){loadState[index]=-1;continue;}
				final Bitmap b=Bitmap.createBitmap(thumbSize,thumbSize, Config.ARGB_4444);Canvas canvas = new Canvas(b);
				canvas.drawBitmap(iconBitmaps[1], 0, 0, null);
				canvas.drawBitmap(image, (thumbSize-image.getWidth())/2, (thumbSize*50/90)-(image.getHeight()/2), null);
				final int imageIndex=index;
				uiHandler.post(new Runnable(){public void run(){
					folderIcons[imageIndex].setImageBitmap(b);
				}});
				loadState[index]=1;continue;
			}
			int fileIndex=index-currentList.folders.size();
			String path=currentList.files.get(fileIndex);
			if(currentList.fromMediaStore==false){path=currentList.path+"/"+path;}
			// Files are fitted into 7/8 of the cell. In icon modes the box is 7/8 by 4/5, the
			// image is centred at 9/20 of the height, leaving the lower part for the label, and a
			// dark line is drawn along the top edge.
			int w=thumbSize*7/8;int h=thumbSize*7/8;
			if(viewMode==1 || viewMode==3 || viewMode==5){h=thumbSize*4/5;}					
			Bitmap image=decodeScaled(path,w,h);	
			if(image==null){loadState[index]=-1;continue;}
			loadState[index]=1;
			Bitmap b2=Bitmap.createBitmap(thumbSize,thumbSize,Config.ARGB_4444);Canvas canvas=new Canvas(b2);
			if(viewMode==1 || viewMode==3 || viewMode==5){
				canvas.drawBitmap(image,(thumbSize-image.getWidth())/2,(thumbSize*9/20)-(image.getHeight()/2),null);
				canvas.drawLine(0,0,thumbSize,0,linePaint);
			}else{
				canvas.drawBitmap(image, (thumbSize-image.getWidth())/2, (thumbSize/2)-(image.getHeight()/2), null);
			}
			final int imageIndex=fileIndex;
			uiHandler.post(new Runnable(){public void run(){
				fileIcons[imageIndex].setImageBitmap(b2);
			}});
		}
		loaderRunning=false;
	}
});
private boolean loaderRunning=false,pauseLoader=false;
/**
 * Runs a whole picking session and blocks until it ends. It returns the picked absolute paths in
 * pick order, an empty array when closed, or null when the start folder does not exist or is not a
 * directory. targetFile_ is the start folder, and null means the last folder shown. Call it from a
 * worker thread after loadIcons.
 */
public final String[] pickFolder(String targetFile_){
	/*Init modal*/
	String targetFile=targetFile_;
	explorerDir=MiniCameraUtils.tmpDir+"/explorer";new File(explorerDir).mkdirs();
	if(lastPath==null || lastPath.equals("")){lastPath=MiniCameraUtils.rootDir;}
	if(targetFile==null){targetFile=lastPath;}
	lastPath=targetFile;
	File file=new File(targetFile);
	if(file.exists()==false){return null;}
	if(file.isDirectory()==false){return null;}
	running=true;
	// The spinner is requested at once and hidden after the first list is shown.
	mediaType=kindImage;progressMessage=loadingText();showProgressLater(0);
	buildUi(mediaType);
	currentList=new FileList();
	/*list ready*/
	switch(viewMode){
	case 0:case 1://Exp
		currentPath=targetFile;
		currentList=scanFolder(currentPath,mediaType,false);break;
	case 2://mediaList
	case 3:
		currentPath="";
		currentList=loadMediaList(mediaType,false);
		if(currentList==null || currentList.folders.size()==0){viewMode=0;currentPath=targetFile;currentList=scanFolder(currentPath,mediaType,false);}
		break;
	case 4://mediaFile
	case 5:
		currentPath="";
		currentList=loadMediaFiles(mediaType,false);
		if(currentList==null || currentList.files.size()==0){viewMode=0;currentPath=targetFile;currentList=scanFolder(currentPath,mediaType,false);}
		break;
	}
	if(currentList==null){currentList=new FileList();}
	if(excludedPaths!=null){removeExcluded(currentList);}
	loadState=new byte[currentList.folders.size()+currentList.files.size()];
	// This snapshot of currentPath, viewMode and sortOrder is what the wait loop compares against
	// to detect a change made by the UI handlers.
	String tmpPath=new String(currentPath);
	byte tmpType=viewMode;byte tmpOrder=sortOrder;
	showList(currentList,viewMode,false);
	hideProgress();
	//Loader
	MiniCameraUtils.verbose=false;loaderThread.start();
	//Event loop
	while(true){
		MiniCameraUtils.verbose=false;
		// Waits until a flag is set or the path, mode or sort differs from the snapshot. If
		// MiniCameraUtils.verbose turns true during the wait, it is taken as a back request:
		// goBack changes currentPath and the flag is cleared.
		while(!reloadRequested && !closeRequested && !refreshing && tmpPath.equals(currentPath) && tmpType==viewMode && tmpOrder==sortOrder){
			if(MiniCameraUtils.verbose){goBack();MiniCameraUtils.verbose=false;}
			try{Thread.sleep(50);}catch(InterruptedException e){};
		}
		if(reloadRequested||closeRequested){break;}

		// The loader must be idle before currentList and loadState are replaced, since it indexes
		// both.
		pauseLoader=true;while(loaderRunning){try{Thread.sleep(1);}catch(InterruptedException e){}}

		// The 500 ms delay lets a quick reload finish, and hideProgress then cancels the spinner
		// before it ever appears.
		progressMessage=loadingText();showProgressLater(500);
		switch(viewMode){
		case 0:case 1:
			if(currentPath.equals("")){currentPath=targetFile;}
			currentList=scanFolder(currentPath,mediaType,refreshing);break;
		case 2:case 3:
			// In the folder-list modes, a chosen folder shows only its files; its subfolders are
			// cleared.
			if(currentPath.equals("")){currentList=loadMediaList(mediaType,refreshing);}else{currentList=scanFolder(currentPath,mediaType,refreshing);if(currentList!=null){currentList.folders.clear();}}break;
		case 4:case 5:
			currentList=loadMediaFiles(mediaType,refreshing);break;
		}
		if(currentList==null){//一覧取得失敗
			// When listing fails, modes 2 and 4 fall back to 0 and every other mode to 1.
			// refreshing is set so the inner wait exits at once and the folder is rescanned
			// without using the cache. A folder that is gone gives way to its parent, so the
			// rescan does not fail again.
			if(viewMode==2||viewMode==4){viewMode=0;}else{viewMode=1;}
			if(currentPath.length()>0 && !new File(currentPath).exists()){currentPath=new File(currentPath).getParent();}
			refreshing=true;
			uiHandler.post(new Runnable(){public void run(){
				toolbarIcons[7].setImageBitmap(icons[10]);
				toast("一覧を取得できません","Cannot to get list");
			}});
			continue;		
		}
		if(excludedPaths!=null){removeExcluded(currentList);}
		// A fresh loadState sized to the new list restarts thumbnail loading.
		loadState=new byte[currentList.folders.size()+currentList.files.size()];
		Comparator<String> comp;
		// Sorts the new lists in place. For MediaStore paths the comparator looks only at the part
		// after the last slash, so /b/a.jpg comes before /a/b.jpg in ascending order. Directory
		// scans sort bare names in String order, which puts uppercase before lowercase.
		switch(sortOrder){
		default:
		case 0:/*noSort*/break;
		case 1:/*ascent*/
			if(currentList.fromMediaStore){
				comp=new Comparator<String>(){public int compare(String s1,String s2){s1=s1.substring(s1.lastIndexOf("/")+1);s2=s2.substring(s2.lastIndexOf("/")+1);return s1.compareTo(s2);}};
				Collections.sort(currentList.folders, comp);Collections.sort(currentList.files, comp);
			}else{
				Collections.sort(currentList.folders);Collections.sort(currentList.files);
			}
			break;
		case 2:/*decent*/
			if(currentList.fromMediaStore){
				comp=new Comparator<String>(){public int compare(String s1,String s2){s1=s1.substring(s1.lastIndexOf("/")+1);s2=s2.substring(s2.lastIndexOf("/")+1);return s2.compareTo(s1);}};
				Collections.sort(currentList.folders, comp);Collections.sort(currentList.files, comp);
			}else{
				comp=new Comparator<String>(){public int compare(String s1,String s2){return s2.compareTo(s1);}};
				Collections.sort(currentList.folders, comp);Collections.sort(currentList.files, comp);
			}
			break;
		}
		// The new snapshot is taken before showList, so changes made while it runs are caught by
		// the next wait.
		tmpPath=new String(currentPath);
		tmpType=viewMode;
		tmpOrder=sortOrder;
		refreshing=false;
		showList(currentList,viewMode,true);
		// The loader resumes only after the new views and icon arrays are in place.
		pauseLoader=false;
	}
	// Teardown for ok and close; clearUi also saves the current folder as lastPath.
	clearUi();
	if(closeRequested){running=false;return new String[]{};}
	String[] paths=new String[selectedPaths.size()];for(int i=0;i<selectedPaths.size();i++){paths[i]=selectedPaths.get(i);}
	running=false;return paths;
}

/**
 * Builds the list of folders that hold media of the given type. It uses the cached list unless
 * refresh is set or no cache exists. Otherwise it queries MediaStore, treats column 1 of each row
 * as a file path, and keeps each parent directory once. The folders come out in HashSet order,
 * unsorted, and are saved to the per-type cache. Returns null for an unknown type, a failed query
 * or no rows.
 */
private FileList loadMediaList(byte mediaType_,boolean refresh){
	FileList flist=new FileList();
	flist=readFolderCache(mediaType_);
	if(refresh || flist==null){
		Uri contentUri=null;
		switch(mediaType_){
		case 0:contentUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;break;
		case 1:contentUri=MediaStore.Video.Media.EXTERNAL_CONTENT_URI;break;
		case 2:contentUri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;break;
		}
		if(contentUri==null){return null;}
		Cursor cursor=context.getContentResolver().query(contentUri, null, null, null, null);
		if(cursor==null){return null;}//カーソル生成失敗
		if(cursor.moveToFirst()==false){cursor.close();return null;}//レコードが存在しない
		int size=cursor.getCount();if(size==0){return null;}
		HashSet<String> directories=new HashSet<String>();
		for(int i=0;i<size;i++){
			String path=cursor.getString(1);
			if(path!=null){
				int lastIndex=path.lastIndexOf("/");
				if(lastIndex>=0){
					path=path.substring(0,lastIndex);
					if(directories.contains(path)==false){directories.add(path);}
				}
			}
			if(cursor.moveToNext()==false){break;}
		}
		cursor.close();
		//フォルダを追加
		flist=new FileList();
		flist.fromMediaStore=true;
		ArrayList<String> folders=flist.folders;
		for(String path:directories){folders.add(path);}
		//キャッシュ保存
		saveMediaCache(mediaType_,flist);
	}
	return flist;
}

/**
 * Writes one folder path per line to the per-type folder cache. An empty list is not written, so
 * an empty result never replaces an earlier cache.
 */
private void saveMediaCache(byte mediaType_,FileList flist_){
	if(flist_.folders.size()==0){return;}
	String cacheFile_="";
	switch(mediaType_){
	case 0:cacheFile_="list_folder.img";break;
	case 1:cacheFile_="list_folder.mov";break;
	case 2:cacheFile_="list_folder.snd";break;
	default:return;
	}
	File file=null;
	OutputStreamWriter fos=null;
	BufferedWriter bw=null;
	file = new File(explorerDir+"/"+cacheFile_);
	try{
		fos = new OutputStreamWriter(new FileOutputStream(file,false),"UTF-8");
		bw = new BufferedWriter(fos);
		int count=flist_.folders.size();
		for(int i=0;i<count;i++){
			String f=flist_.folders.get(i);
			bw.write(f);bw.newLine();
		}
		bw.flush();bw.close();bw=null;fos=null;file=null;
	}catch(IOException e){}
}

/**
 * Reads the per-type folder cache back, one absolute path per line, and marks the list as
 * MediaStore-based. Returns null for an unknown type, a missing file or a failed read.
 */
private FileList readFolderCache(byte mediaType_){
	String cacheFile_="";
	switch(mediaType_){
	case 0:cacheFile_="list_folder.img";break;
	case 1:cacheFile_="list_folder.mov";break;
	case 2:cacheFile_="list_folder.snd";break;
	default:return null;
	}
	if(new File(explorerDir+"/"+cacheFile_).exists()==false){return null;}
	FileList flist=new FileList();
	flist.fromMediaStore=true;
	ArrayList<String> folders=flist.folders;
	InputStreamReader r=null;
	BufferedReader br=null;
	try{
		r=new InputStreamReader(new FileInputStream(explorerDir+"/"+cacheFile_),"UTF-8");
		br=new BufferedReader(r);
		String s=null;
		while((s=br.readLine())!=null){
			folders.add(s);
		}
	}catch(FileNotFoundException e){return null;
	}catch(UnsupportedEncodingException e){return null;
	}catch(IOException e){return null;
	}finally{if(br!=null){try{br.close();}catch(IOException e){}}
			if(r!=null){try{r.close();}catch(IOException e){}}}
	return flist;
}

/**
 * Works like loadMediaList but keeps every file path from column 1 instead of their folders. The
 * cached list is returned unless refresh is set.
 */
private FileList loadMediaFiles(byte mediaType_,boolean refresh){
	FileList flist=readFileCache(mediaType_);
	if(!refresh && flist!=null){return flist;}
	Uri contentUri1=null;
	switch(mediaType_){
	case 0:contentUri1=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;break;
	case 1:contentUri1=MediaStore.Video.Media.EXTERNAL_CONTENT_URI;break;
	case 2:contentUri1=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;break;
	}
	if(contentUri1==null){return null;}
	Uri contentUri=contentUri1;
	Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
	if(cursor==null){return null;}//Media取得できない
	if(cursor.moveToFirst()==false){cursor.close();return null;}//media contentsが見つからない
	int size=cursor.getCount();if(size==0){return null;}
	flist=new FileList();flist.fromMediaStore=true;
	ArrayList<String> files=flist.files;
	for(int i=0;i<size;i++){
		String path=cursor.getString(1);
		if(path!=null){files.add(path);}
		if(cursor.moveToNext()==false){break;}
	}
	cursor.close();
	//キャッシュ保存
	if(flist.folders.size()!=0){		
		String cacheFile_="";
		switch(mediaType_){
		case 0:cacheFile_="list_file.img";break;
		case 1:cacheFile_="list_file.mov";break;
		case 2:cacheFile_="list_file.snd";break;
		default:return flist;
		}
		File file=null;
		OutputStreamWriter fos=null;
		BufferedWriter bw=null;
		file = new File(explorerDir+"/"+cacheFile_);
		try{
			fos = new OutputStreamWriter(new FileOutputStream(file,false),"UTF-8");
			bw = new BufferedWriter(fos);
			int count=flist.files.size();
			for(int i=0;i<count;i++){
				String f=flist.files.get(i);
				bw.write(f);bw.newLine();
			}
			bw.flush();bw.close();bw=null;fos=null;file=null;
		}catch(IOException e){}
	}
	return flist;
}

/**
 * Reads the per-type file cache, one absolute file path per line.
 */
private FileList readFileCache(byte mediaType_){
	String cacheFile_="";
	switch(mediaType_){
	case 0:cacheFile_="list_file.img";break;
	case 1:cacheFile_="list_file.mov";break;
	case 2:cacheFile_="list_file.snd";break;
	default:return null;
	}
	if(new File(explorerDir+"/"+cacheFile_).exists()==false){return null;}
	FileList flist=new FileList();
	flist.fromMediaStore=true;
	ArrayList<String> files=flist.files;
	InputStreamReader r=null;
	BufferedReader br=null;
	try{
		r=new InputStreamReader(new FileInputStream(explorerDir+"/"+cacheFile_),"UTF-8");
		br=new BufferedReader(r);
		String s=null;
		while((s=br.readLine())!=null){
			files.add(s);
		}
	}catch(FileNotFoundException e){return null;
	}catch(UnsupportedEncodingException e){return null;
	}catch(IOException e){return null;
	}finally{if(br!=null){try{br.close();}catch(IOException e){}}
			if(r!=null){try{r.close();}catch(IOException e){}}}
	return flist;
}

/**
 * Restores the previous folder from pathHistory and reports whether there was one. It changes only
 * currentPath; pickFolder's loop sees the change and reloads, and showList updates the path label.
 */
private boolean goBack(){
	if(pathHistory.size()>0){
		currentPath=new String(pathHistory.get(pathHistory.size()-1));
		pathHistory.remove(pathHistory.size()-1);
	}else{
		return false;
	}
	return true;
}

/**
 * Shows (picked/limit) when more than one pick is allowed and (picked) when there is no limit. For
 * single selection it leaves the label alone, since the label is not displayed then.
 */
private void updateCountLabel(){
	if(maxSelect>1){
		countLabel.setText("("+selectedPaths.size()+"/"+maxSelect+")");
	}else if(maxSelect<=0){
		countLabel.setText("("+selectedPaths.size()+")");
	}
}

/**
 * Cancels a pending showProgress and dismisses the dialog; progressDialog must already exist, so
 * showProgress must have run at least once.
 */
private void hideProgress(){uiHandler.removeCallbacks(showProgress);progressDialog.dismiss();}
}
