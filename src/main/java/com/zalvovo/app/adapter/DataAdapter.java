/*
 * Turns a mixed list of model objects into list rows. The objects include canvases, folders,
 * metadata, files, placemarks, frames, actions, web content, maps and directories. A list's
 * getView asks getItemViewType for a numeric type, then getView(int, View, ViewGroup, Object)
 * passes that type through a switch to one create method, and finishes every row with the item
 * background and a minimum height. The item field supplies the shared styling: fonts, background,
 * row height and icon width. Icons loaded off the UI thread are kept in an LruCache keyed by their
 * path or URL, which setIcon fills. destroy empties the adapter, evicts the cache and drops the
 * context, fragment and item references.
 */
package com.zalvovo.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore.Video;
import android.support.v4.util.LruCache;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.initialisation.Camera;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Directory;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.initialisation.Item;
import com.zalvovo.app.initialisation.Sam;
import com.zalvovo.app.initialisation.Sync;
import com.zalvovo.app.initialisation.kml.Placemark;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.persistance.model.elements.Html;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.persistance.model.elements.Map;
import com.zalvovo.app.persistance.model.elements.Media;
import com.zalvovo.app.persistance.model.elements.Subtitle;
import com.zalvovo.app.persistance.model.elements.Web;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.AsyncBitmapTask;
import com.zalvovo.app.utils.BitmapUtils;
import com.zalvovo.app.utils.StringUtils;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.CustomWebView;
import com.zalvovo.app.views.BadgeImageView;
import com.zalvovo.app.views.ItalicTextView;
import com.zalvovo.app.views.ViewHolder;

import java.io.File;
import java.util.List;

/**
 * Most builders create a fresh view on every call and ignore convertView; only createFolder,
 * createFileView and createPlacemarkItem reuse it, and createFolder does so only when the row's
 * tag is the same folder.
 */
@SuppressLint("NewApi")
public class DataAdapter extends ArrayAdapter<Object> {

	/**
	 * Log tag used when the map row layout cannot be inflated.
	 */
	private static final String TAG = DataAdapter.class.getSimpleName();

	/**
	 * Already in pixels: 80 dp scaled by App.densitised. The item constructor replaces it with a
	 * positive item height. getView uses it as the fallback minimum row height, createFolder as
	 * the fixed row height, and createFrameView as twice the frame row's minimum.
	 */
	protected int minHeight = App.densitised(80);
	private Context context;

	/**
	 * Pixel gap between the badge and the text block; createMetadataView also subtracts it from
	 * the badge width it requests for the icon.
	 */
	private int marginBetweenBadgeAndContent = App.densitised(3);
	/**
	 * Given in dp-like units: createArrow multiplies it by the display density, so 10 becomes 20
	 * px at density 2.
	 */
	private int		arrowHeight			 = 10;	
	/**
	 * Read only when createFrameItem hands it to the static createFrameView.
	 */
	private int		arrowColor			 = Color.BLACK;
	/**
	 * Source of fonts, background, height and icon width; it may be null, and the code here checks
	 * it for null before reading from it.
	 */
	public Item      item;
	/**
	 * Null when the adapter was built from a plain Context; createMapView shows an error row in
	 * that case.
	 */
	protected MasterFragment    fragment;

	/**
	 * Decoded icons keyed by the same path or URL that setIcon was given; it is null after
	 * destroy.
	 */
	private LruCache<String, BitmapDrawable> bitmapDrawableCache;

	/**
	 * Sets up the icon cache with one eighth of the heap limit, counted in KB. For example, a 64
	 * MB limit is 65536 KB, which gives an 8192 KB budget.
	 */
	public DataAdapter(Context context, int textViewResourceId) {
		// Resource 0 is passed because getView is overridden, so ArrayAdapter never inflates a
		// layout of its own.
		super(context, 0, textViewResourceId);
		this.context  = context;

		final int     maxMemory = (int) Runtime.getRuntime().maxMemory() / 1024;    
		final int     cacheSize = maxMemory / 8;

		// sizeOf must return the same unit as the budget, or the LruCache evicts too early or too
		// late.
		bitmapDrawableCache = new LruCache<String, BitmapDrawable>(cacheSize){
			@Override
			protected int sizeOf(String key, BitmapDrawable bitmapDrawable) {
				// Above this API level each entry weighs its pixel bytes in KB. A 100×100
				// ARGB_8888 bitmap holds 40000 bytes, so it weighs 39.
				if (App.availableInAPI(Build.VERSION_CODES.HONEYCOMB_MR2))
					return bitmapDrawable.getBitmap().getByteCount() / 1024;
				else
					return bitmapDrawable.getBitmap().getRowBytes();
			}
		};
	}

	/**
	 * This overload and the two below fill in defaults (no item, no default item) and end in the
	 * four-argument constructor.
	 */
	public DataAdapter(MasterFragment fragment, int textViewResourceId){
		this(fragment, textViewResourceId, false);
	}

	public DataAdapter(MasterFragment fragment, int textViewResourceId, boolean useDefaultItem){
		this(fragment, textViewResourceId, null, useDefaultItem);
	}

	public DataAdapter(MasterFragment fragment, int textViewResourceId, Item item){
		this(fragment, textViewResourceId, item, false);
	}
	
	/**
	 * The fragment must be non-null, because its context is read before anything else is done.
	 */
	public DataAdapter(MasterFragment fragment, int textViewResourceId, Item item, boolean useDefaultItem) {
		this(fragment.context, textViewResourceId);
		this.fragment = fragment;
		// The root canvas's item is borrowed only when no item was given, useDefaultItem is set
		// and the activity is a MainFragmentActivity. If that activity has no root canvas, item
		// stays null.
		if(useDefaultItem && item == null && fragment.activity instanceof MainFragmentActivity){
			Canvas rootCanvas = ((MainFragmentActivity) fragment.activity).getRootCanvas();
			if(rootCanvas != null)
				this.item = rootCanvas.item;
		}else{
			this.item = item;
		}
		// Only a positive item height replaces the 80 dp default; a height of 0 or less keeps it.
		if(this.item != null){
			int height = this.item.getHeight();
			if(height > 0)
				minHeight = height;
		}
	}

	/**
	 * The folder and paint arguments are not stored, so this builds the same adapter as the
	 * two-argument constructor.
	 */
	public DataAdapter(Context context, int textViewResourceId, Folder folder, Paint textPaint) {
		this(context, textViewResourceId);
	}

	/**
	 * Looks up the object at the position and classifies it with the overload below, so both paths
	 * give the same type.
	 */
	@Override
	public int getItemViewType(int position) {
		Object object = getItem(position);
		return getItemViewType(object);
	}

	/**
	 * The order of checks decides the type of an object that matches several classes. A Canvas
	 * that is also a Sam or a Map gets 4 or 14 rather than 0. An AbstractAction that is also a
	 * Frame gets 11. Camera, Sync and unknown classes get IGNORE_ITEM_VIEW_TYPE, so ListView does
	 * not recycle their rows.
	 */
	public int getItemViewType(Object object) {		
		if(object instanceof Canvas){
			if(object instanceof Sam)
				return 4;
			if(object instanceof Map)
				return 14;
			return 0;
		}
		if (object instanceof Folder)
			return 1;
		if (object instanceof Metadata)
			return 2;
		if (object instanceof File)
			return 3;
		if (object instanceof Sam)
			return 4;
		if (object instanceof Camera || object instanceof Sync)
			return IGNORE_ITEM_VIEW_TYPE;
		if(object instanceof Placemark)
			return 8;
		if(object instanceof Web)
			return 13;
		if(object instanceof AbstractAction)
			return object instanceof Frame ? 11 : 15;
		if(object instanceof Directory)
			return 16;
		if (object instanceof Frame)
			return 11;

		// IGNORE_ITEM_VIEW_TYPE is -1, which the switch in getView sends to the default "Type not
		// implemented" row.
		return IGNORE_ITEM_VIEW_TYPE;		
	}

	/**
	 * ListView needs every returned type to be below this count; the largest type returned here is
	 * 16, so 20 leaves room.
	 */
	@Override
	public int getViewTypeCount() {
		return 20;
	}

	/**
	 * Adds elements one by one through add, so with ArrayAdapter's default notifyOnChange,
	 * observers hear of each addition.
	 */
	public void addItemList(List<?> list){
		for(Object object : list){
			add(object);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int itemViewType = getItemViewType(position);
		Object object = getItem(position);
		return  getView(itemViewType, convertView, parent, object);

	}
	/**
	 * Builds a row for an object outside any list, with no convertView and no parent. The file and
	 * placemark builders set their own layout params when there is no parent.
	 */
	public View getView(Object object) {
		int itemViewType = getItemViewType(object);
		return  getView(itemViewType, null, null, object);

	}

	/**
	 * Cases 5, 6, 7 and 10 are never produced by getItemViewType, so they run only when a caller
	 * passes that type here directly. The ViewHolder made below is new on each call; builders that
	 * reuse a convertView replace it with the one stored in the view's tag.
	 */
	public View getView(int itemViewType, View convertView, ViewGroup parent, Object object) {
		ViewHolder viewHolder = new ViewHolder();
		View view = null;

		// This one params object is shared with the builders: createMapView overwrites its height,
		// and createActionView reads its height, which is WRAP_CONTENT here.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		switch (itemViewType) {
		case 0:
			view = createCanvasView((Canvas) object, convertView, params);
			break;
		case 1:
			view = createFolder((Folder) object, convertView, viewHolder, parent);
			break;
		case 2:
			view = createMetadataView((Metadata) object, convertView, viewHolder, parent, params);
			break;		
		case 3:
			view = createFileView((File) object, convertView, viewHolder, parent);
			break;
		case 4:
			view = createSamView((Sam) object, convertView, viewHolder, parent, params);
			break;
		case 5:
			view = createImageItem((Media) object);
			break;
		case 6:
			view = createAudioItem((Media) object);
			break;
		case 7:
			view = createVideoItem((Media) object);
			break;
		case 8:
			view = createPlacemarkItem((Placemark) object, convertView, viewHolder, parent);
			break;
		case 10:
			view = createStringItem((String) object, convertView);
			break;
		case 11:
			view = createFrameView((Frame) object, convertView, params);
			break;
		case 13:
			view = createWebView((Web) object, convertView);
			break;
		case 14:
			view = createMapView((Map) object, convertView, params);
			break;
		case 15:
			view = createActionView((AbstractAction) object, convertView, params);
			break;	
		case 16:
			view = createDirectoryView((Directory) object, convertView, viewHolder, parent);
			break;
		case 9:	
		case 12:
		default:
			// Unknown types and IGNORE_ITEM_VIEW_TYPE end here and show the object's class name as
			// plain text.
			view = new TextView(context);
			((TextView) view).setText("Type not implemented: " + object.getClass());				
			break;
		}

		// The item background is applied only when the builder set none, so a background set by a
		// frame or a folder is kept.
		if(item != null && view.getBackground() == null){
			item.applyBackground(view);
		}
		// A builder's own minimum height wins; only a view with a minimum of 0 gets minHeight. For
		// example, with minHeight 160 a frame row keeps its 80, while a row with none gets 160.
		int minimumHeight = view.getMinimumHeight();
		if(minimumHeight == 0)
			minimumHeight = minHeight;
		view.setMinimumHeight(minimumHeight);
		return view;
	}

	/**
	 * Applies the item's title font to topLine and its subtitle font to every child of the text
	 * frame after index 0. It does nothing when the holder or the item is null.
	 */
	private void setItemProperties(ViewHolder viewHolder) {
		if(viewHolder != null){

			if(item != null){

				if (viewHolder.layout != null) 
					item.applyBackground(viewHolder.layout);
				if (viewHolder.topLine != null) {
					viewHolder.topLine.setTextColor(item.getTitleFontColor());
					viewHolder.topLine.setTypeface(null, item.getTitleFontStyle());
					viewHolder.topLine.setTextSize(item.getTitleFontSize());
				}
				// Child 0 is skipped because it holds the title; each later child is cast to
				// TextView, so that frame must hold only TextViews.
				if (viewHolder.listViewItem_textFrame != null && viewHolder.listViewItem_textFrame.getChildCount() > 1) {
					for (int i = 1; i < viewHolder.listViewItem_textFrame.getChildCount(); i++) {
						((TextView) viewHolder.listViewItem_textFrame.getChildAt(i)).setTextColor(item.getSubtitleFontColor());
						((TextView) viewHolder.listViewItem_textFrame.getChildAt(i)).setTypeface(null, item.getSubtitleFontStyle());
						((TextView) viewHolder.listViewItem_textFrame.getChildAt(i)).setTextSize(item.getSubtitleFontSize());
					}
				}
			}
		}
	}

	/**
	 * Builds or recovers only the row's shell: it inflates listview_line and stores the holder as
	 * the tag, or reads the holder back from the tag, and fills in no content.
	 */
	private View createCanvas(Canvas canvas, View convertView, ViewHolder viewHolder, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_line, parent, false);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.listViewItem_image);
			viewHolder.topLine = (TextView) convertView.findViewById(R.id.listViewItem_textTop);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = ViewHolder.getView(convertView);
		}
		return convertView;
	}

	/**
	 * Content is filled in only when a new view is built; a passed-in convertView is returned
	 * unchanged only when it was built for this folder (its tag).
	 */
	protected View createFolder(Folder folder, View convertView, ViewHolder viewHolder, ViewGroup parent){
		if(convertView == null || convertView.getTag() != folder){
			convertView = new RelativeLayout(context);
			convertView.setTag(folder);
			// The row is fixed at minHeight, and further down the folder's item height replaces it
			// when that item exists.
			android.widget.AbsListView.LayoutParams viewParams = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, minHeight);
			convertView.setLayoutParams(viewParams);

			BadgeImageView badgeImageView = new BadgeImageView(context);
			RelativeLayout.LayoutParams badgeImageViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			badgeImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			badgeImageView.setLayoutParams(badgeImageViewParams);

			((RelativeLayout) convertView).addView(badgeImageView);

			ImageView arrowImageView = new ImageView(context);
			arrowImageView.setId(App.generateViewId());
			// Draws a black arrow at size 15. When the folder has an item, it is redrawn below in
			// the item arrow's first color at 15, or in black at 20.
			arrowImageView.setImageBitmap(createArrow(Color.BLACK, 15));
			RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			arrowImageView.setLayoutParams(arrowParams);
			((RelativeLayout) convertView).addView(arrowImageView, arrowParams);

			LinearLayout textViewLayout = new LinearLayout(context);
			textViewLayout.setId(App.generateViewId());
			RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			textViewLayoutParams.addRule(RelativeLayout.RIGHT_OF ,badgeImageView.getId());
			textViewLayoutParams.addRule(RelativeLayout.LEFT_OF, arrowImageView.getId());
			((RelativeLayout) convertView).addView(textViewLayout, textViewLayoutParams);


			TextView folderName = new TextView(context);
			// The folder needs at least one path; the row shows the last name of the first path,
			// so "/sdcard/photos" shows "photos".
			String path = folder.paths.get(0);
			File     folderFile = new File(path);
			folderName.setText(folderFile.getName());
			LinearLayout.LayoutParams folderNameParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			folderNameParams.gravity = Gravity.CENTER_VERTICAL;
			folderName.setLayoutParams(folderNameParams);
			folderName.setPadding((int)(App.getDensity() * 10), 0, 0, 0);
			textViewLayout.addView(folderName);
			folderName.setTextSize(10 * App.getDensity());
			folderName.setTextColor(Color.BLACK);

			convertView.setBackgroundColor(Color.LTGRAY);

			// Folder item styling overrides the defaults set above: arrow color, title font,
			// background, and row height.
			if(folder.item != null){
				if(folder.item.arrow != null){
					arrowImageView.setImageBitmap(createArrow(folder.item.arrow.getFirstColor(), 15));
				}else{
					arrowImageView.setImageBitmap(createArrow(Color.BLACK, 20));
				}

				if(folder.item.titleFont != null){
					folder.item.titleFont.applyProperies(folderName);
				}
				if(folder.item.background != null){
					folder.item.applyBackground(convertView);
				}
				convertView.getLayoutParams().height = folder.item.getHeight();
			}
		}

		return convertView;
	}

	/**
	 * Builds a fresh row on each call. A 75 dp badge sits on the left, the arrow on the right, and
	 * a text block between them holding the title and the subtitles. The icon is loaded from the
	 * root URL plus the metadata icon, and the badge count is set, unless the item's icon width
	 * hides the badge.
	 */
	@SuppressLint("NewApi")
	protected View createMetadataView(Metadata metadata, View convertView, ViewHolder viewHolder, ViewGroup parent, android.widget.AbsListView.LayoutParams viewParams) {
		RelativeLayout relativeLayout = new RelativeLayout(context);
		int dpPadding = App.densitised(5);
		relativeLayout.setPadding(relativeLayout.getPaddingLeft() + dpPadding, relativeLayout.getPaddingTop() + dpPadding, 
				relativeLayout.getPaddingRight() + dpPadding, relativeLayout.getPaddingBottom() + dpPadding);
		relativeLayout.setLayoutParams(viewParams);

		// Fixed to true, so the badge is always on the left and the arrow view always exists; the
		// right-side branches below do not run.
		boolean setBadgeImageViewLeft = true;

		RelativeLayout.LayoutParams badgeImageViewParams = new RelativeLayout.LayoutParams(App.densitised(75), LayoutParams.FILL_PARENT);
		badgeImageViewParams.addRule(setBadgeImageViewLeft ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
		badgeImageViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		if(setBadgeImageViewLeft)
			badgeImageViewParams.rightMargin = App.densitised(marginBetweenBadgeAndContent);
		else
			badgeImageViewParams.leftMargin = App.densitised(marginBetweenBadgeAndContent);
		
		BadgeImageView badgeImageView = new BadgeImageView(context);
		badgeImageView.setTag("badgeImageView");
		badgeImageView.setScaleType(ScaleType.CENTER_CROP);
		badgeImageView.setCropToPadding(true);
		badgeImageView.setPadding(App.densitised(6), App.densitised(6), App.densitised(6), App.densitised(6));
		badgeImageView.setAdjustViewBounds(true);		
		relativeLayout.addView(badgeImageView, badgeImageViewParams);
				
		ImageView arrowImageView = null;

		if(setBadgeImageViewLeft){
			RelativeLayout.LayoutParams arrowImageViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    arrowImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			arrowImageViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
			arrowImageView = new ImageView(context);
			arrowImageView.setId(App.generateViewId());
			relativeLayout.addView(arrowImageView, arrowImageViewParams);
		}
		setArrow(arrowImageView, item, arrowHeight);
				
		RelativeLayout.LayoutParams relativeLayoutTextView = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeLayoutTextView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeLayoutTextView.addRule(setBadgeImageViewLeft ? RelativeLayout.RIGHT_OF: RelativeLayout.LEFT_OF, badgeImageView.getId());
		// Because the arrow exists, the text block is placed left of the arrow as well as right of
		// the badge.
		relativeLayoutTextView.addRule(arrowImageView != null ? RelativeLayout.LEFT_OF : RelativeLayout.ALIGN_PARENT_LEFT, arrowImageView != null ? arrowImageView.getId() : RelativeLayout.TRUE);
			
		RelativeLayout textViewLayout = new RelativeLayout(context);
		textViewLayout.setId(App.generateViewId());
		relativeLayout.addView(textViewLayout, relativeLayoutTextView);

		RelativeLayout.LayoutParams relativeTextViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		ItalicTextView titleTextView = new ItalicTextView(context);
		titleTextView.setSingleLine(false);
		titleTextView.setPadding(0, 0, 0, App.densitised(3));
		textViewLayout.addView(titleTextView, relativeTextViewParams);

		setTitle(metadata.getMetadataValue(Metadata.Item.TITLE), titleTextView);
		
		// Width left for the title is screen width minus the row's side padding, the badge width
		// with its padding, and the arrow width. At density 2 with a 720 px screen: 720 − 20 −
		// (150 + 24) − a 20 px arrow = 506.
		int screenWidth = App.getDisplayMetrics().widthPixels;
		int badgeImageViewWidth = badgeImageViewParams.width + badgeImageView.getPaddingLeft() + badgeImageView.getPaddingRight();

		arrowImageView.measure(0, 0);
		int arrowImageViewWidth = arrowImageView.getMeasuredWidth() + arrowImageView.getPaddingLeft() + arrowImageView.getPaddingRight();		
		int textViewLayoutPadding = relativeLayout.getPaddingLeft() + relativeLayout.getPaddingRight();
		int textViewLayoutWidth = screenWidth - textViewLayoutPadding - badgeImageViewWidth - arrowImageViewWidth ;			

		getTextViewHeight(titleTextView, textViewLayoutWidth);

		RelativeLayout.LayoutParams subTitleviewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		String items[] = metadata.getSubtitle();
		addSubtitles(items, textViewLayout, subTitleviewParams, titleTextView.getId());

		// An icon width of 0 or less collapses the badge to width 0 and skips both the icon load
		// and the badge count; a null icon width does not.
		if(item != null && item.iconWidth != null && item.iconWidth <= 0){
			if(badgeImageView != null){
				badgeImageView.getLayoutParams().width = 0;
			}
		}else{

			String icon = metadata.getSamIcon();		

			if(icon != null){
				if(badgeImageView != null){
					// The URL is a plain concatenation, so the icon value must bring its own
					// separator; this full URL is also the cache key.
					String url = SystemInfo.getRootUrl() + icon;				
					setIcon(url, badgeImageView, badgeImageView.getMeasuredWidth() - marginBetweenBadgeAndContent);					
				}
			}

			// The badge count is set even when the metadata has no icon.
			int count = metadata.getBadgeCount();

			if(badgeImageView != null)
				badgeImageView.setBadgeCount(count);

		}

		return relativeLayout;
	}

	/**
	 * A directory is shown as a file row named by the last part of its title.
	 */
	private View createDirectoryView(Directory directory, View convertView,
			ViewHolder viewHolder, ViewGroup parent) {
		return createFileView(new File(directory.getTitle()), convertView, viewHolder, parent);
	}

	/**
	 * Reuses a recycled row by reading its holder back from the tag, then re-fills the title on
	 * every call.
	 */
	private View createFileView(File file, View convertView, ViewHolder viewHolder, ViewGroup parent) {
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_folder, parent, false);
			// Without a parent the inflater sets no layout params, so the row gets the XML's here.
			if(parent == null)
				convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			viewHolder.icon     = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.topLine  = (TextView)  convertView.findViewById(R.id.category);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = ViewHolder.getView(convertView);
		}

		// Makes the title fill the row's height and centers it vertically; the cast requires the
		// title's parent in listview_folder to be a LinearLayout.
		android.widget.LinearLayout.LayoutParams topLineParams = (LinearLayout.LayoutParams) viewHolder.topLine.getLayoutParams();
		topLineParams.height = LayoutParams.FILL_PARENT;
		viewHolder.topLine.setLayoutParams(topLineParams);
		viewHolder.topLine.setGravity(Gravity.CENTER_VERTICAL);

		viewHolder.topLine.setText(file.getName());
		int iconId = 0;
		if(iconId != 0){
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconId);
			viewHolder.icon.setImageBitmap(icon);
			viewHolder.icon.setVisibility(View.VISIBLE);
		}
		if(file.list() != null && file.list().length > 0){
		}
		// Measures with no limits, then sets the row height to one and a half times that height,
		// so a measured 60 px becomes 90 px.
		convertView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int measuredHeight = convertView.getMeasuredHeight();
		convertView.getLayoutParams().height = measuredHeight + (measuredHeight / 2);
		return convertView;
	}

	/**
	 * A Sam with metadata gets the metadata row; one without metadata is drawn as a canvas row.
	 */
	private View createSamView(Sam sam, View convertView, ViewHolder viewHolder, ViewGroup parent, AbsListView.LayoutParams params) {
		Metadata metadata = sam.getMetadata();
		if(metadata != null){
			return createMetadataView(metadata, convertView, viewHolder, parent, params);
		}else{
			return createCanvasView(sam, convertView, params);
		}
	}

	/**
	 * Builds a fresh row on each call with half of minHeight as its minimum and 5 dp padding. A
	 * vertical text block holds the title and then the subtitles, an arrow is added only when the
	 * frame has children, and the frame's own background is applied last.
	 */
	public View createFrameView(Frame frame, View convertView,	android.widget.AbsListView.LayoutParams params) {
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setMinimumHeight(minHeight / 2);
		int dpPadding = App.densitised(5);
		relativeLayout.setPadding(relativeLayout.getPaddingLeft() + dpPadding, relativeLayout.getPaddingTop() + dpPadding, 
				relativeLayout.getPaddingRight() + dpPadding, relativeLayout.getPaddingBottom() + dpPadding);
		relativeLayout.setLayoutParams(params);

		RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		LinearLayout textViewLayout = new LinearLayout(context);
		textViewLayout.setOrientation(LinearLayout.VERTICAL);
		textViewLayout.setId(App.generateViewId());
		relativeLayout.addView(textViewLayout, textViewLayoutParams);
			
		LinearLayout.LayoutParams titleviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ItalicTextView titleTextView = new ItalicTextView(context);
		titleTextView.setTextColor(frame.getTextColor());
		textViewLayout.addView(titleTextView, titleviewParams);

		setTitle(App.getStringResource(frame.getTitle()), titleTextView);
		
		// The relative params are copied for each subtitle, but the parent is a vertical
		// LinearLayout, so the order comes from that orientation and not from BELOW rules.
		addSubtitles(frame.getSubtitlesAsArray(), textViewLayout, textViewLayoutParams, titleTextView.getId());

		if(frame.hasChildren()){
			RelativeLayout.LayoutParams arrowImageViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    arrowImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			arrowImageViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
			ImageView arrowImageView = new ImageView(context);
			arrowImageView.setId(App.generateViewId());
			relativeLayout.addView(arrowImageView, arrowImageViewParams);
			setArrow(arrowImageView, item, arrowHeight);
		}
		
		// Setting the frame background here also stops getView from applying the item background
		// afterwards, because the view then has one.
		Drawable background = frame.getBackground();
		if(background != null)
			App.applyBackground(relativeLayout, background);

		return relativeLayout;
	}

	/**
	 * Inflates listview_line_relativelayout fresh on each call, whatever convertView was passed.
	 * It fills in the title, the subtitles, an icon scaled to the text height, the badge count,
	 * and an icon chosen by URL scheme when the only child is an Http element.
	 */
	private View createFrameItem(Frame frame, View convertView, ViewHolder viewHolder, ViewGroup parent) {
		createFrameView(viewHolder,convertView, parent, frame, App.getInstance(), null, arrowColor, arrowHeight);
		
		viewHolder = new ViewHolder();
		convertView = LayoutInflater.from(context).inflate(R.layout.listview_line_relativelayout, parent, false);
		viewHolder.icon      = (ImageView) convertView.findViewById(R.id.listViewItem_image);
		viewHolder.topLine   = (TextView)  convertView.findViewById(R.id.listViewItem_textTop);
		viewHolder.listViewItem_textFrame = (LinearLayout) convertView.findViewById(R.id.listViewItem_textFrame);

		viewHolder.topLine.setText(App.getStringResource(frame.title));	
		// Colors are stored as hex without the leading '#'; no color means black, and a malformed
		// value makes Color.parseColor throw IllegalArgumentException.
		viewHolder.topLine.setTextColor(Color.parseColor(frame.textColor != null ? "#" + frame.textColor: "#000000"));	

		// With subtitles, each one is appended under the title; without them, the title fills the
		// row height and is centered vertically.
		if(frame.subtitles != null && frame.subtitles.size() > 0){
			for(Subtitle subtitle : frame.subtitles){
				TextView textView = new TextView(context);
				textView.setText(App.getStringResource(subtitle.subtitle));
				if(subtitle.color != null)
					textView.setTextColor(Color.parseColor("#" + subtitle.color));
				viewHolder.listViewItem_textFrame.addView(textView);
			}
		}else{
			LinearLayout.LayoutParams topLineParams = (LinearLayout.LayoutParams) viewHolder.topLine.getLayoutParams();
			topLineParams.height = LayoutParams.FILL_PARENT;
			viewHolder.topLine.setLayoutParams(topLineParams);
			viewHolder.topLine.setGravity(Gravity.CENTER_VERTICAL);
		}

		if(frame.getIcon() != null){
			BitmapDrawable bitmap = App.getDrawableResource(frame.getIcon());
			if(bitmap != null && bitmap instanceof Drawable){
				viewHolder.icon.setImageDrawable(bitmap);
				
				((LinearLayout)viewHolder.topLine.getParent()).measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int measuredHeight = ((LinearLayout)viewHolder.topLine.getParent()).getMeasuredHeight();
				if(measuredHeight > 0 && viewHolder.icon.getLayoutParams() != null){					
					viewHolder.icon.getLayoutParams().height = measuredHeight;										
					// The icon's aspect ratio is kept: a 64×32 intrinsic icon beside a 48 px text
					// block gives a ratio of 0.5 and a width of 96.
					float ratioOfHeightToWidth = (float) bitmap.getIntrinsicHeight() / (bitmap.getIntrinsicWidth());
					viewHolder.icon.getLayoutParams().width = (int) (measuredHeight / ratioOfHeightToWidth);	
				}
			}
		}

		int count = frame.getBadgeCount();			
		((BadgeImageView)viewHolder.icon).setBadgeCount(count);

		if((frame.arrowIcon != null && App.getDrawableResource(frame.arrowIcon) != null) 
				|| frame.getChildren() == null || frame.getChildren().size() <= 0){
		}

		// The scheme prefix picks a stock icon: "mailto:" and "http:" both give list_internet.
		// "https:" does not match "http:", so such a row keeps its frame icon.
		if(frame.getChildren() != null && frame.getChildren().size() == 1 && frame.getChildren().get(0) instanceof Http){
			String contentOrUrl =((Http) frame.getChildren().get(0)).getContentOrUrl();
			if(contentOrUrl != null){
				if(contentOrUrl.startsWith("mailto:")){
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_internet"));
				}else if(contentOrUrl.startsWith("sms:")){
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_sms"));
				}else if(contentOrUrl.startsWith("tel:")){
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_call"));
				}else if(contentOrUrl.startsWith("http:")){
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_internet"));
				}
			}
		}

		return convertView;
	}

	/**
	 * Loads the file from the image root plus "/" plus the media path. A missing file shows a grey
	 * placeholder, and the row height is media.height in pixels.
	 */
	private View createImageItem(Media media) {
		ImageView imageView = new ImageView(context);
		String path = SystemInfo.getImageRootUrl() + "/" + media.path;
		if(new File(path).exists())
			imageView.setImageURI(Uri.parse(path));
		else
			imageView.setImageDrawable(new ColorDrawable(Color.GRAY));
		imageView.setLayoutParams(new android.widget.AbsListView.LayoutParams(LayoutParams.FILL_PARENT, media.height));
		// Not clickable, so the image view does not consume taps itself.
		imageView.setClickable(false);
		return imageView;
	}

	private View createAudioItem(Media media) {
		TextView textView = new TextView(context);
		textView.setText("Not implemented yet..");
		return textView;
	}
	
	/**
	 * Reads a fixed "video.3gp" under the video root rather than the media's path. A thumbnail is
	 * made only above API 10 and only when the file exists; otherwise the image view gets a null
	 * bitmap at media.height.
	 */
	private View createVideoItem(Media media) {
		String path = SystemInfo.getVideoRootUrl() + "/" + "video.3gp";

		Bitmap thumbnail = null;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			if(new File(path).exists())
				thumbnail = ThumbnailUtils.createVideoThumbnail(path, Video.Thumbnails.MINI_KIND);
		}
		
		ImageView imageView = new ImageView(context);
		imageView.setImageBitmap(thumbnail);
		imageView.setLayoutParams(new android.widget.AbsListView.LayoutParams(LayoutParams.FILL_PARENT, media.height));
		return imageView;
	}

	/**
	 * The XML holds a title plus some subtitle views. On reuse, the holder comes from the tag and
	 * the subtitle views are brought to match placemark.data by updating, removing and adding
	 * views. The row height is then set from the item, and the icon is loaded at the icon's
	 * measured width.
	 */
	protected View createPlacemarkItem(Placemark placemark, View convertView, ViewHolder viewHolder, ViewGroup parent) {
		if(convertView == null){ 
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_placemark, parent, false);
			// Without a parent the inflater sets no layout params, so the row gets the XML's here.
			if(parent == null)
				convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			viewHolder.icon      = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.icon.setTag("badgeImageView");					
			viewHolder.icon.setScaleType(ScaleType.CENTER_INSIDE);
			viewHolder.icon.setAdjustViewBounds(true);
			viewHolder.icon.setMaxHeight(App.densitised(80));
			viewHolder.icon.getLayoutParams().height = LayoutParams.FILL_PARENT;
			viewHolder.icon.getLayoutParams().width = App.densitised(100);
			
			
			viewHolder.textView  = (TextView)  convertView.findViewById(R.id.title);
			viewHolder.textView.setTypeface(null,Typeface.BOLD);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = ViewHolder.getView(convertView);
		}
		
		viewHolder.textView.setText(placemark.getTitle());
		ViewGroup parentView = (ViewGroup) viewHolder.textView.getParent();
		LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Child 0 is the title, so subtitle views start at index 1.
		int countOfTextViewsInXml = parentView.getChildCount();
		int countOfTextViewsInApp = placemark.data.size();
		// With 4 children and 2 data lines, count is 3: children 1 and 2 are updated, then the
		// last child is removed. With 2 children and 3 lines, count is 3: child 1 is updated and
		// two views are added.
		int count = countOfTextViewsInXml > countOfTextViewsInApp ? countOfTextViewsInXml - 1 : countOfTextViewsInApp;
		// reuse existing subtitle views, drop surplus ones and add missing ones
		for(int i = 0; i < count; i++){
			if(i + 1 < countOfTextViewsInXml && i < countOfTextViewsInApp){
				View childAt = parentView.getChildAt(i + 1);	
				String subTitleText = placemark.data.get(i);
				((TextView) childAt).setText(subTitleText);
			}else if(i + 1 < countOfTextViewsInXml){
				parentView.removeViewAt(parentView.getChildCount() - 1);
			}else{
				String subTitleText = placemark.data.get(i);
				View textView = ViewHolder.createTextView(context, layoutParams, null, null);
				((TextView) textView).setText(subTitleText);	
				parentView.addView(textView);
			}
		} 

		// Any item height of 0 or more is used, including 0; the measure that follows gives the
		// icon a measured width to request.
		if(item != null && item.getHeight() >= 0)
			convertView.getLayoutParams().height = item.getHeight();
		convertView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		
		setIcon(placemark.icon, viewHolder.icon, viewHolder.icon.getMeasuredWidth());
	
		return convertView;
	}

	/**
	 * Builds a bold black text row with 20 px raw padding; convertView is ignored.
	 */
	private View createStringItem(String string, View convertView) {
		TextView view =  new TextView(context);
		view.setText(string);	
		view.setTextColor(Color.BLACK);	
		view.setTypeface(null, Typeface.BOLD);	
		// Reads the current size in pixels and sets that number as dp. At density 2, a 28 px
		// default becomes 28 dp, which is 56 px.
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, view.getTextSize());
		view.setPadding(20, 20, 20, 20);
		return  view;
	}

	/**
	 * Creates a new CustomWebView for the element and starts loading it on every call.
	 */
	private View createWebView(Web web, View convertView) {
		CustomWebView view = new CustomWebView(fragment,  web); 
		view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		view.load();
		return view;
	}
	
	private View createHtmlItem(Html html, View convertView) {
		CustomWebView view = new CustomWebView(fragment, html);
		view.setLayoutParams(new android.widget.AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		view.load();
		return view;

	}

	/**
	 * Without a fragment or an activity, this returns a text row that names the reason instead of
	 * inflating the map layout.
	 */
	private View createMapView(Map map, View convertView, android.widget.AbsListView.LayoutParams params) {
		View view = null;

		if(fragment == null){
			view = createStringItem("fragment = null,  Can't create map fragment", convertView);
		}else if(fragment.activity == null){
			view = createStringItem("activity = null,  Can't create map fragment", convertView);
		}else{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			try{
				view = inflater.inflate(R.layout.listview_map, null);
				// Overwrites the height of the params object shared by getView, then gives it to
				// the inflated map layout.
				params.height = map.height;
				view.setLayoutParams(params);
				
				return view;
			}catch(InflateException e){
				CustomLog.e(TAG, "Can't inflate map fragment");		
				view = createStringItem("activity = null,  Can't create map fragment", convertView);
			}
		}

		return view;
	}
	
	/**
	 * ViewHolder.createView builds the row around an arrow bitmap, and its parts are found by the
	 * tags "arrowImageView", "badgeImageView" and "textView".
	 */
	private View createCanvasView(Canvas canvas, View convertView, AbsListView.LayoutParams params) {
		View view = ViewHolder.createView(context, params, DataAdapter.createArrow(Color.BLACK, arrowHeight));

		// The arrow is made visible only for canvases that have children.
		if(canvas.hasChildren()){
			ImageView arrowSup = (ImageView) view.findViewWithTag("arrowImageView");
			arrowSup.setVisibility(View.VISIBLE);
		}

		// A canvas without a usable icon resource falls back to app_icon.
		Drawable  iconDraw = App.getDrawableResource(canvas.getIcon());
		if(iconDraw == null)
			iconDraw = App.getDrawableResource("app_icon");

		BadgeImageView badgeImageView = (BadgeImageView) view.findViewWithTag("badgeImageView");
		badgeImageView.setImageDrawable(iconDraw);
		TextView textView = (TextView) view.findViewWithTag("textView");
		textView.setText(canvas.getTitle());
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		return view;
	}
	
	/**
	 * Builds a row that holds the action title centered; convertView is ignored.
	 */
	private View createActionView(AbstractAction action, View convertView, android.widget.AbsListView.LayoutParams params) {
		RelativeLayout layout = new RelativeLayout(context);
		
		// Takes its height from the params passed in, which getView makes WRAP_CONTENT.
		layout.setLayoutParams(new android.widget.AbsListView.LayoutParams(LayoutParams.FILL_PARENT, params.height));
		
		RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsTextView.addRule(RelativeLayout.CENTER_IN_PARENT);			
		paramsTextView.addRule(RelativeLayout.ALIGN_RIGHT);
	
		TextView textView = new TextView(context);
		textView.setText(App.getStringResource(action.getTitle()));
		// When the parent is a Frame with side styling, that styling is applied to the text;
		// otherwise the text is 16 sp.
		if((action.getParent() instanceof Frame) && ((Frame) action.getParent()).side != null){
			((Frame) action.getParent()).side.applyTextViewProperies(textView);
		}else{
			textView.setTextSize(16);
		}
		
		layout.addView(textView, paramsTextView);
		
		
		return layout;
	}
	
	
	/**
	 * First tries a file under the image root, then a drawable resource with that name, and
	 * otherwise returns null. A null path skips the resource lookup.
	 */
	public Drawable getDrawable(String path) {
		Drawable drawable = Drawable.createFromPath(SystemInfo.getImageRootUrl() + "/" + path);
		if(drawable == null){
			if(path != null){
				BitmapDrawable resourceDrawable = App.getDrawableResource(path);
				if(resourceDrawable != null && (resourceDrawable instanceof Drawable))
					drawable = resourceDrawable;
				else
					drawable = null;
			}else{
				drawable = null;
			}
		}
		return drawable;
	}
	
	/**
	 * Returns a chevron bitmap; a null color means black.
	 */
	public static Bitmap createArrow(Integer color, int heightOfArrow) {

		// Sizes are in dp-like units: with a height of 10 at density 2, width and height are 20
		// and the bar thickness lineW is 6.
		int  width   = (int) (heightOfArrow * App.getDensity());
		int  height  = (int) (heightOfArrow * App.getDensity());
		int  lineW = width / 3;
		Paint p = new Paint();
		p.setColor(color != null ? color : Color.BLACK);
		// The bitmap height leaves room for the rotated bars: (int) √(2·20·20) = 28, plus 6, gives
		// 34 px.
		Bitmap newBitmap = Bitmap.createBitmap(width, (int) Math.sqrt(2*height*height) + lineW,  Bitmap.Config.ARGB_8888);
		android.graphics.Canvas fc = new android.graphics.Canvas(newBitmap);

		// two bars rotated by 45 degrees form the arrow head
		Point  z1 = new Point(0, 0);
		Point  z2 = new Point(0 + lineW, 0 + height);
		// The first bar spans x 0–20 and y 0–6, a horizontal bar 20 long and 6 thick.
		Rect rect = new Rect(z1.y, z1.x, z2.y, z2.x);
		Point  z3 = new Point(z2.x, z2.y - lineW);
		Point  z4 = new Point(z2.x + width - lineW, z2.y);
		// The second bar spans x 14–20 and y 6–20, hanging from the right end of the first bar to
		// make an L shape.
		Rect intersect = new Rect(z3.y, z3.x, z4.y, z4.x);

		// Rotates about (0, lineW), so the L turns into a right-pointing arrow head.
		fc.rotate(45, z1.y, z2.x);
		fc.drawRect(rect, p);
		fc.drawRect(intersect, p);

		return newBitmap;
	}

	/**
	 * Recycling form: it inflates listview_line only when convertView is null, and then writes
	 * into the viewHolder passed in, so that holder must be non-null. Otherwise it reads the
	 * holder from the tag and fills in the title, subtitles, icon and scheme icon as in
	 * createFrameItem.
	 */
	public static View createFrameView(Context context, Frame frame, ViewHolder viewHolder,
			Folder folder, int arrowHeight, View convertView, ViewGroup parent, DataAdapter dataAdapter){
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_line, parent, false);
			viewHolder.icon      = (ImageView) convertView.findViewById(R.id.listViewItem_image);
			viewHolder.topLine   = (TextView)  convertView.findViewById(R.id.listViewItem_textTop);
			convertView.setTag(viewHolder);		
		}else{
			viewHolder = ViewHolder.getView(convertView);
		}		
		viewHolder.topLine.setText(App.getStringResource(frame.title));	
		viewHolder.topLine.setTextColor(Color.parseColor(frame.textColor != null ? "#" + frame.textColor: "#000000"));	

		if(frame.subtitles != null && frame.subtitles.size() > 0){
			// Subtitles are appended to the text frame after the title.
			LinearLayout listViewItem_textFrame = (LinearLayout) convertView.findViewById(R.id.listViewItem_textFrame);
			// A recycled row still holds the subtitles of its last frame after the title (child 0).
			listViewItem_textFrame.removeViews(1, listViewItem_textFrame.getChildCount() - 1);
			for(Subtitle subtitle : frame.subtitles){
				TextView textView = new TextView(context);
				textView.setText(App.getStringResource(subtitle.subtitle));
				if(subtitle.color != null)
					textView.setTextColor(Color.parseColor("#" + subtitle.color));
				listViewItem_textFrame.addView(textView);
			}
		}else{
			LinearLayout.LayoutParams topLineParams = (LinearLayout.LayoutParams) viewHolder.topLine.getLayoutParams();
			topLineParams.height = LayoutParams.FILL_PARENT;
			viewHolder.topLine.setLayoutParams(topLineParams);
			viewHolder.topLine.setGravity(Gravity.CENTER_VERTICAL);
		}


		// The icon is scaled to the text block's height, keeping its aspect ratio.
		if(frame.getIcon() != null){
			BitmapDrawable bitmap = App.getDrawableResource(frame.getIcon()); 
			if(bitmap != null && bitmap  instanceof Drawable){
				viewHolder.icon.setImageDrawable(bitmap);
				
				((LinearLayout)viewHolder.topLine.getParent()).measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int measuredHeight = ((LinearLayout)viewHolder.topLine.getParent()).getMeasuredHeight();
				if(measuredHeight > 0 && viewHolder.icon.getLayoutParams() != null){					
					viewHolder.icon.getLayoutParams().height = measuredHeight;										
					float ratioOfHeightToWidth = (float) bitmap.getIntrinsicHeight() / (bitmap.getIntrinsicWidth());
					viewHolder.icon.getLayoutParams().width = (int) (measuredHeight / ratioOfHeightToWidth);	
				}
			}
		}

		Drawable arrowIcon = null;
		if((frame.arrowIcon == null || (arrowIcon = App.getDrawableResource(frame.arrowIcon)) == null) 
				&& (frame.getChildren() != null && frame.getChildren().size() > 0)){
		}
		
		if(frame.getChildren() != null && frame.getChildren().size() == 1 && frame.getChildren().get(0) instanceof Http){
			String contentOrUrl =((Http) frame.getChildren().get(0)).getContentOrUrl();
			if(contentOrUrl != null){
				if(contentOrUrl.startsWith("mailto:")){
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_internet"));
				}else if(contentOrUrl.startsWith("sms:")){
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_sms"));
				}else if(contentOrUrl.startsWith("tel:")){
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_call"));
				}else if(contentOrUrl.startsWith("http:")){
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_internet"));
				}
			}
		}
		
		return convertView;
	}
	
	/**
	 * Always inflates listview_line_relativelayout, replacing the holder and convertView passed
	 * in. Unlike the other forms, it sizes the icon as a square as tall as the text block.
	 */
	public static View createFrameView(ViewHolder viewHolder, View convertView, ViewGroup parent, Frame frame, Context context, Folder folder, int arrowColor, int arrowHeight) {
		viewHolder = new ViewHolder();
		convertView = LayoutInflater.from(context).inflate(R.layout.listview_line_relativelayout, parent, false);
		viewHolder.icon      = (ImageView) convertView.findViewById(R.id.listViewItem_image);
		viewHolder.topLine   = (TextView)  convertView.findViewById(R.id.listViewItem_textTop);
		
		viewHolder.topLine.setText(App.getStringResource(frame.title));	
		viewHolder.topLine.setTextColor(Color.parseColor(frame.textColor != null ? "#" + frame.textColor: "#000000"));	

		if(frame.subtitles != null && frame.subtitles.size() > 0){
			LinearLayout listViewItem_textFrame = (LinearLayout) convertView.findViewById(R.id.listViewItem_textFrame);
			for(Subtitle subtitle : frame.subtitles){
				TextView textView = new TextView(context);
				textView.setText(App.getStringResource(subtitle.subtitle));
				if(subtitle.color != null)
					textView.setTextColor(Color.parseColor("#" + subtitle.color));
				listViewItem_textFrame.addView(textView);
			}
		}else{
			LinearLayout.LayoutParams topLineParams = (LinearLayout.LayoutParams) viewHolder.topLine.getLayoutParams();
			topLineParams.height = LayoutParams.FILL_PARENT;
			viewHolder.topLine.setLayoutParams(topLineParams);
			viewHolder.topLine.setGravity(Gravity.CENTER_VERTICAL);
		}

		if(frame.getIcon() != null){
			BitmapDrawable bitmap = App.getDrawableResource(frame.getIcon()); 
			if(bitmap != null && bitmap  instanceof Drawable){
				viewHolder.icon.setImageDrawable(bitmap);
				
				((LinearLayout)viewHolder.topLine.getParent()).measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int measuredHeight = ((LinearLayout)viewHolder.topLine.getParent()).getMeasuredHeight();
				if(measuredHeight > 0 && viewHolder.icon.getLayoutParams() != null){					
					// Width equals height here, so a 64×32 icon beside a 48 px text block is shown
					// at 48×48.
					viewHolder.icon.getLayoutParams().width  = measuredHeight;
					viewHolder.icon.getLayoutParams().height = measuredHeight;										
				}
			}
		}

		Drawable arrowIcon = null;
		if((frame.arrowIcon == null || (arrowIcon = App.getDrawableResource(frame.arrowIcon)) == null) 
				&& (frame.getChildren() != null && frame.getChildren().size() > 0)){
		}
		
		if(frame.getChildren() != null && frame.getChildren().size() == 1 && frame.getChildren().get(0) instanceof Http){
			String contentOrUrl =((Http) frame.getChildren().get(0)).getContentOrUrl();
			if(contentOrUrl != null){
				if(contentOrUrl.startsWith("mailto:")){
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_internet"));
				}else if(contentOrUrl.startsWith("sms:")){
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_sms"));
				}else if(contentOrUrl.startsWith("tel:")){
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_call"));
				}else if(contentOrUrl.startsWith("http:")){
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_internet"));
				}
			}
		}
		
		// For a "shippingCalc" frame with children, the frame's selection is shown as an extra
		// text at index 2 of the root, which is cast to LinearLayout.
		if(frame.type != null && "shippingCalc".equals(frame.type) && !frame.getChildren().isEmpty()){
			TextView textView = new TextView(context);
			textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			textView.setPadding(0, 6, 20, 6);
			textView.setText(frame.selection);
			((LinearLayout) convertView).addView(textView, 2);
		}
			
		return convertView;
	}

	/**
	 * Applies the item's title font before setting the text. An empty title shows "No title?", and
	 * null passes through to setText.
	 */
	private void setTitle(String title, ItalicTextView titleTextView) {
		if(titleTextView != null){
			if(item != null && item.titleFont != null)
				item.titleFont.applyProperies(titleTextView);
			titleTextView.setText("".equals(title) ? "No title?" : title);
		}
	}

	/**
	 * Adds one single-line, end-ellipsized subtitle per string, with a −3 dp top padding. Leading
	 * whitespace is removed and the text is passed through the string resources. Null or empty
	 * arrays add nothing.
	 */
	private void addSubtitles(String[] items, ViewGroup viewLayout, ViewGroup.LayoutParams params, int idTitleTextView) {
		if(items != null && items.length != 0){
			for(String substring : items){						 	
				ItalicTextView subtitleTextView = new ItalicTextView(context);
				subtitleTextView.setSingleLine();
				subtitleTextView.setEllipsize(TruncateAt.END);
				subtitleTextView.setPadding(0, App.densitised(-3), 0, 0);
				// Strips leading whitespace from the subtitle string before it is looked up.
				substring = StringUtils.removeFirstCharacterWhitespace(substring);
				if(item != null && item.subtitleFont != null)
					item.subtitleFont.applyProperies(subtitleTextView);
				subtitleTextView.setText(App.getStringResource(substring));

				// Relative params get a BELOW rule. The first subtitle goes below the given title
				// id, which is then set to -1, and later subtitles go below their own id minus
				// one.
				if(params instanceof RelativeLayout.LayoutParams){
					RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(params);
					if(idTitleTextView != -1){
						p.addRule(RelativeLayout.BELOW, idTitleTextView);
						idTitleTextView = -1;
					}else{
						p.addRule(RelativeLayout.BELOW, subtitleTextView.getId() - 1);
					}
					viewLayout.addView(subtitleTextView, p);
				}else{
					viewLayout.addView(subtitleTextView, params);
				}
			}

		}
	}

	/**
	 * Same as addAndMeasureSubtitles with no title id, so only BELOW rules based on each
	 * subtitle's own id are used.
	 */
	private int addAndMeasureSubtitles(String[] items, ViewGroup viewLayout, ViewGroup.LayoutParams params){
		return addAndMeasureSubtitles(items, viewLayout, params, -1);
	}
	
	/**
	 * Adds subtitles like addSubtitles and also returns their total height. For example, two
	 * subtitles measured at 30 px with a font call returning 18 give 2 × (30 + 6) = 72.
	 */
	private int addAndMeasureSubtitles(String[] items, ViewGroup viewLayout, ViewGroup.LayoutParams params, int idTitleTextView) {
		int height = 0;
		if(items != null){	
			for(String substring : items){						 	
				ItalicTextView subtitleTextView = new ItalicTextView(context);
				subtitleTextView.setSingleLine();
				subtitleTextView.setEllipsize(TruncateAt.END);
				subtitleTextView.setPadding(0, App.densitised(-3), 0, 0);
				substring = StringUtils.removeFirstCharacterWhitespace(substring);
				if(item != null && item.subtitleFont != null)
					height += (item.subtitleFont.applyProperies(subtitleTextView)) / 3.0f;
				subtitleTextView.setText(App.getStringResource(substring));
				// Measuring with 0 specs means UNSPECIFIED, so each line reports its natural
				// single-line height.
				subtitleTextView.measure(0, 0);
				height += subtitleTextView.getMeasuredHeight();

				if(params instanceof RelativeLayout.LayoutParams){
					RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(params);
					if(idTitleTextView != -1){
						p.addRule(RelativeLayout.BELOW, idTitleTextView);
						idTitleTextView = -1;
					}else{
						p.addRule(RelativeLayout.BELOW, subtitleTextView.getId() - 1);
					}
					viewLayout.addView(subtitleTextView, p);
				}else{
					viewLayout.addView(subtitleTextView, params);
				}
			}
		}
		return height;
	}

	/**
	 * A cached bitmap is set at once on the calling thread. On a miss, an AsyncBitmapTask loads
	 * the icon at the requested width and, when done, sets and caches it under the same path. Null
	 * paths or views do nothing.
	 */
	protected void setIcon(final String path, final ImageView icon, int requiredWidth) {
		
		if(path != null && icon != null){
			
			BitmapDrawable	 bitmapDrawable = getCachedBitmap(path);
			if(bitmapDrawable != null){
				icon.setImageBitmap(bitmapDrawable.getBitmap());
			}else{
				new AsyncBitmapTask(icon, item, requiredWidth){
		
					@Override
					protected void onPostExecute(BitmapDrawable bitmapDrawable) {
						// A cancelled task or a view that is no longer available leaves the image
						// untouched.
						if(!isCancelled()){							
							ImageView badgeImageView = (ImageView) getView();
							
							if(badgeImageView != null){
								Bitmap bitmap = null;
								if(bitmapDrawable != null){
									bitmap = bitmapDrawable.getBitmap();
									badgeImageView.setImageBitmap(bitmap);	
									addBitmapToCache(path, bitmapDrawable);
								}else{
									// A failed load shows app_icon and is not cached, so the same
									// path is tried again next time.
									bitmap = App.getBitmapResource("app_icon");
									badgeImageView.setImageBitmap(bitmap);									
								}
							}
						}
					}
				}.execute(path);	
			}
		}
	}

	/**
	 * Only an existing regular file is loaded. The decode and resize run in the background, and
	 * the result is set on the UI thread.
	 */
	private void setIcon(final File path, final ImageView icon, final View convertView) {
		if(path != null && icon != null && convertView != null && path.exists() && path.isFile()){

			new AsyncTask<ImageView, Void, Bitmap>(){

				private ImageView imageView;
				
				@Override
				protected Bitmap doInBackground(ImageView... views) {
					imageView = views[0];
					Bitmap bitmap = BitmapFactory.decodeFile(path.getAbsolutePath());
					if(bitmap != null){
						// When the item sets an icon width, the bitmap is resized by height to
						// that value; otherwise it is shrunk only when it is taller than the row's
						// measured height.
						if(item != null && item.iconWidth != null){
							bitmap = BitmapUtils.getHeightResizedBitmap(bitmap, item.iconWidth);
						}else{
							if(bitmap.getHeight() > convertView.getMeasuredHeight()){
								bitmap = BitmapUtils.getHeightResizedBitmap(bitmap, convertView.getMeasuredHeight());
							}
						}
					}
					return bitmap;
				}
				
				@Override
				protected void onPostExecute(Bitmap bitmap) {
					imageView.setImageBitmap(bitmap);
					
					// A failed decode collapses the image view to width 0, so it takes no space in
					// the row.
					if(bitmap == null && imageView.getLayoutParams() != null)
						imageView.getLayoutParams().width = 0;
					
				}
				
			}.execute(icon);

		}
	}

	/**
	 * Measures with the width capped at frameWidth and no height limit, so wrapped text reports
	 * the height of all its lines. A null view gives 0.
	 */
	public static int getTextViewHeight(TextView textView, int frameWidth) {
		int height = 0;
		if(textView != null){
			// AT_MOST lets short text stay narrower than frameWidth while long text wraps at it.
			int widthMeasure = View.MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.AT_MOST);
			int heightMeasure = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			textView.measure(widthMeasure, heightMeasure);
			height = textView.getMeasuredHeight();
		}

		return height;
	}
	
	private void setArrow(ImageView arrowImageView, Item item, int arrowHeight) {
	}

	/**
	 * True only when the frame has a parent and sits after index 0 in it; a frame missing from the
	 * list gives -1, so false.
	 */
	private boolean hasPrevious(Frame frame) {
		return frame.hasParent() && frame.getParent().getChildren().indexOf(frame) > 0;
	}

	/**
	 * Scans the siblings up to the first Frame and reports whether that Frame is this one, so
	 * non-Frame siblings before it do not count. For [action, frame] the frame is first.
	 */
	private boolean isFirst(Frame frame) {
		boolean isFirst = false;
		if(frame.hasParent())
			for(AbstractFrame abstractFrame : frame.getParent().getChildren()){
				if(abstractFrame instanceof Frame){
					if(abstractFrame == frame){
						isFirst = true;
					}
					break;
				}
			}
		return isFirst;
	}	

	/**
	 * True when the frame's index is the last index of its parent's children.
	 */
	private boolean isLast(Frame frame) {
		return frame.hasParent() && frame.getParent().getChildren().indexOf(frame) == frame.getParent().getChildren().size() - 1;
	}

	/**
	 * A put may evict the least recently used entries to stay within the KB budget; after destroy
	 * the cache is null and this does nothing.
	 */
	@SuppressLint("NewApi")
	protected void addBitmapToCache(String key, BitmapDrawable bitmap) {
		if (bitmapDrawableCache != null) {
			bitmapDrawableCache.put(key, bitmap);    
		}
	}

	/**
	 * A hit also marks the entry as recently used; after destroy this returns null.
	 */
	@SuppressLint("NewApi")
	protected BitmapDrawable getCachedBitmap(String url) {
		return bitmapDrawableCache == null ? null : bitmapDrawableCache.get(url);
	}

	/**
	 * Empties the list, drops the held references and evicts every cached bitmap. Icon tasks that
	 * finish later then find no cache to write into.
	 */
	public void destroy() {
		clear();
		item = null;
		context = null;
		fragment = null;
		if (bitmapDrawableCache != null) {
			bitmapDrawableCache.evictAll();
			bitmapDrawableCache = null;
		}
		// Tells observers the data is no longer valid, not merely changed.
		notifyDataSetInvalidated();
	}
	
}
