/*
 * Describes a list-style canvas whose content comes from one or more folder paths given in XML,
 * plus item styling, badges, ordering and a flag for showing a lone entry directly. The
 * constructor fills paths. hasChildren and hasJustOneChild count entries per path through
 * StaticMetadataDB, while getChildren rebuilds the child list from ContentProvider on every call.
 * getSingleSamFragment combines the flag with hasJustOneChild and getSingleChild to open the only
 * entry straight away instead of a list.
 */
package com.zalvovo.app.initialisation;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovo.app.App;
import com.zalvovo.app.Constants;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.SamContent;

import java.util.ArrayList;
import java.util.List;

public class Folder extends Canvas {
	public OrderBy orderBy;
	public Background badges;
	public boolean showSingleSam;
	public Constants.Representation representation;
	
	public ArrayList<String> paths = new ArrayList<String>();
	
	public Folder(XmlElement canvas, XmlElement xml) {
		super(canvas);
		// Set before the layout attribute is read, so a layout given in XML overrides the list
		// default.
		setLayout(Layout.LAYOUT_LIST);
		if (xml != null){
			String temp = xml.getAttribute("representation");
			if (temp != null) setRepresentation(temp);
			temp = xml.getAttribute("orderBy", "order-by");
			if (temp != null) orderBy = new OrderBy(temp);
			temp = xml.getAttribute("showSingleSam");
			if (temp != null) {
				showSingleSam = Boolean.parseBoolean(temp);
			}
			temp = xml.getAttribute("layout");
			if (temp != null) setLayout(Layout.getLayout(temp));
			temp = xml.getAttribute("emptyText");
			if (temp != null) emptyText = App.getStringResource(temp);
			// scan for item tag
			XmlElement itemElement = xml.getXmlElement("item");
			if(itemElement != null) item = new Item(itemElement, this);
			// scan for badges tag
			XmlElement badgesElement = xml.getXmlElement("badges");
			if(badgesElement != null) badges = new Background(badgesElement);
			// scan for path tag
			XmlElement pathElement = xml.getXmlElement("path");
			if(pathElement != null) {
				// Paths come both from a path element's src attribute and from the text of every
				// path element. addPath drops empty and repeated values, so a path given both ways
				// is queried only once.
				addPath(pathElement.getAttribute("src"));
			}
			List<XmlElement> pathElements = xml.getXmlElements("path");
			if (!pathElements.isEmpty()) {
				for (XmlElement path : pathElements) {
					addPath(path.pcData);
				}
			}
		}
	}

	private void addPath(String path) {
		if (!TextUtils.isEmpty(path) && !paths.contains(path)) paths.add(path);
	}

	private void setRepresentation(String representation) {
		if ("flat".equals(representation)) this.representation = Constants.Representation.FLAT;
		else if ("hierarchical".equals(representation)) this.representation = Constants.Representation.HIERARCHICAL;
	}

	@Override
	public boolean isSingleChild() {
		// A folder without a parent never counts as a single child; otherwise the parent decides.
		return parent == null ? false : parent.isSingleChild();
	}

	@Override
    public boolean hasChildren() {
        ArrayList<Metadata> sams = new ArrayList<Metadata>();
        boolean result = false;

		if (paths != null) {
			for (String path : paths) {
				// Queries with folder as the key and the path as the value; the results for all
				// paths are merged before they are counted.
				sams.addAll(StaticMetadataDB.select(App.getInstance(), new String[]{"folder"}, new String[]{path}, false));
			}
			return !sams.isEmpty();
		}

        return result;
    }
	
	@Override
	public boolean hasJustOneChild() {
        Context context = App.getInstance();
        if(context == null) return false;        
        ArrayList<Metadata> sams = new ArrayList<Metadata>();
		for (String path : paths) {
			sams.addAll(StaticMetadataDB.select(context, new String[]{"folder"}, new String[]{path}, false));
		}
        return sams.size() == 1;
    }

	@Override
	public AbstractFrame getSingleChild() {
		Context context = App.getInstance();
		ArrayList<Metadata> sams = new ArrayList<Metadata>();
		for (String path : paths) {
			sams.addAll(StaticMetadataDB.select(context, new String[]{"folder"}, new String[]{path}, false));
		}
		// Takes the first match, so the merged list must not be empty; getSingleSamFragment only
		// calls this after hasJustOneChild returned true.
		return sams.get(0);
	}

	public MasterFragment getSingleSamFragment(MasterFragment parent) {
		MasterFragment result = null;

		if (showSingleSam && hasJustOneChild()) {
			Metadata md = (Metadata) getSingleChild();
			SamContent content = ContentProvider.getContentImmediately(md);
			result = MasterFragment.instantiate(parent, content);
		}

		return result;
	}

	@Override
	public ArrayList<AbstractFrame> getChildren() {
		if (children == null) children = new ArrayList<AbstractFrame>();
		// The shared children list is cleared and refilled on every call, so a caller still
		// holding the list from an earlier call sees it change.
		children.clear();
		for (String path : paths) {
			children.addAll(ContentProvider.getMetadataList(App.getInstance(), path));
		}
		return children;
	}

	public boolean showSingleSam() {
		return showSingleSam && getChildren().size() == 1;
	}
}
